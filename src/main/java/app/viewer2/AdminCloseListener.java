/*
 * Closes the Admin screen when the bound view is clicked, by finishing the AdminSetting activity
 * passed to the constructor.
 */
package app.viewer2;

import android.view.View;

import jp.renrerel.viewer.viewer.AdminSetting;

/**
 * Admin画面のクローズリスナ
 */
public class AdminCloseListener implements View.OnClickListener {
	public final AdminSetting setting;
	
	@Override
	public void onClick(View v) {
		setting.finish();
	}

	public AdminCloseListener(AdminSetting setting) {
		this.setting = setting;
	}
}
