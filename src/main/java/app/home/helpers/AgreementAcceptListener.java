/*
 * Click handler that sets the agreement activity's result to RESULT_OK and then closes it with its
 * animation, so the result is in place before the activity closes.
 */
package app.home.helpers;

import android.app.Activity;
import android.view.View;

import jp.co.norretra.norretra_shimbun.home.AgreementAct;

public class AgreementAcceptListener implements View.OnClickListener {

    public final AgreementAct agreementAct;

    public AgreementAcceptListener(AgreementAct agreementAct) {
        this.agreementAct = agreementAct;
    }

    @Override
    public void onClick(View v) {
        this.agreementAct.setResult(Activity.RESULT_OK);
        AgreementAct.closeWithAnimation(agreementAct);
    }
}
