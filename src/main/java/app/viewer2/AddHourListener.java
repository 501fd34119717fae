/*
 * Saves the selected spinner position as add_hour in the private admin_setting preferences; unlike
 * the ad date listener, it does not ask the screen to reload.
 */
package app.viewer2;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import jp.renrerel.viewer.viewer.AdminSetting;

/**
 * Admin画面の加算時間のセレクトリスナ
 */
public class AddHourListener implements AdapterView.OnItemSelectedListener {
	public final AdminSetting setting;
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		setting.getApplicationContext().getSharedPreferences(
				"admin_setting", Context.MODE_PRIVATE)
				.edit().putInt("add_hour", position).commit();
	}

	/**
	 * Clearing the selection keeps the last saved value.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	
	public AddHourListener(AdminSetting setting) {
		this.setting = setting;
	}
}
