package tasks;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * The listener of a continued task (continueWith, continueWithTask: kind 0; onSuccessTask: kind 1):
 * holds the continuation and the task it completes, and completes that task with the outcome of the
 * task the continuation returned.
 */
public final class ContinuationListener implements OnSuccessListener<Object>, OnFailureListener, OnCanceledListener {
    public final int kind;
    public final Object continuation;
    public final CancellationTokenSource cancellation = new CancellationTokenSource();
    public final TaskCompletionSource<Object> completion = new TaskCompletionSource<>(cancellation.getToken());

    public ContinuationListener(int kind, Object continuation) {
        this.kind = kind;
        this.continuation = continuation;
    }

    @Override
    public void onSuccess(Object result) {
        completion.setResult(result);
    }

    @Override
    public void onFailure(Exception e) {
        completion.setException(e);
    }

    @Override
    public void onCanceled() {
        cancellation.cancel();
    }
}
