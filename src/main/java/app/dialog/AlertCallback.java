/*
 * Receives the button presses of the alert dialogs that BaseActivity builds.
 */
package app.dialog;

/**
 * 確認ダイアログのボタンの通知
 */
public interface AlertCallback {
	void onPositiveClick();

	void onNegativeClick();
}
