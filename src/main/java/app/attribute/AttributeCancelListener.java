/*
 * When the date picker is cancelled, this listener resets the dialog's birthday to the unset
 * state: EMPTY year and month, and day 1. It also puts the placeholder label back on the birthday
 * button, if the button exists.
 */
package app.attribute;

import android.content.DialogInterface;
import android.widget.Button;

public class AttributeCancelListener implements DialogInterface.OnCancelListener {

    public final AttributeDialogFragment dialog;
    public AttributeCancelListener(AttributeDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        dialog.year = AttributeDialogFragment.EMPTY;
        dialog.month = AttributeDialogFragment.EMPTY;
        dialog.day = 1;
        Button birthdayButton = dialog.birthdayButton;
        if (birthdayButton != null) {
            birthdayButton.setText("未設定");
        }
    }
}
