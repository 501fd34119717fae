/*
 * Turns each FCM data message whose fcm_push is "1" into either a queued background download or a
 * user notification, depending on whether a "message" value is present. Download fields are passed
 * on unchecked: enqueueDownload does the null, topic and settings checks and runs its blocking
 * settings fetch on this thread. A notification opens the app's launch intent with the push's url
 * scheme and a timestamp as extras. Each notification gets a fresh id from a counter shared by the
 * whole process.
 */
package jp.co.norretra.norretra_shimbun.firebase;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.atomic.AtomicInteger;

import jp.co.norretra.norretra_shimbun.R;

import app.device.IntentUtil;

/**
 * Receives the app's FCM data messages (on FirebaseMessagingService's own background thread):
 * silent download requests go to AutoDownloadHelper, messages with text become a notification.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static class NotificationIds {

        /**
         * Kept in memory only, so ids start again at 1 after a process restart. A new notification
         * can then take the id of one still shown and replace it.
         */
        public static final AtomicInteger counter = new AtomicInteger(0);
    }

    public MyFirebaseMessagingService() {

        new Handler();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // A message with no data entries is ignored.
        if (remoteMessage.getData().size() > 0) {

            remoteMessage.getData().toString();

            String fcm_push = remoteMessage.getData().get("fcm_push"); // must 1

            // Any other value, or no fcm_push key, drops the message.
            if (fcm_push != null && fcm_push.equals("1")) {

                String message = remoteMessage.getData().get("message"); // alert
                String urlScheme = remoteMessage.getData().get("sc"); // url_scheme

                String mediaCode = remoteMessage.getData().get("dl_mediacd"); // media cd
                String dateTimeRaw = remoteMessage.getData().get("dl_contentdate"); // date time
                String sdURL = remoteMessage.getData().get("dl_sdcontentjsonurl"); // sdURL
                String hdURL = remoteMessage.getData().get("dl_contentjsonurl"); // hdURL

                String version = remoteMessage.getData().get("dl_contentver"); // version

                // background download
                String topics = remoteMessage.getData().get("dl_topics");

                // alert null
                if (message == null) {

                    // background download
                    if (mediaCode != null) {

                        // Keys missing from the data arrive as null. enqueueDownload then only
                        // prunes the queue and returns.
                        AutoDownloadHelper.enqueueDownload(getApplicationContext(), mediaCode, dateTimeRaw, version
                                , sdURL, hdURL, topics);

                    } else {

                        // Empty strings for media code, version and sd URL clear enqueueDownload's
                        // null check. With the topic "dl_a_voice" this adds a voice record, which
                        // stores none of those three values.
                        AutoDownloadHelper.enqueueDownload(getApplicationContext(), "", dateTimeRaw, ""
                                , "", hdURL, topics);
                    }

                } else {

                    // notification send
                    Context context = getApplicationContext();

                    Intent intent = IntentUtil.createLaunchIntent(getApplicationContext(), getApplicationContext().getPackageName());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // An absent sc becomes "", so the extra is always a string.
                    intent.putExtra("push_url_scheme", (urlScheme == null) ? "" : urlScheme);
                    intent.putExtra("push_url_scheme_timestamp", System.currentTimeMillis());

                    Application application = getApplication();
                    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(application);
                    // With notifications turned off nothing is shown, and the counter does not
                    // advance.
                    if (notificationManagerCompat.areNotificationsEnabled()) {

                        int flags;
                        // FLAG_IMMUTABLE exists from API 23, so older versions get only
                        // FLAG_UPDATE_CURRENT.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

                        } else {

                            flags = PendingIntent.FLAG_UPDATE_CURRENT;
                        }
                        // Each notification's id is its request code, so every notification keeps
                        // its own PendingIntent and the scheme of its own push.
                        int notificationId = NotificationIds.counter.incrementAndGet();
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, flags);

                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, getString(R.string.default_notification_channel_id));

                        notificationBuilder.setContentIntent(pendingIntent);     // 通知をタップした時に起動するIntentをセット
                        notificationBuilder.setTicker(message);
                        notificationBuilder.setSmallIcon(R.mipmap.notify_icon);       // Smallアイコン
                        notificationBuilder.setColor(ContextCompat.getColor(context, R.color.notify_text)); // Smallアイコンの背景色
                        notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
                        notificationBuilder.setContentText(message); // content text
                        // Timestamp setting
                        notificationBuilder.setWhen(System.currentTimeMillis());
                        notificationBuilder.setAutoCancel(true); // tap : notification disappeared

                        //Create the Notification Big Style
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
                        bigTextStyle.setBigContentTitle(getResources().getString(R.string.app_name));  // 全体表示のTitle
                        bigTextStyle.bigText(message); // 全体表示の本文

                        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // Uses the same id as the PendingIntent's request code.
                        manager.notify(notificationId, notificationBuilder.build());
                    }
                }
            }
        }
    }
}
