/*
 * Alert dialog built from public fields. title, message, the button texts, buttonCount and
 * listener are read in onCreateDialog, so they must be set before the dialog is shown. The right
 * button is always added.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import jp.co.norretra.norretra_shimbun.R;

/**
 * 利用規約などの長い文章をボタン1つか2つで表示するダイアログ。
 * 右ボタン（1つのときはそのボタン）で listener.onPositiveClick()、左ボタンで listener.onNegativeClick()。
 */
public class AgreementDialog extends DialogFragment {

	public interface DialogListener {
		void onPositiveClick();

		void onNegativeClick();
	}

	public String title;
	public String message;
	/** 1 か 2 */
	public int buttonCount = 1;
	public String leftButtonText;
	public String rightButtonText;
	public DialogListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AlertDialogStyle)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(rightButtonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// With a null listener the button just closes the dialog.
						if (listener != null) listener.onPositiveClick();
					}
				});
		// Any buttonCount other than 2 leaves only the right button, and leftButtonText is then
		// unused.
		if (buttonCount == 2) {
			builder.setNegativeButton(leftButtonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					if (listener != null) listener.onNegativeClick();
				}
			});
		}
		return builder.create();
	}
}
