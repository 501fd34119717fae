// Stands in for the FCM push server (and the Google Play services side of FCM), which cannot be
// reached here: it hands the app one data message the way FCM delivers it. Test-side code
// (Robolectric); used by the project's start ("push K=V ...") and by tests.
package pushserver;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FcmBroadcastProcessor;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import static org.robolectric.Shadows.shadowOf;

/**
 * Delivery path, as on a device (firebase-messaging 22.0.0):
 * <ol>
 * <li>Google Play services sends the app the broadcast {@code com.google.android.c2dm.intent.RECEIVE}
 * whose extras are the data map plus {@code from}, {@code google.message_id},
 * {@code message_type} ("gcm" = data message), priority and sent time. Its
 * FirebaseInstanceIdReceiver passes it to the library's {@code FcmBroadcastProcessor}; this class
 * calls that processor directly. A high-priority message (FLAG_RECEIVER_FOREGROUND) is started as
 * a service rather than bound to.</li>
 * <li>The library queues the message and starts the service that handles the action
 * {@code com.google.firebase.MESSAGING_EVENT} in the app's manifest. Robolectric only records
 * that start, so this class creates that service with Robolectric.buildService and runs
 * onStartCommand.</li>
 * <li>The real FirebaseMessagingService takes the queued message and calls onMessageReceived on
 * its own background thread, then stops itself. This class waits for that (running the main
 * looper meanwhile) and then destroys the service.</li>
 * </ol>
 * Needs the default FirebaseApp (FirebaseInitProvider and the firebase.xml strings) and the
 * messaging service declared in the manifest.
 */
public final class PushSender {

    /** How long send waits for each step before failing. */
    public static final long TIMEOUT_MS = 60_000;

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private PushSender() {
    }

    /**
     * Delivers one data message with the given data map and returns once the app's messaging
     * service has handled it (onMessageReceived has returned). Work the app starts from there in
     * its own threads (e.g. downloads) may still be running.
     *
     * @throws IllegalStateException if no service handles MESSAGING_EVENT or a step times out
     */
    public static void send(Application app, Map<String, String> data) {
        Intent message = new Intent(ACTION_RECEIVE);
        message.setPackage(app.getPackageName());
        // high priority: the library starts the service instead of binding to it
        message.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        long now = System.currentTimeMillis();
        message.putExtra("from", senderId(app));
        message.putExtra("google.message_id", "0:" + now + "%" + SEQUENCE.incrementAndGet());
        message.putExtra("message_type", "gcm");
        message.putExtra("google.sent_time", now);
        message.putExtra("google.ttl", 2419200);
        message.putExtra("google.delivered_priority", "high");
        message.putExtra("google.original_priority", "high");
        for (Map.Entry<String, String> e : data.entrySet()) {
            message.putExtra(e.getKey(), e.getValue());
        }

        ShadowApplication shadowApp = shadowOf(app);
        // service starts recorded before this message; the one looked for below comes after them
        int startsBefore = shadowApp.getAllStartedServices().size();

        Task<Integer> queued = new FcmBroadcastProcessor(app).process(message);
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!queued.isComplete()) {
            waitStep(deadline, "the message to be queued");
        }

        Intent start = messagingEventAfter(shadowApp, startsBefore);
        if (start == null || start.getComponent() == null) {
            throw new IllegalStateException("No service for " + ACTION_MESSAGING_EVENT
                    + " in the manifest (result " + (queued.isSuccessful() ? queued.getResult() : queued.getException()) + ")");
        }
        Class<? extends Service> serviceClass;
        try {
            serviceClass = Class.forName(start.getComponent().getClassName(), true, app.getClassLoader())
                    .asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }

        ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, start).create();
        controller.startCommand(0, 1);
        Service service = controller.get();
        deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!shadowOf(service).isStoppedBySelf()) {
            waitStep(deadline, "the messaging service to handle the message");
        }
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent messagingEventAfter(ShadowApplication shadowApp, int startsBefore) {
        List<Intent> starts = shadowApp.getAllStartedServices();
        for (int i = startsBefore; i < starts.size(); i++) {
            if (ACTION_MESSAGING_EVENT.equals(starts.get(i).getAction())) {
                return starts.get(i);
            }
        }
        return null;
    }

    private static String senderId(Application app) {
        int id = app.getResources().getIdentifier("gcm_defaultSenderId", "string", app.getPackageName());
        return id != 0 ? app.getString(id) : "000000000000";
    }

    private static void waitStep(long deadline, String what) {
        if (System.currentTimeMillis() > deadline) {
            throw new IllegalStateException("Timed out waiting for " + what);
        }
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
