/*
 * Click handler that saves consent for the latestAgreeVersion held in the activity's
 * agreementState and then closes the activity with animation. agreementState must be non-null when
 * the button is clicked.
 */
package app.home.helpers;

import android.view.View;

import app.viewer2.AgreementPrefs;
import jp.co.norretra.norretra_shimbun.home.AgreementAct;

public class AgreementConsentListener implements View.OnClickListener {

    public final AgreementAct agreementAct;

    public AgreementConsentListener(AgreementAct agreementAct) {
        this.agreementAct = agreementAct;
    }

    @Override
    public void onClick(View v) {
        AgreementPrefs.saveAgreement(agreementAct.getApplicationContext(), agreementAct.agreementState.latestAgreeVersion, true);
        AgreementAct.closeWithAnimation(agreementAct);
    }

}
