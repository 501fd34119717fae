/*
 * Records the chosen position of the Admin mode spinner as admin_mode in the private admin_setting
 * preferences; the stored value is the zero-based item index, not the item text.
 */
package app.viewer2;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import jp.renrerel.viewer.viewer.AdminSetting;

/**
 * Admin画面のモードセレクトリスナ
 */
public class AdminModeSelectListener implements AdapterView.OnItemSelectedListener {
	public final AdminSetting setting;
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		setting.getApplicationContext()
			.getSharedPreferences("admin_setting", Context.MODE_PRIVATE)
			.edit().putInt("admin_mode", position).commit();
	}

	/**
	 * No selection leaves admin_mode untouched.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	public AdminModeSelectListener(AdminSetting setting) {
		this.setting = setting;
	}
}
