/*
 * Makes the back-number screen's progress view visible when run; as a Runnable, it can be posted
 * to a handler on the UI thread.
 */
package app.home.helpers;

import android.view.View;

import jp.co.norretra.norretra_shimbun.home.BacknumberAct;

/**
 * Shows the back-number progress view, if it exists.
 */
public class BacknumberShowProgressTask implements Runnable {

    public final BacknumberAct backnumberAct;

    public BacknumberShowProgressTask(BacknumberAct backnumberAct) {
        this.backnumberAct = backnumberAct;
    }

    @Override
    public void run() {
        // A progressView that is still null is skipped rather than dereferenced.
        if (this.backnumberAct.progressView != null) {
            this.backnumberAct.progressView.setVisibility(View.VISIBLE);
        }
    }
}
