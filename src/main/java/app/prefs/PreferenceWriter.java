/*
 * Reads and writes boolean flags in the private SharedPreferences file fcm_topix; isWifiOnly reads
 * the wifi key and returns false when it has never been set.
 */
package app.prefs;

import android.content.Context;

/**
 * プッシュ・自動ダウンロードのトピック設定（fcm_topix）
 */
public class PreferenceWriter {

	private static final String NAME = "fcm_topix";

	/** 自動ダウンロードを Wi-Fi のときだけ行うか */
	public static boolean isWifiOnly(Context context) {
		return getBoolean(context, "wifi", false);
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		// commit writes synchronously, and its success result is dropped.
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}
}
