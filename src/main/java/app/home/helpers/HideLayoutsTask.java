/*
 * Hides the home activity's item progress and front view when present. itemProgress is also set to
 * null, so a second run skips it and a new progress view has to be assigned before it can be shown
 * again.
 */
package app.home.helpers;

import android.view.View;

import jp.co.norretra.norretra_shimbun.home.HomeAct;

public class HideLayoutsTask implements Runnable {

    public final HomeAct homeAct;

    public HideLayoutsTask(HomeAct homeAct) {
        this.homeAct = homeAct;
    }

    @Override
    public void run() {
        if (this.homeAct.itemProgress != null) {
            this.homeAct.itemProgress.setVisibility(View.GONE);
            this.homeAct.itemProgress = null;
        }
        if (this.homeAct.frontView != null) {
            this.homeAct.frontView.setVisibility(View.GONE);
        }
    }
}
