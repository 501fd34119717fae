/*
 * Wraps package-manager queries that check whether an intent has a handler, report the device
 * model, and build an intent that opens a given app. createLaunchIntent finds the app's launcher
 * activity among all launcher entries and, if the package has none, points to its store listing
 * instead.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import java.util.List;

public class IntentUtil {

    /**
     * True when at least one activity can handle the intent; flag 0 puts no filter on the query.
     */
    public static boolean isIntentResolvable(Context context, Intent intent) {
        boolean isResolvable = false;

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        if (activities.size() != 0) {
            isResolvable = true;
        }

        return isResolvable;
    }

    public static String getDeviceModel(boolean trimSpaceInString) {
        if (trimSpaceInString) {
            // For example, "Pixel 7" becomes "Pixel_7".
            return Build.MODEL.replace(" ", "_");
        } else {
            return Build.MODEL;
        }
    }

    public static Intent createLaunchIntent(Context context, String packageName) {

        final PackageManager pm = context.getPackageManager();

        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Lists every launcher activity on the device and keeps the first one whose package
        // matches packageName.
        List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
        boolean isInstalled = false;
        String activityName = "";
        for (int i = 0; i < apps.size(); i++) {

            ResolveInfo ri = apps.get(i);

            if (ri.activityInfo.applicationInfo.packageName.equals(packageName)) {
                isInstalled = true;
                activityName = ri.activityInfo.name;
                break;
            }
        }

        Intent intent = null;
        if (isInstalled == true) {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName(packageName, activityName);
        } else {
            Uri uri = Uri.parse("market://details?id=" + packageName);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        return intent;

    }
}
