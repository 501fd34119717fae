/*
 * Opens the system app-details settings screen for this app when the dialog's positive button
 * fires. The negative button does nothing.
 */
package app.home.helpers;

import android.content.Intent;
import android.net.Uri;

import app.dialog.AlertCallback;
import jp.co.norretra.norretra_shimbun.home.DownloadTopixConfigAct;

/**
 * アプリ設定画面開放コールバック
 */
public class AppSettingsCallback implements AlertCallback{

	public final DownloadTopixConfigAct activity;
	
	/**
	 * @param a DownloadTopixConfigAct
	 */
	public AppSettingsCallback(DownloadTopixConfigAct a) {
		activity = a;
	}

	/**
	 * 実行時に呼び出し
	 */
	@Override
	public void onPositiveClick() {
        //設定＞アプリ＞該当アプリの詳細画面を開く
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI names this app's package, so settings opens the details page of this
        // app.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        // These three flags put the settings screen in its own task, drop it from history once
        // left, and keep it out of the recent-apps list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);

	}

	/**
	 * キャンセル時に呼び出し
	 */
	@Override
	public void onNegativeClick() {

	}

}
