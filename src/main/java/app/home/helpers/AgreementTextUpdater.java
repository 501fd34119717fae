package app.home.helpers;

import android.widget.TextView;

import jp.co.norretra.norretra_shimbun.home.AgreementAct;

/**
 * Sets the agreement text on the UI thread. It does nothing if the text view is not bound.
 */
public class AgreementTextUpdater implements Runnable {

    public final AgreementAct agreementAct;
    public final String text;

    public AgreementTextUpdater(AgreementAct agreementAct, String text) {
        this.agreementAct = agreementAct;
        this.text = text;
    }

    @Override
    public void run() {
        TextView textView = this.agreementAct.agreementText;
        if (textView != null) {
            textView.setText(this.text);
        }
    }
}
