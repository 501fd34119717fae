/*
 * Shows a non-cancelable error dialog over the agreement activity with a given title, message and
 * single button. AgreementLoadTask posts it through the activity's handler. Pressing the button
 * runs the supplied callback's onNegativeClick.
 */
package app.home.helpers;

import android.content.DialogInterface;


import app.dialog.AlertCallback;
import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.home.AgreementAct;

public class AgreementErrorDialogTask implements Runnable {

    public final AgreementAct agreementAct;
    public final String title;
    public final String message;
    public final String buttonText;
    public final AlertCallback callback;

    public AgreementErrorDialogTask(AgreementAct agreementAct, String title, String message, String buttonText, AlertCallback dialogCallback) {
        this.agreementAct = agreementAct;
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
        this.callback = dialogCallback;
    }

    @Override
    public void run() {
        // Skips the dialog when the activity is already finishing, because showing a dialog on a
        // finishing activity can fail.
        if (!this.agreementAct.isFinishing()) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.agreementAct, R.style.AlertDialogStyle);
            builder.setTitle(this.title);
            builder.setMessage(this.message);
            // Not cancelable, so the back key and taps outside cannot dismiss it; only the button
            // closes it.
            builder.setCancelable(false);
            builder.setPositiveButton(this.buttonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The only button reports onNegativeClick, so callers put their dismiss logic
                    // there. A null callback just closes the dialog.
                    AlertCallback alertCallback = AgreementErrorDialogTask.this.callback;
                    if (alertCallback != null) {
                        alertCallback.onNegativeClick();
                    }
                }
            });
            // AlertDialog hides a button whose label is empty, so no negative button is visible.
            builder.setNegativeButton("", null);
            builder.show();
        }
    }
}
