/*
 * Packs one deferred callback into a Runnable so an executor can run it later: each constructor
 * stores an integer kind plus two payload objects, and run switches on kind to cast them back and
 * perform the matching step. Kinds 0 and 1 serve the billing client, notifying a purchases
 * listener or cancelling a future that is still pending. Kinds 2 and 3 hand a stored value to zact
 * or zada. Kinds 4 to 9 carry out task continuations and success, failure and completion delivery,
 * and kind 10 settles a TaskCompletionSource from a Callable. The fields are final and set once,
 * so each instance always performs the same step and holds no other state.
 */
package app.tasks;

import tasks.ContinuationListener;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.internal.zact;
import com.google.android.gms.common.api.internal.zada;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.play_billing.zza;
import com.google.android.gms.signin.internal.zak;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public final class TaskDispatcherRunnable implements Runnable {
    /**
     * Selects the branch in run; the constructors set it to a value from 0 to 10, and 10, or any
     * value not matched by cases 0 to 9, falls to the Callable branch.
     */
    public final int kind;
    /**
     * Usually the task or value the step acts on; for kind 0 it is the listener, for kind 1 the
     * future, for kind 10 the completion source.
     */
    public final Object primary;
    /**
     * Usually the callback or listener; for kind 0 it holds the BillingResult, for kind 1 the
     * follow-up Runnable, for kind 10 the Callable.
     */
    public final Object secondary;

    /**
     * Kind 1: when run, cancels the future if it has not finished, then runs runnable, which may
     * be null.
     */
    public TaskDispatcherRunnable(Future future, Runnable runnable) {
        this.kind = 1;
        this.primary = future;
        this.secondary = runnable;
    }

    /**
     * continueWithTask (kind 5), or onSuccessTask (kind 9) when onSuccessTask is set.
     */
    public TaskDispatcherRunnable(ContinuationListener listener, Task task, boolean onSuccessTask) {
        this.kind = onSuccessTask ? 9 : 5;
        this.secondary = listener;
        this.primary = task;
    }

    /**
     * Kind 10: run calls callable and settles completion with its value or its failure.
     */
    public TaskDispatcherRunnable(TaskCompletionSource completion, Callable callable) {
        this.kind = 10;
        this.primary = completion;
        this.secondary = callable;
    }

    /**
     * Kind 4: continueWith, where the value the continuation returns becomes the completion's
     * result.
     */
    public TaskDispatcherRunnable(ContinuationListener listener, Task task) {
        this.kind = 4;
        this.secondary = listener;
        this.primary = task;
    }

    /**
     * Kind 3: run hands result to transformed.
     */
    public TaskDispatcherRunnable(zada transformed, Result result) {
        this.kind = 3;
        this.secondary = transformed;
        this.primary = result;
    }

    /**
     * Kind 7: run passes the task's exception through checkNotNull, so the task must have failed
     * before this runs.
     */
    public TaskDispatcherRunnable(OnFailureListener failureCallback, Task task) {
        this.kind = 7;
        this.secondary = failureCallback;
        this.primary = task;
    }

    /**
     * Kind 8: run calls getResult on the task outside any try, so the task must have succeeded
     * before this runs.
     */
    public TaskDispatcherRunnable(OnSuccessListener successCallback, Task task) {
        this.kind = 8;
        this.secondary = successCallback;
        this.primary = task;
    }

    /**
     * Kind 6: hands the whole task to completeCallback whatever its outcome.
     */
    public TaskDispatcherRunnable(OnCompleteListener completeCallback, Task task) {
        this.kind = 6;
        this.secondary = completeCallback;
        this.primary = task;
    }

    /**
     * Kind 2: run passes response to connection.
     */
    public TaskDispatcherRunnable(zact connection, zak response) {
        this.kind = 2;
        this.secondary = connection;
        this.primary = response;
    }

    /** listener is the one the billing client's broadcast receiver holds (none: null). */
    public TaskDispatcherRunnable(PurchasesUpdatedListener listener, BillingResult billingResult) {
        // Kind 0: run passes billingResult on with a null purchases list.
        this.kind = 0;
        this.primary = listener;
        this.secondary = billingResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ContinuationListener listener;
        TaskCompletionSource completion;
        Exception exc;
        Task task;
        switch (this.kind) {
            case 0:
                PurchasesUpdatedListener updateListener = (PurchasesUpdatedListener) this.primary;
                BillingResult billingResult = (BillingResult) this.secondary;
                // With no listener the update is dropped, and only a message goes to zza.zzk.
                if (updateListener != null) {
                    updateListener.onPurchasesUpdated(billingResult, null);
                    return;
                } else {
                    zza.zzk("BillingClient", "No valid listener is set in BroadcastManager");
                    return;
                }
            case 1:
                Future future = (Future) this.primary;
                Runnable runnable = (Runnable) this.secondary;
                // A future that already finished or was cancelled is left alone, and runnable does
                // not run.
                if (future.isDone() || future.isCancelled()) {
                    return;
                }
                // Passing true interrupts the thread running the future if it has started;
                // runnable runs only after cancellation has been requested.
                future.cancel(true);
                zza.zzk("BillingClient", "Async task is taking too long, cancel it!");
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            case 2:
                // zact's own handler step (package-private there) is reached through its public entry.
                ((zact) this.secondary).zab((zak) this.primary);
                return;
            case 3:
                // The transform runs through the transformed result's public callback, which hands
                // the result to its transform on the worker and notifies the client (package-private
                // steps in zada).
                ((zada) this.secondary).onResult((Result) this.primary);
                return;
            case 4:
                // A cancelled source task never reaches the continuation; its completion is cancelled
                // instead.
                if (((Task) this.primary).isCanceled()) {
                    ((ContinuationListener) this.secondary).cancellation.cancel();
                    return;
                }
                Object value;
                try {
                    // then receives the finished source task itself, so it can read a failed
                    // task's exception.
                    value = ((Continuation) ((ContinuationListener) this.secondary).continuation).then((Task) this.primary);
                } catch (RuntimeExecutionException e3) {
                    // The cause is unwrapped so the completion fails with the original Exception;
                    // the wrapper itself is kept only when the cause is an Error or another
                    // non-Exception Throwable.
                    if (!(e3.getCause() instanceof Exception)) {
                        completion = ((ContinuationListener) this.secondary).completion;
                        exc = e3;
                        completion.setException(exc);
                        return;
                    } else {
                        ((ContinuationListener) this.secondary).completion.setException((Exception) e3.getCause());
                        return;
                    }
                } catch (Exception e4) {
                    completion = ((ContinuationListener) this.secondary).completion;
                    exc = e4;
                    completion.setException(exc);
                    return;
                }
                ((ContinuationListener) this.secondary).completion.setResult(value);
                return;
            case 5:
                try {
                    // The continuation returns a Task rather than a value, and the completion is
                    // settled later, when that task ends.
                    task = (Task) ((Continuation) ((ContinuationListener) this.secondary).continuation).then((Task) this.primary);
                } catch (RuntimeExecutionException e5) {
                    if (!(e5.getCause() instanceof Exception)) {
                        completion = ((ContinuationListener) this.secondary).completion;
                        exc = e5;
                        completion.setException(exc);
                        return;
                    } else {
                        ((ContinuationListener) this.secondary).completion.setException((Exception) e5.getCause());
                        return;
                    }
                } catch (Exception e6) {
                    completion = ((ContinuationListener) this.secondary).completion;
                    exc = e6;
                    completion.setException(exc);
                    return;
                }
                // A null Task cannot be waited on, so the chain fails with NullPointerException
                // through the listener's onFailure.
                if (task == null) {
                    ((ContinuationListener) this.secondary).onFailure(new NullPointerException("Continuation returned null"));
                    return;
                }
                // The same listener is subscribed for success, failure and cancel on one executor,
                // so whichever way the returned task ends, the chain hears about it.
                // Runs the listener on the completing thread (TaskExecutors' direct executor is package-private).
                Executor executor = Runnable::run;
                task.addOnSuccessListener(executor, (ContinuationListener) this.secondary);
                task.addOnFailureListener(executor, (ContinuationListener) this.secondary);
                task.addOnCanceledListener(executor, (ContinuationListener) this.secondary);
                return;
            case 6:
                // A null listener makes this a no-op.
                OnCompleteListener onCompleteListener = (OnCompleteListener) this.secondary;
                if (onCompleteListener != null) {
                    onCompleteListener.onComplete((Task) this.primary);
                }
                return;
            case 7:
                OnFailureListener onFailureListener = (OnFailureListener) this.secondary;
                if (onFailureListener != null) {
                    // checkNotNull throws NullPointerException when the task has no exception,
                    // which is why the task must have failed first.
                    onFailureListener.onFailure(Preconditions.checkNotNull(((Task) this.primary).getException()));
                }
                return;
            case 8:
                OnSuccessListener onSuccessListener = (OnSuccessListener) this.secondary;
                if (onSuccessListener != null) {
                    onSuccessListener.onSuccess(((Task) this.primary).getResult());
                }
                return;
            case 9:
                try {
                    // getResult sits inside the try, so a failed source task throws
                    // RuntimeExecutionException here; unlike kind 5, failures go through
                    // listener.onFailure rather than straight to the completion.
                    task = ((SuccessContinuation) ((ContinuationListener) this.secondary).continuation).then(((Task) this.primary).getResult());
                } catch (RuntimeExecutionException e8) {
                    if (!(e8.getCause() instanceof Exception)) {
                        listener = (ContinuationListener) this.secondary;
                        exc = e8;
                        listener.onFailure(exc);
                        return;
                    }
                    // Example: a source task that failed with an IOException makes getResult throw
                    // a RuntimeExecutionException with that cause, and onFailure receives the
                    // IOException itself.
                    listener = (ContinuationListener) this.secondary;
                    exc = (Exception) e8.getCause();
                    listener.onFailure(exc);
                    return;
                } catch (CancellationException unused4) {
                    // Both switch branches cancel the completion, so any cancellation ends the same
                    // way whatever the listener's kind.
                    switch (((ContinuationListener) this.secondary).kind) {
                        case 1:
                            ((ContinuationListener) this.secondary).cancellation.cancel();
                            return;
                        default:
                            ((ContinuationListener) this.secondary).cancellation.cancel();
                            return;
                    }
                } catch (Exception e9) {
                    listener = (ContinuationListener) this.secondary;
                    exc = e9;
                    listener.onFailure(exc);
                    return;
                }
                // As in kind 5, a null Task fails the chain with NullPointerException.
                if (task == null) {
                    ((ContinuationListener) this.secondary).onFailure(new NullPointerException("Continuation returned null"));
                    return;
                }
                // Same subscription as kind 5: the listener's callbacks run on whichever thread
                // completes the returned task.
                Executor executor2 = Runnable::run;
                task.addOnSuccessListener(executor2, (ContinuationListener) this.secondary);
                task.addOnFailureListener(executor2, (ContinuationListener) this.secondary);
                task.addOnCanceledListener(executor2, (ContinuationListener) this.secondary);
                return;
            // Kind 10: the callable's value becomes the result. An Exception is set as is, and any
            // other Throwable is wrapped in RuntimeException, so the task always fails with an Exception.
            default:
                try {
                    ((TaskCompletionSource) this.primary).setResult(((Callable) this.secondary).call());
                    return;
                } catch (Exception e10) {
                    ((TaskCompletionSource) this.primary).setException(e10);
                    return;
                } catch (Throwable th) {
                    ((TaskCompletionSource) this.primary).setException(new RuntimeException(th));
                    return;
                }
        }
    }
}
