/*
 * Agreement callback for the home screen. On success it posts a step to the handler that in turn
 * posts a TermsDialogTask with the response's terms text, so the dialog shows two handler turns
 * later. On failure it calls handleAgreementFailure directly, on whatever thread invokes the
 * callback.
 */
package app.home.helpers;

import android.os.Handler;

import app.api.AgreementResponse;
import app.viewer2.AgreementPrefs;
import jp.co.norretra.norretra_shimbun.home.HomeAct;

public class TermsTextListener implements AgreementPrefs.AgreementCallback {

    public final HomeAct homeAct;

    public TermsTextListener(final HomeAct homeAct) {
        this.homeAct = homeAct;
    }

    @Override
    public void onSuccess(final AgreementResponse response) {
        this.homeAct.handler.post(new Runnable() {
            @Override
            public void run() {
                HomeAct homeAct = TermsTextListener.this.homeAct;
                String termsText = response.agreeText;
                Handler handler = homeAct.handler;
                if (handler != null) {
                    handler.post(new TermsDialogTask(homeAct, termsText));
                }
            }
        });
    }

    @Override
    public void onFailure() {
        this.homeAct.handleAgreementFailure();
    }
}
