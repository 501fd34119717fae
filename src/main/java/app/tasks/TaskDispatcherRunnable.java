package app.tasks;

import purchases.BillingManager;
import tasks.ContinuationListener;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.common.api.internal.zact;
import com.google.android.gms.common.api.internal.zada;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.play_billing.zzb;
import com.google.android.gms.signin.internal.zak;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * One Runnable shared by ten jobs; kind, fixed by the constructor overload, decides what primary
 * and secondary hold and which branch run() takes.
 */
public final class TaskDispatcherRunnable implements Runnable {
    public final int kind;
    public final Object primary;
    public final Object secondary;

    public TaskDispatcherRunnable(Future future, Runnable runnable) {
        this.kind = 1;
        this.primary = future;
        this.secondary = runnable;
    }

    /**
     * The marker argument is never stored; it only tells this overload (kind 5) apart from the one
     * taking b_2 (kind 9).
     */
    public TaskDispatcherRunnable(ContinuationListener listener, Task task, android.support.v4.media.a_2 marker) {
        this.kind = 5;
        this.secondary = listener;
        this.primary = task;
    }

    public TaskDispatcherRunnable(ContinuationListener listener, Task task, android.support.v4.media.b_2 marker) {
        this.kind = 9;
        this.secondary = listener;
        this.primary = task;
    }

    public TaskDispatcherRunnable(com.google.android.gms.tasks.g_2 completion, Callable callable) {
        this.kind = 10;
        this.primary = completion;
        this.secondary = callable;
    }

    public TaskDispatcherRunnable(ContinuationListener listener, Task task) {
        this.kind = 4;
        this.secondary = listener;
        this.primary = task;
    }

    public TaskDispatcherRunnable(zada transformed, Result result) {
        this.kind = 3;
        this.secondary = transformed;
        this.primary = result;
    }

    public TaskDispatcherRunnable(com.google.android.gms.tasks.d_2 failureCallback, Task task) {
        this.kind = 7;
        this.secondary = failureCallback;
        this.primary = task;
    }

    public TaskDispatcherRunnable(com.google.android.gms.tasks.e_2 successCallback, Task task) {
        this.kind = 8;
        this.secondary = successCallback;
        this.primary = task;
    }

    public TaskDispatcherRunnable(com.google.android.gms.tasks.c_2 completeCallback, Task task) {
        this.kind = 6;
        this.secondary = completeCallback;
        this.primary = task;
    }

    public TaskDispatcherRunnable(zact connection, zak response) {
        this.kind = 2;
        this.secondary = connection;
        this.primary = response;
    }

