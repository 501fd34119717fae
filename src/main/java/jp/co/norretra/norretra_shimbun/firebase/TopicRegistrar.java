package jp.co.norretra.norretra_shimbun.firebase;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

import app.prefs.PreferenceWriter;
import app.settings.AppSettings;

/**
 * Brings the FCM topic subscriptions in line with the user's switches in the "fcm_topix"
 * preferences (PushTopixConfigAct / DownloadTopixConfigAct).
 */
public class TopicRegistrar {

    private static final String TAG = "TopicRegistrar";

    /**
     * For each topic: subscribes to topic.code when its switch is on, otherwise unsubscribes. A
     * switch never set counts as defaultEnabled (push topics true, download topics false). A null
     * list does nothing. Subscription runs in the background; failures (no network, no Google
     * Play services) only show up in the returned Tasks, which are not waited for.
     */
    public static void registerTopics(Context ctx, ArrayList<AppSettings.TopicItem> topics, boolean defaultEnabled) {
        if (topics == null) {
            return;
        }
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        for (AppSettings.TopicItem topic : topics) {
            if (topic == null || topic.code == null || topic.code.isEmpty()) {
                continue;
            }
            try {
                if (PreferenceWriter.getBoolean(ctx, topic.code, defaultEnabled)) {
                    messaging.subscribeToTopic(topic.code);
                } else {
                    messaging.unsubscribeFromTopic(topic.code);
                }
            } catch (IllegalArgumentException e) {
                // Names outside [a-zA-Z0-9-_.~%]{1,900} are rejected (22.0.0 reports that in the
                // Task; this only guards against a synchronous throw)
                Log.w(TAG, "Invalid topic name: " + topic.code, e);
            }
        }
    }
}
