/*
 * Dialog callback that closes the top screen on the positive button; the negative one opens this
 * app's details page in system settings before closing.
 */
package app.topscreen;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.dialog.AlertCallback;
import jp.co.norretra.norretra_shimbun.top.TopAct;

public class OpenSettingsListener implements AlertCallback {

    public final TopAct activity;

    public OpenSettingsListener(TopAct activity) {
        this.activity = activity;
    }

    @Override
    public void onPositiveClick() {
        activity.finish();
    }

    @Override
    public void onNegativeClick() {
        Intent i = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)
        );
        // Starts settings in a new task with any existing activities of that task cleared.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(i);
        activity.finish();
    }
}
