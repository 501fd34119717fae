package jp.co.norretra.norretra_shimbun.top;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.device.IntentUtil;

public class PushTopAct extends FragmentActivity {
        /**
         * Called when the activity is starting.
         *
         * @param savedInstanceState If the activity is being re-initialized after
         *                           previously being shut down then this Bundle contains the data it most
         *                           recently supplied in {@link #onSaveInstanceState}.  <b><i>Note: Otherwise it is null.</i></b>
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            String push_url_scheme = null;
            // Extras are read only on a fresh launch. A launch from the recent-apps list replays
            // the old intent, so its "sc" value would repeat a push that was already handled.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0 && getIntent().getExtras() != null) {
                for (String key : getIntent().getExtras().keySet()) {
                    String value = null;
                    try {
                        // A value that cannot be read is skipped, so the rest of the keys are
                        // still scanned. Only the "sc" key is kept.
                        value = getIntent().getExtras().getString(key);
                    } catch (Exception e) {
                        continue;
                    }

                    if (key.equals("sc")) {
                        push_url_scheme = value;
                    }
                }
            }
            Intent launchIntent = IntentUtil.createLaunchIntent(getApplicationContext(), getApplicationContext().getPackageName());
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // This is always set, even when empty. TopAct treats a non-null value as the sign of a
            // push launch.
            launchIntent.putExtra("push_url_scheme", (push_url_scheme == null) ? "" : push_url_scheme); // url scheme不要でも付加
            // TopAct compares this with its stored timestamp, so each push launch is handled only
            // once.
            launchIntent.putExtra("push_url_scheme_timestamp", System.currentTimeMillis());

            startActivity(launchIntent);

            // This screen only forwards the push, so it closes right after handing off.
            finish();
        }

    }
