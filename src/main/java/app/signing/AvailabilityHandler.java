/*
 * Checks Google Play services availability when it receives message code 1 and, if the error is
 * user-resolvable, posts the library's error notification; other codes and non-resolvable errors
 * are ignored.
 */
package app.signing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.internal.base.zau;

@SuppressLint("HandlerLeak")
public final class AvailabilityHandler extends zau {
    public final Context appContext;
    public final GoogleApiAvailability availability;

    public AvailabilityHandler(GoogleApiAvailability availability, Context context) {
        // Uses the calling thread's looper, or the main looper when that thread has none, because
        // a handler cannot be built on a null looper.
        super(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
        this.availability = availability;
        appContext = context.getApplicationContext();
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                int errorCode = availability.isGooglePlayServicesAvailable(appContext);
                if (availability.isUserResolvableError(errorCode)) {
                    availability.showErrorNotification(appContext, errorCode);
                } else {
                    return;
                }
            default:
        }
    }
}
