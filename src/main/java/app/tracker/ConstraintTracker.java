package app.tracker;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import androidx.work.Logger;
import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

/**
 * A class that receives constraint changes through the {@link #setState(Object)} method, and notifies
 * all its listeners.
 *
 * @param <T> Type of the object the {@link ConstraintTracker} listens to.
 */
public abstract class ConstraintTracker<T> {

    public static final String TAG = Logger.tagWithPrefix("ConstraintTracker");

    public final Context appContext;
    public final TaskExecutor taskExecutor;
    public final Object lock = new Object();
    /**
     * LinkedHashSet notifies listeners in the order they were added, and adding the same listener
     * twice registers it once.
     */
    public final Set<ConstraintListener<T>> listeners = new LinkedHashSet<>();
    public T state;

    public ConstraintTracker(Context context, TaskExecutor taskExecutor) {
        appContext = context.getApplicationContext();
        this.taskExecutor = taskExecutor;
    }

    /**
     * Starts tracking.
     */
    public abstract void startTracking();

    /**
     * Stops tracking.
     */
    public abstract void stopTracking();

    /**
     * @return The current state of the constraint being tracked.
     */
    public abstract T getState();

    /**
     * Removes a listener.
     *
     * @param listener The {@link ConstraintListener} that was previously added as a listener.
     */
    public void removeListener(ConstraintListener<T> listener) {
        synchronized (lock) {
            // Tracking stops only when this call removed a listener and left the set empty;
            // removing an unknown listener changes nothing.
            if (listeners.remove(listener) && listeners.isEmpty()) {
                stopTracking();
            }
        }
    }

    /**
     * Set the current state of the constraint being tracked, and broadcast it to all listeners.
     *
     * @param state The new state of the constraint being tracked.
     */
    public void setState(final T state) {
        synchronized (lock) {
            // The identity check skips equals for the same object, and the null check keeps equals
            // off a null current state; an equal value is not broadcast again.
            if (this.state != state && (this.state == null || !this.state.equals(state))) {
                this.state = state;
                // The copy is taken under the lock, so listeners added or removed later do not
                // affect this broadcast.
                final List<ConstraintListener<T>> listenersCopy = new ArrayList<>(listeners);

                taskExecutor.getMainThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        for (ConstraintListener<T> listener : listenersCopy) {
                            // Reads the state when the task runs, which may be newer than the
                            // value set above.
                            listener.onConstraintChanged(ConstraintTracker.this.state);
                        }
                    }
                });
            }
        }
    }
}
