/*
 * Runnable that passes its home activity to HomeAct.notifyLoadFailed, so that call can be posted
 * to a handler or thread.
 */
package app.home.helpers;

import jp.co.norretra.norretra_shimbun.home.HomeAct;

public class NotifyLoadFailedTask implements Runnable {

    public final HomeAct homeAct;

    public NotifyLoadFailedTask(HomeAct homeAct) {
        this.homeAct = homeAct;
    }

    @Override
    public void run() {
        HomeAct.notifyLoadFailed(this.homeAct);
    }
}
