/*
 * Creates device info objects and reads the high-quality page setting from the default shared
 * preferences. A value that was never saved reads as false.
 */
package app.viewer;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * 端末の情報と画質の設定
 */
public class DeviceInfo {

	public static DeviceInfo create(Context context) {
		return new DeviceInfo();
	}

	/**
	 * 高画質の紙面を使うか（QualityConfigAct が保存する use_high_quality）
	 */
	public static boolean readHighQuality(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_high_quality", false);
	}
}
