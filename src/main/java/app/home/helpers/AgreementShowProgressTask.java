package app.home.helpers;

import android.view.View;

import jp.co.norretra.norretra_shimbun.home.AgreementAct;

/**
 * Posted to the UI thread to show the loading indicator.
 */
public class AgreementShowProgressTask implements Runnable {

    public final AgreementAct agreementAct;

    public AgreementShowProgressTask(AgreementAct agreementAct) {
        this.agreementAct = agreementAct;
    }

    @Override
    public void run() {
        this.agreementAct.progressView.setVisibility(View.VISIBLE);
    }
}
