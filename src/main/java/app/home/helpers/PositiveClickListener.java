package app.home.helpers;

import android.content.DialogInterface;

import app.dialog.AlertCallback;
import jp.co.norretra.norretra_shimbun.home.DownloadTopixConfigAct;

/**
 * アラートマネージャーCallback用
 */
public class PositiveClickListener implements DialogInterface.OnClickListener{
	
	public final AlertCallback callback;

	/**
	 * コンストラクタ
	 * @param a DownloadTopixConfigAct
	 * @param callback AlertCallback
	 */
	public PositiveClickListener(DownloadTopixConfigAct a, AlertCallback callback) {
		// The activity argument is accepted but not stored.
		this.callback = callback;
	}

	/**
	 * クリック時に呼び出し
	 * @param dialog DialogInterface
	 * @param which どのボタンかを表すID
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// With a null callback, a click does nothing beyond the dialog's own handling.
		if(callback != null){
			callback.onPositiveClick();
		}
	}

}
