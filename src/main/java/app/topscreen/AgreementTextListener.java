/*
 * Handles the agreement-text fetch for the top screen. On success it posts to the screen's
 * handler, which then posts an AgreementDialogTask with the text and the latest version; on
 * failure it shows the init error dialog.
 */
package app.topscreen;

import android.os.Handler;

import app.api.AgreementResponse;
import app.viewer2.AgreementPrefs;
import jp.co.norretra.norretra_shimbun.top.TopAct;

public class AgreementTextListener implements AgreementPrefs.AgreementCallback {

    public final TopAct activity;

    public AgreementTextListener(TopAct activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(final AgreementResponse response) {
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                String msg = response.agreeText;
                String version = response.latestAgreeVersion;
                Handler handler = activity.handler;
                if (handler != null) {
                    handler.post(new AgreementDialogTask(activity, msg, version));
                }
            }
        });
    }

    @Override
    public void onFailure() {
        // This runs directly on the callback's thread and is not posted to the handler.
        activity.showInitErrorDialog();
    }
}