    public TaskDispatcherRunnable(com.android.billingclient.api.b_2 client, BillingResult billingResult) {
        this.kind = 0;
        this.primary = client;
        this.secondary = billingResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ContinuationListener listener;
        com.google.android.gms.tasks.g_2 completion;
        Exception exc;
        Task task;
        // In every branch, run() returns right after its single action, so no branch falls through
        // into the next.
        switch (this.kind) {
            case 0:
                com.android.billingclient.api.b_2 client = (com.android.billingclient.api.b_2) this.primary;
                BillingResult billingResult = (BillingResult) this.secondary;
                // With no listener set, nothing is delivered; the update is only logged. The
                // purchases argument is always null here.
                if (((ReaderCallbacks) client.d.c).listener != null) {
                    ((BillingManager.UpdateListener) ((ReaderCallbacks) client.d.c).listener).onUpdate(billingResult, null);
                    return;
                } else {
                    // This throws if the callbacks object itself is null, so only a missing
                    // listener ends in the log line.
                    Objects.requireNonNull((ReaderCallbacks) client.d.c);
                    zzb.zzn("BillingClient", "No valid listener is set in BroadcastManager");
                    return;
                }
            case 1:
                Future future = (Future) this.primary;
                Runnable runnable = (Runnable) this.secondary;
                // If the future already finished or was cancelled, neither the cancel nor the
                // runnable happens.
                if (future.isDone() || future.isCancelled()) {
                    return;
                }
                // Passing true lets cancel interrupt a running task. The runnable runs only after
                // the cancel and the log, and is skipped when null.
                future.cancel(true);
                zzb.zzn("BillingClient", "Async task is taking too long, cancel it!");
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            case 2:
                zact.zad((zact) this.secondary, (com.google.android.gms.signin.internal.zak) this.primary);
                return;
            case 3:
                // The flag is set only while onSuccess runs. The finally block clears it even if
                // onSuccess throws, so it cannot stay TRUE for later work on this thread.
                BasePendingResult.zaa.set(Boolean.TRUE);
                try {
                    PendingResult result = Preconditions.checkNotNull(zada.zaa((zada) this.secondary)).onSuccess((Result) this.primary);
                    zada transformed = (zada) this.secondary;
                    // Message 0 carries the PendingResult from onSuccess; message 1 below carries
                    // the RuntimeException instead.
                    zada.zab(transformed).sendMessage(zada.zab(transformed).obtainMessage(0, result));
                } catch (RuntimeException e2) {
                    zada transformed = (zada) this.secondary;
                    zada.zab(transformed).sendMessage(zada.zab(transformed).obtainMessage(1, e2));
                } finally {
                    BasePendingResult.zaa.set(Boolean.FALSE);
                    zada.zaf((zada) this.secondary, (Result) this.primary);
                    // Cleanup runs on both paths. The client is notified only if the reference
                    // still yields one.
                    GoogleApiClient googleApiClient = (GoogleApiClient) zada.zae((zada) this.secondary).get();
                    if (googleApiClient != null) {
                        googleApiClient.zap((zada) this.secondary);
                    }
                }
                return;
            case 4:
                // A cancelled source task never reaches the continuation; completion.c() is called
                // instead.
                if (((Task) this.primary).isCanceled()) {
                    ((ContinuationListener) this.secondary).completion.c();
                    return;
                }
                Object value;
                try {
                    value = ((Continuation) ((ContinuationListener) this.secondary).continuation).then((Task) this.primary);
                } catch (RuntimeExecutionException e3) {
                    // RuntimeExecutionException must be caught before Exception, since it is a
                    // subclass. Its cause is passed on when the cause is an Exception; otherwise
                    // the wrapper itself is passed.
                    if (!(e3.getCause() instanceof Exception)) {
                        completion = ((ContinuationListener) this.secondary).completion;
                        exc = e3;
                        completion.a(exc);
                        return;
                    } else {
                        ((ContinuationListener) this.secondary).completion.a((Exception) e3.getCause());
                        return;
                    }
                } catch (Exception e4) {
                    completion = ((ContinuationListener) this.secondary).completion;
                    exc = e4;
                    completion.a(exc);
                    return;
                }
                ((ContinuationListener) this.secondary).completion.b(value);
                return;
            case 5:
                try {
                    task = (Task) ((Continuation) ((ContinuationListener) this.secondary).continuation).then((Task) this.primary);
                } catch (RuntimeExecutionException e5) {
                    if (!(e5.getCause() instanceof Exception)) {
                        completion = ((ContinuationListener) this.secondary).completion;
                        exc = e5;
                        completion.a(exc);
                        return;
                    } else {
                        ((ContinuationListener) this.secondary).completion.a((Exception) e5.getCause());
                        return;
                    }
                } catch (Exception e6) {
                    completion = ((ContinuationListener) this.secondary).completion;
                    exc = e6;
                    completion.a(exc);
                    return;
                }
                // A null Task from the continuation fails the chain with a NullPointerException,
                // not a later crash.
                if (task == null) {
                    ((ContinuationListener) this.secondary).onFailure(new NullPointerException("Continuation returned null"));
                    return;
                }
                // The same listener is subscribed for success, failure and cancel on one executor,
                // so whichever way the returned task ends, the chain hears about it.
                Executor executor = TaskExecutors.zza;
                task.addOnSuccessListener(executor, (ContinuationListener) this.secondary);
                task.addOnFailureListener(executor, (ContinuationListener) this.secondary);
                task.addOnCanceledListener(executor, (ContinuationListener) this.secondary);
                return;
            case 6:
                // The listener is read and called while holding c; a null listener makes this a
                // no-op.
                synchronized (((com.google.android.gms.tasks.c_2) this.secondary).c) {
                    OnCompleteListener onCompleteListener = ((com.google.android.gms.tasks.c_2) this.secondary).d;
                    if (onCompleteListener != null) {
                        onCompleteListener.onComplete((Task) this.primary);
                    }
                }
                return;
            case 7:
                synchronized (((com.google.android.gms.tasks.d_2) this.secondary).c) {
                    OnFailureListener onFailureListener = ((com.google.android.gms.tasks.d_2) this.secondary).d;
                    if (onFailureListener != null) {
                        // checkNotNull throws if the task has no exception, so this branch assumes
                        // the task failed.
                        onFailureListener.onFailure(Preconditions.checkNotNull(((Task) this.primary).getException()));
                    }
                }
                return;
            case 8:
                synchronized (((com.google.android.gms.tasks.e_2) this.secondary).c) {
                    OnSuccessListener onSuccessListener = ((com.google.android.gms.tasks.e_2) this.secondary).d;
                    if (onSuccessListener != null) {
                        onSuccessListener.onSuccess(((Task) this.primary).getResult());
                    }
                }
                return;
            case 9:
                // getResult is called before the continuation. For a failed task it throws
                // RuntimeExecutionException, which the first catch unwraps like the continuation's
                // own errors.
                try {
                    task = ((SuccessContinuation) ((ContinuationListener) this.secondary).continuation).then(((Task) this.primary).getResult());
                } catch (RuntimeExecutionException e8) {
                    if (!(e8.getCause() instanceof Exception)) {
                        listener = (ContinuationListener) this.secondary;
                        exc = e8;
                        listener.onFailure(exc);
                        return;
                    }
                    listener = (ContinuationListener) this.secondary;
                    exc = (Exception) e8.getCause();
                    listener.onFailure(exc);
                    return;
                } catch (CancellationException unused4) {
                    // Both switch branches call completion.c(), so any cancellation ends the same
                    // way whatever the listener's kind.
                    switch (((ContinuationListener) this.secondary).kind) {
                        case 1:
                            ((ContinuationListener) this.secondary).completion.c();
                            return;
                        default:
                            ((ContinuationListener) this.secondary).completion.c();
                            return;
                    }
                } catch (Exception e9) {
                    listener = (ContinuationListener) this.secondary;
                    exc = e9;
                    listener.onFailure(exc);
                    return;
                }
                if (task == null) {
                    ((ContinuationListener) this.secondary).onFailure(new NullPointerException("Continuation returned null"));
                    return;
                }
                Executor executor2 = TaskExecutors.zza;
                task.addOnSuccessListener(executor2, (ContinuationListener) this.secondary);
                task.addOnFailureListener(executor2, (ContinuationListener) this.secondary);
                task.addOnCanceledListener(executor2, (ContinuationListener) this.secondary);
                return;
            // Kind 10: the callable's value goes to b(). An Exception goes to a() as is, and any
            // other Throwable is wrapped in RuntimeException, so a() always gets an Exception.
            default:
                try {
                    ((com.google.android.gms.tasks.g_2) this.primary).b(((Callable) this.secondary).call());
                    return;
                } catch (Exception e10) {
                    ((com.google.android.gms.tasks.g_2) this.primary).a(e10);
                    return;
                } catch (Throwable th) {
                    ((com.google.android.gms.tasks.g_2) this.primary).a(new RuntimeException(th));
                    return;
                }
        }
    }
}
