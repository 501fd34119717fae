package app.home.helpers;

import android.view.View;

import jp.co.norretra.norretra_shimbun.home.AgreementAct;

/**
 * Click handler for the OK button. It closes the agreement screen without setting an activity
 * result.
 */
public class AgreementOkListener implements View.OnClickListener {

    public final AgreementAct agreementAct;

    public AgreementOkListener(AgreementAct agreementAct) {
        this.agreementAct = agreementAct;
    }

    @Override
    public void onClick(View v) {
        AgreementAct.closeWithAnimation(agreementAct);
    }
}
