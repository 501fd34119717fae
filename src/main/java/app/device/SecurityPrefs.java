/*
 * Reads "unique_key" from the private "security" preferences, or "" if unset.
 */
package app.device;

import android.content.Context;

public class SecurityPrefs {

	public static String getUniqueKey(Context context) {
		return context.getSharedPreferences("security", Context.MODE_PRIVATE).getString("unique_key", "");
	}
}
