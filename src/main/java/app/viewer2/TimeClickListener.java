/*
 * Click listener that opens a 24-hour time picker seeded with the AdminSetting's hour and minute.
 */
package app.viewer2;

import android.app.TimePickerDialog;
import android.view.View;

import jp.renrerel.viewer.viewer.AdminSetting;

/**
 * 時刻選択ダイアログを表示
 */
public class TimeClickListener implements View.OnClickListener {

    public final AdminSetting setting;

    public void onClick(View v) {
        // setting acts as both the dialog's context and the listener that receives the chosen
        // time.
        new TimePickerDialog(setting, setting, setting.hour, setting.minute, true).show();
    }

    public TimeClickListener(AdminSetting adminSetting) {
        setting = adminSetting;
    }


}
