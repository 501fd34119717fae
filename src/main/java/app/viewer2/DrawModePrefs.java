/*
 * Sets the draw_mode flag in the default shared preferences to true and always returns true.
 */
package app.viewer2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.device.ScreenUtil;

public class DrawModePrefs {


    /**
     * 描画モードを有効にして保存する
     * @param context 与えられたコンテキスト
     * @return 常にtrue
     */
    public static boolean enableDrawMode(final Context context) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isDefaultDrawModeEnabled = defaultPrefs.getBoolean("draw_mode", (ScreenUtil.getScreenDiagonal(context) > 6.5f));
        SharedPreferences.Editor edit = defaultPrefs.edit();
        // The flag becomes true whatever it held before, and commit stores it before returning.
        edit.putBoolean("draw_mode", true);
        edit.commit();
        return true;
    }
}
