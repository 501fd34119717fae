/*
 * Static helpers over the admin_setting preferences: one stores a chosen date and time as epoch
 * milliseconds, one reads it back as a Calendar, and one reads a date type.
 */
package app.viewer2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * 日時と設定値の読み書き
 */
public class DateTimePrefs {

    /**
     * 指定された値で、現在の時刻をセットする
     */
    public static void saveDateTime(Context context, int selectedYear, int selectedMonth, int selectedDay, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Seconds and milliseconds are not set, so they keep the current moment's values; the
        // month is 0-based as Calendar expects.
        calendar.set(selectedYear, selectedMonth, selectedDay, hour, minute);

        long mill = calendar.getTimeInMillis();
        SharedPreferences preferences = context.getSharedPreferences("admin_setting", Context.MODE_PRIVATE);
        preferences.edit().putLong("datetime_mill", mill).commit();
    }

    /**
     * 時刻の保管がない場合、今日の日付
     */
    public static Calendar getSavedDate(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("admin_setting", Context.MODE_PRIVATE);
        // ミリ秒を取得
        long mill = preferences.getLong("datetime_mill", 0);
        // A stored 0 counts as nothing saved, so the current time is returned instead.
        if(mill == 0) {
            mill = System.currentTimeMillis();
        }
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(mill);
        return instance;
    }

    public static int getDateType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("admin_setting", Context.MODE_PRIVATE);
        // Returns 1 when no type has been stored.
        return preferences.getInt("ad_date_type", 1);
    }
}
