/*
 * Dialog callback where only the negative button acts, moving the top screen to its next step; the
 * positive one leaves the screen untouched.
 */
package app.topscreen;

import app.dialog.AlertCallback;
import jp.co.norretra.norretra_shimbun.top.TopAct;

public class ResumeTopListener implements AlertCallback {

    public final TopAct activity;

    public ResumeTopListener(TopAct activity) {
        this.activity = activity;
    }

    @Override
    public void onPositiveClick() {
        // Do nothing
    }

    @Override
    public void onNegativeClick() {
        activity.runNextStep();
    }
}
