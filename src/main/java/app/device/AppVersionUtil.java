/*
 * Reads the app's own version name from the package manager, returning "0" when the lookup of its
 * own package fails.
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersionUtil {
	
	public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = "0";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Concatenating with "" turns a null versionName into the string "null".
            versionName = "" + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }
}
