/*
 * Shows the terms-of-use text in a one-button AgreementDialog on the home activity, and skips this
 * when the activity is finishing. The title and button label are fixed strings. Both listener
 * methods are empty, so closing the dialog has no further effect.
 */
package app.home.helpers;

import app.dialog.AgreementDialog;
import jp.co.norretra.norretra_shimbun.home.HomeAct;

public class TermsDialogTask implements Runnable {

    public final HomeAct homeAct;
    public final String termsText;

    public TermsDialogTask(HomeAct homeAct, String termsText) {
        this.homeAct = homeAct;
        this.termsText = termsText;
    }

    @Override
    public void run() {
        if (!this.homeAct.isFinishing()) {
            AgreementDialog dialog = new AgreementDialog();
            dialog.title = "\u5229\u7528\u898f\u7d04";
            dialog.message = this.termsText;
            // Not cancelable, so the back key and taps outside cannot close it; its button is the
            // only way out.
            dialog.setCancelable(false);
            dialog.buttonCount = 1;
            dialog.rightButtonText = "\u9589\u3058\u308b";
            dialog.listener = new AgreementDialog.DialogListener() {
                @Override
                public void onPositiveClick() {
                }

                @Override
                public void onNegativeClick() {
                }
            };
            dialog.show(this.homeAct.getSupportFragmentManager(), null);
        }
    }
}
