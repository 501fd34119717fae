/*
 * Saves a switch's checked state as the ad_info_visible flag in the admin_setting preferences each
 * time it changes.
 */
package app.viewer2;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import jp.renrerel.viewer.viewer.AdminSetting;

/**
 * AdInfoの表示非表示
 */
public class AdInfoVisibilityListener implements CompoundButton.OnCheckedChangeListener {

    public final AdminSetting setting;
    /**
     * CompoundButton.OnCheckedChangeListener のメソッド
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences prefs = setting.getApplicationContext().getSharedPreferences("admin_setting", Context.MODE_PRIVATE);
        // commit writes on the calling thread before returning, so the new value is stored by the
        // time the callback ends.
        prefs.edit().putBoolean("ad_info_visible", isChecked).commit();
    }


    public AdInfoVisibilityListener(AdminSetting adminSetting) {
        setting = adminSetting;
    }
}
