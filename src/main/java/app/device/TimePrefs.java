/*
 * Reads stored long values "time_diff" and "server_time" from the private "util_setting"
 * preferences, each 0 when unset.
 */
package app.device;

import android.content.Context;

public class TimePrefs {

	public static long getTimeDiff(Context context) {
		return context.getSharedPreferences("util_setting", Context.MODE_PRIVATE).getLong("time_diff", 0);
	}
	
	public static long getServerTime(Context context) {
		return context.getSharedPreferences("util_setting", Context.MODE_PRIVATE).getLong("server_time", 0);
	}
}
