/*
 * Runnable that shows the activity's progress dialog with a given message, creating the dialog on
 * first use. The dialog is held in activity.progressDialog, so later runs reuse the same instance
 * and change only its text.
 */
package app.viewer2;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

public class ProgressDialogTask implements Runnable {
    public final ImageViewerAct activity;
    public final String message;

    public ProgressDialogTask(ImageViewerAct activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        // Setup runs only while the field is null, so these settings apply once per dialog
        // instance.
        if (this.activity.progressDialog == null) {
            this.activity.progressDialog = new ProgressDialog(this.activity);
            this.activity.progressDialog.setIndeterminate(false);
            this.activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the back key and touches outside do not dismiss it; it must be
            // dismissed through the activity's field.
            this.activity.progressDialog.setCancelable(false);
            this.activity.progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consumes only the key-down of KEYCODE_SEARCH; other keys get the default handling.
                    if (event.getAction() != KeyEvent.ACTION_DOWN || event.getKeyCode() != KeyEvent.KEYCODE_SEARCH) {
                        // Returning false leaves every other key event to the dialog's default
                        // handling.
                        return false;
                    }
                    return true;

                }
            });
        }

        // The message is set on every run, so a dialog that is already showing gets its text
        // updated in place.
        this.activity.progressDialog.setMessage(this.message);
        this.activity.progressDialog.show();
    }
}
