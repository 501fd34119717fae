/*
 * Copies the date picked in the picker into the dialog's year, month and day fields, then
 * refreshes the birthday button text.
 */
package app.attribute;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

// 日付選択ダイアログからの結果を処理するリスナー
public class AttributeDateListener implements DatePickerDialog.OnDateSetListener 
{
	public final AttributeDialogFragment dialog;
	
	@Override
	public void onDateSet(DatePicker dp, int year, int month, int day) 
	{
		dialog.year = year;
		// The month stays zero-based here, as the picker reports it; the dialog adds one when it
		// formats or saves.
		dialog.month = month;
		dialog.day = day;
		dialog.updateBirthdayText();
	}

    public AttributeDateListener(AttributeDialogFragment dialog) {
        this.dialog = dialog;
    }

}
