/*
 * Each screen reads the shared AppConfig from the application when it is created. Its dialogs are
 * built inside Runnables posted to a main-looper handler, and the field dialog keeps a reference
 * to the most recently shown one.
 */
package app.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.config.AppConfig;
import app.config.AppContainer;
import app.dialog.AlertCallback;
import jp.co.norretra.norretra_shimbun.R;

/**
 * 各画面の基底クラス。ダイアログはワーカースレッドからも表示できるように UI スレッドに投げる。
 */
public class BaseActivity extends FragmentActivity {

	/** UI スレッドのハンドラ */
	public Handler handler = new Handler(Looper.getMainLooper());
	/** アプリの設定 */
	public AppConfig config;
	/** 表示中のダイアログ */
	public Dialog dialog;

	/** 閉じるだけのダイアログのボタン */
	public static final AlertCallback NO_ACTION = new AlertCallback() {
		@Override
		public void onPositiveClick() {
		}

		@Override
		public void onNegativeClick() {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast needs the application class to be AppContainer; any other Application subclass
		// makes it throw ClassCastException.
		config = ((AppContainer) getApplication()).config;
	}

	/**
	 * ボタン2つの確認ダイアログ（positiveText が null ならボタン1つ）
	 * @param negativeText 押すと cb.onNegativeClick()
	 * @param positiveText 押すと cb.onPositiveClick()
	 */
	public void showConfirmDialog(final String title, final String message, final String negativeText,
			final String positiveText, final AlertCallback cb) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The post can run after the screen has begun finishing, and in that case nothing
				// is shown.
				if (isFinishing()) return;
				// Because the dialog is not cancelable, back presses and outside taps do not
				// dismiss it, so closing it always goes through a button and its callback.
				AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this, R.style.AlertDialogStyle)
						.setTitle(title)
						.setMessage(message)
						.setCancelable(false)
						.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								cb.onNegativeClick();
							}
						});
				// A null positiveText leaves only the negative button, which is how
				// showMessageDialog gets its single button.
				if (positiveText != null) {
					builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							cb.onPositiveClick();
						}
					});
				}
				// This replaces any earlier dialog reference even if that dialog is still open.
				dialog = builder.show();
			}
		});
	}

	/**
	 * ボタン1つのダイアログ。ボタンで cb.onNegativeClick()
	 */
	public void showMessageDialog(final String title, final String message, final String buttonText,
			final AlertCallback cb) {
		showConfirmDialog(title, message, buttonText, null, cb);
	}
}
