/*
 * Stores the position chosen in an Admin spinner as ad_date_type in the private admin_setting
 * preferences, then has the AdminSetting screen reload its settings.
 */
package app.viewer2;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import jp.renrerel.viewer.viewer.AdminSetting;

/**
 * Admin画面の広告日付種別セレクトリスナ
 */
public class AdDateTypeListener implements AdapterView.OnItemSelectedListener {
	public final AdminSetting setting;
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// commit() writes synchronously, so loadSettings below already reads the new index.
		setting.getApplicationContext().getSharedPreferences(
				"admin_setting", Context.MODE_PRIVATE)
				.edit().putInt("ad_date_type", position).commit();
		setting.loadSettings();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	public AdDateTypeListener(AdminSetting setting) {
		this.setting = setting;
	}
}
