package app.device;

import android.content.Context;

public class SecurityPrefs {

	public static String getUniqueKey(Context context) {
		return context.getSharedPreferences("security", 0).getString("unique_key", "");
	}
}
