/*
 * Dialog callback for the agreement screen. The negative action closes the agreement activity with
 * animation, and the positive action does nothing.
 */
package app.home.helpers;

import app.dialog.AlertCallback;
import jp.co.norretra.norretra_shimbun.home.AgreementAct;

public class AgreementDialogCallback implements AlertCallback {

    public final AgreementAct agreementAct;

    public AgreementDialogCallback(AgreementAct agreementAct) {
        this.agreementAct = agreementAct;
    }

    @Override
    public void onNegativeClick() {
        AgreementAct.closeWithAnimation(this.agreementAct);
    }

    @Override
    public void onPositiveClick() {
    }
}
