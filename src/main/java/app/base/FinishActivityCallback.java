/*
 * Callback for when startup cannot continue: both buttons call finish on the held activity.
 */
package app.base;

import android.app.Activity;

import app.dialog.AlertCallback;

/**
 * 起動を続けられないときのダイアログ。どちらのボタンでも画面を閉じる。
 */
public class FinishActivityCallback implements AlertCallback {
	public final Activity activity;

	public FinishActivityCallback(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onPositiveClick() {
		activity.finish();
	}

	@Override
	public void onNegativeClick() {
		activity.finish();
	}
}
