package app.home.helpers;

import android.content.Context;

/**
 * apply() writes asynchronously, so a read right after may race a
 * process kill.
 */
public class SdCopyPrefs {

    public static void setSdCopyFlag(Context context, boolean enabled) {
        context.getSharedPreferences("chiiki_data", Context.MODE_PRIVATE).edit().putBoolean("sd_copy_flag", enabled).apply();
    }
}
