/*
 * Dialog callback for the top screen's app message where both choices close the screen: positive
 * first opens the message URL in whichever app handles it, negative just finishes.
 */
package app.topscreen;

import android.content.Intent;
import android.net.Uri;

import app.dialog.AlertCallback;
import jp.co.norretra.norretra_shimbun.top.TopAct;

public class OpenLinkListener implements AlertCallback {

    public final TopAct activity;

    public OpenLinkListener(TopAct activity) {
        this.activity = activity;
    }

    @Override
    public void onPositiveClick() {
        // Open url
        Uri uri = Uri.parse(activity.startApiResponse.appMessageUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onNegativeClick() {
        // Finish app
        activity.finish();
    }
}
