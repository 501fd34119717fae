/*
 * Click listener that opens a date picker seeded with the AdminSetting's year, month and day.
 */
package app.viewer2;

import android.app.DatePickerDialog;
import android.view.View;

import jp.renrerel.viewer.viewer.AdminSetting;

/**
 * 日付選択ダイアログを表示
 */
public class DateClickListener implements View.OnClickListener {

    public final AdminSetting setting;

    public void onClick(View v) {
        // setting serves as both the dialog's context and its date-set listener; month is passed
        // unchanged and the dialog reads it 0-based.
        new DatePickerDialog(setting, setting, setting.year, setting.month, setting.day).show();
    }

    public DateClickListener(AdminSetting adminSetting) {
        setting = adminSetting;
    }


}
