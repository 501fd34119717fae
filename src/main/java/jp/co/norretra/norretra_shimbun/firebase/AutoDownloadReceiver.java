/*
 * Runs AutoDownloadHelper.processQueue for a broadcast whose "event" extra is "start". The queue
 * work runs on that method's own thread, so onReceive returns at once.
 */
package jp.co.norretra.norretra_shimbun.firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoDownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String event = intent.getStringExtra("event");
        if ("start".equals(event)) {
            AutoDownloadHelper.processQueue(context);
        } else if ("stop".equals(event)) {

        }
    }
}
