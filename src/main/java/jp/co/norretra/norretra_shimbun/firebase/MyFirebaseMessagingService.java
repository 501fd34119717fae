package jp.co.norretra.norretra_shimbun.firebase;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.concurrent.atomic.AtomicInteger;

import jp.co.norretra.norretra_shimbun.R;

import compat.ResourceCompat;
import messaging.RemoteMessage;
import notification.NotificationBuilder;
import notification.NotificationExtender;
import notification.NotificationManagerWrapper;
import app.device.IntentUtil;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static class NotificationIds {

        /**
         * Shared by every instance, so each notification gets a new id starting at 1 and never
         * replaces an earlier one.
         */
        public static final AtomicInteger counter = new AtomicInteger(0);
    }

    public MyFirebaseMessagingService() {

        new Handler();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Messages with an empty data map are ignored entirely.
        if (remoteMessage.getData().size() > 0) {

            remoteMessage.getData().toString();

            String fcm_push = remoteMessage.getData().get("fcm_push"); // must 1

            // Only payloads flagged "1" are handled; any other value, or a missing flag, drops the
            // message.
            if (fcm_push != null && fcm_push.equals("1")) {

                String message = remoteMessage.getData().get("message"); // alert
                String sc = remoteMessage.getData().get("sc"); // url_scheme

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

                        // No alert text means a silent download request; enqueueDownload stops
                        // early if any of these fields is null.
                        AutoDownloadHelper.enqueueDownload(getApplicationContext(), mediaCode, dateTimeRaw, version
                                , sdURL, hdURL, topics);

                    } else {

                        // This still prunes day-old queue entries; the empty strings pass
                        // enqueueDownload's null checks, so it only stops early on a missing date,
                        // hdURL or topics.
                        AutoDownloadHelper.enqueueDownload(getApplicationContext(), "", dateTimeRaw, ""
                                , "", hdURL, topics);
                    }

                } else {

                    // notification send
                    Context context = getApplicationContext();

                    Intent intent = IntentUtil.getLaunchIntent(getApplicationContext(), getApplicationContext().getPackageName());
                    // If the launch activity is already running, activities above it are cleared
                    // and it receives this intent instead of being recreated.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // A missing scheme is sent as an empty string, never null; the timestamp makes
                    // each delivery's extras differ even when the scheme repeats.
                    intent.putExtra("push_url_scheme", (sc == null) ? "" : sc);
                    intent.putExtra("push_url_scheme_timestamp", System.currentTimeMillis());

                    Application application = getApplication();
                    NotificationManagerWrapper notificationManagerWrapper = new NotificationManagerWrapper(application);
                    // Nothing is built or posted while the user has notifications turned off.
                    if (notificationManagerWrapper.areNotificationsEnabled()) {

                        int flags;
                        // FLAG_IMMUTABLE is only available from API 23.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

                        } else {

                            flags = PendingIntent.FLAG_UPDATE_CURRENT;
                        }
                        // Every notification uses request code 0 and the same intent, so they
                        // share one PendingIntent and FLAG_UPDATE_CURRENT overwrites its extras
                        // with the newest push.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);
                        BitmapFactory.decodeResource(getResources(), getApplication().getApplicationInfo().icon);

                        NotificationBuilder notificationBuilder = new NotificationBuilder(context, getString(R.string.default_notification_channel_id));

                        notificationBuilder.contentIntent = pendingIntent;     // 通知をタップした時に起動するIntentをセット
                        notificationBuilder.notification.tickerText = NotificationBuilder.limitCharSequenceLength(message);
                        notificationBuilder.notification.icon = R.mipmap.notify_icon;       // Smallアイコン
                        notificationBuilder.color = ResourceCompat.getColor(context, R.color.notify_text); // Smallアイコンの背景色
                        notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
                        notificationBuilder.setContentText(message); // content text
                        // Timestamp setting
                        notificationBuilder.notification.when = System.currentTimeMillis();
                        notificationBuilder.setAutoCancel(true); // tap : notification disappeared
                        notificationBuilder.notification.tickerText = NotificationBuilder.limitCharSequenceLength(message);

                        //Create the Notification Big Style
                        NotificationExtender notificationExtender = new NotificationExtender(notificationBuilder);
                        notificationExtender.bigContentTitle = NotificationBuilder.limitCharSequenceLength(getResources().getString(R.string.app_name));  // 全体表示のTitle
                        notificationExtender.bigText(message); // 全体表示の本文

                        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        int notificationId = NotificationIds.counter.incrementAndGet();
                        NotificationBuilder builder = notificationExtender.builder;
                        manager.notify(notificationId, builder != null ? builder.build() : null);
                    }
                }
            }
        }
    }
}
