package app.home.helpers;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertController;

import app.dialog.AlertCallback;
import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.home.AgreementAct;

/**
 * Shows a single-button error dialog for the agreement screen, unless the activity is already
 * finishing.
 */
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
        // Avoids building a dialog on an activity that is going away.
        if (!this.agreementAct.isFinishing()) {
            androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(this.agreementAct, R.style.AlertDialogStyle);
            String dialogTitle = this.title;
            AlertController.b_2 dialogParams = builder.a;
            dialogParams.d = dialogTitle;
            dialogParams.f = this.message;
            dialogParams.k = false;
            builder.c(this.buttonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The only button reports onNegative, so callers put their dismiss logic
                    // there. A null callback just closes the dialog.
                    AlertCallback alertCallback = AgreementErrorDialogTask.this.callback;
                    if (alertCallback != null) {
                        alertCallback.onNegative();
                    }
                }
            });
            builder.a.i = "";
            builder.a.j = null;
            builder.d();
        }
    }
}
