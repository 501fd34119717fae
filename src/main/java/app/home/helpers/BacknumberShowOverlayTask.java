/*
 * Runnable that makes the back-number activity's frontView visible and does nothing when that view
 * is not set.
 */
package app.home.helpers;

import android.view.View;

import jp.co.norretra.norretra_shimbun.home.BacknumberAct;

public class BacknumberShowOverlayTask implements Runnable {

    public final BacknumberAct backnumberAct;

    public BacknumberShowOverlayTask(BacknumberAct backnumberAct) {
        this.backnumberAct = backnumberAct;
    }

    @Override
    public void run() {
        if (this.backnumberAct.frontView != null) {
            this.backnumberAct.frontView.setVisibility(View.VISIBLE);
        }
    }
}
