/*
 * Static access to the user attributes kept in the "user_info" preferences: getters with a default
 * for each key, a helper that shows the attribute dialog, and a trigger that starts a background
 * SendAttributeTask while has_sent is false. The dialog writes these keys and clears has_sent, and
 * the task sets it again after a successful upload.
 */
package app.attribute;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import app.device.TimePrefs;
import app.hash.HeatmapStore;

public class UserInfo {
	public static void showAttributeDialog(FragmentActivity fm, AttributeDialogFragment.AttributeDialogListener listener)
    {
        AttributeDialogFragment fragment = new AttributeDialogFragment();
        // Back presses and outside taps do not dismiss the dialog, so it closes through its own
        // buttons.
        fragment.setCancelable(false);
        fragment.listener = listener;
        fragment.hostActivity = fm;
        fragment.show(fm.getSupportFragmentManager(), null);

    }

	public static int getSex(Context context) {
		SharedPreferences preference = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		return preference.getInt("sex", 0);
	}

	public static String getBirthday(Context context) {
		SharedPreferences preference = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		String birthday = preference.getString("birthday", "");
		// Hyphens are stripped, so "1990-05-07" and "19900507" both yield "19900507".
		return birthday.replaceAll("-", "");
	}

	public static int getBirthdayKey(Context context) {
		SharedPreferences preference = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		String birthday = preference.getString("birthday", "");
		birthday = birthday.replaceAll("-", "");
		String resultStr;
		if(birthday.equals("")) {
			resultStr = "0";
		} else {
			long currentTime = System.currentTimeMillis();
			long time_diff = TimePrefs.getTimeDiff(context);
			// The age is computed at the device time shifted by the stored time difference; an
			// empty birthday yields 0.
			int age = HeatmapStore.calculateAge(birthday, currentTime + time_diff);
			resultStr = String.valueOf(age);
		}
		int result = Integer.parseInt(resultStr);
		return result;
	}

	public static int getJob(Context context) {
		SharedPreferences preference = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		return preference.getInt("job", 0);
	}

	public static int getAddress(Context context) {
		SharedPreferences preference = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		return preference.getInt("address", 0);
	}

	public static String getZipcode(Context context) {
		SharedPreferences preference = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        String zipcode = preference.getString("zipcode", "0000000");
        // Missing values, or values shorter than seven characters, fall back to "0000000", which
        // the dialog's three-plus-four split relies on.
        if (zipcode.length() < 7) {
            return "0000000";
        }
		return zipcode;
	}

    public static void sendAttributesIfNeeded(Context context, String url, String filePath, String name, String phone, String email, int mode) {
        SharedPreferences preference = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // Defaults to true, so nothing is sent until the dialog has saved once.
        boolean hasSent = preference.getBoolean("has_sent", true);

        if(!hasSent) {
            // Each call made while has_sent is false starts a new thread.
            Thread thread = new Thread(new SendAttributeTask(mode, context, url, filePath, name, phone, email));
            thread.start();
        }

    }
}
