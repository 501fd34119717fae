/*
 * Declares a token source that can be read directly as a string or asynchronously as a task, and
 * that accepts registered listeners.
 */
package app.tokenprovider;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.tasks.Task;

@KeepForSdk
public interface TokenClient {

    @KeepForSdk
    interface Listener {
    }

    @KeepForSdk
    void addListener(Listener listener);

    @KeepForSdk
    String getToken();

    @KeepForSdk
    Task<String> getTokenTask();
}
