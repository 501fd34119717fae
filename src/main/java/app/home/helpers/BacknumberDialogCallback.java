/*
 * Dialog callback for the back-number screen. The negative action finishes the activity and the
 * positive action does nothing. BacknumberLoadTask passes it with its load-error dialog.
 */
package app.home.helpers;

import app.dialog.AlertCallback;
import jp.co.norretra.norretra_shimbun.home.BacknumberAct;

public class BacknumberDialogCallback implements AlertCallback {

    public final BacknumberAct backnumberAct;

    public BacknumberDialogCallback(BacknumberAct backnumberAct) {
        this.backnumberAct = backnumberAct;
    }

    @Override
    public void onNegativeClick() {
        this.backnumberAct.finish();
    }

    @Override
    public void onPositiveClick() {
    }
}
