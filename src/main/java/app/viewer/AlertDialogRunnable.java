/*
 * Shows an AlertDialog on the viewer activity with the stored title, message and one positive
 * button, when posted to run. The optional AlertCallback is called from the positive button.
 * ErrorDialogRunnable creates this class with a null callback.
 */
package app.viewer;

import android.content.DialogInterface;

import app.dialog.AlertCallback;
import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

/**
 * Show the message dialog
 */
public class
	AlertDialogRunnable
implements
	Runnable {
	
	
	/** Dialog Title */
	public final String title;
	
	/** Dialog Message */
	public final String message;
	
	/** Button Text */
	public final String buttonText;
	
	/**
	 * May be null; the positive button then only closes the dialog.
	 */
	public final AlertCallback listener;
	public final ImageViewerAct	viewer;
	
	
	
	public 
	AlertDialogRunnable(
		ImageViewerAct viewer,
		String title,
		String msg,
		String buttonText,
		AlertCallback listener
	) {
		this.viewer = viewer;
		this.title = title;
		this.message = msg;
		this.buttonText = buttonText;
		this.listener = listener;
	}
	
	
	@Override
	public void run() {
		// Nothing is shown once the activity is finishing.
		if (!viewer.isFinishing()) {
			androidx.appcompat.app.AlertDialog.Builder alert = 
				new androidx.appcompat.app.AlertDialog.Builder(viewer, R.style.AlertDialogStyle);
			alert.setTitle(title);
			alert.setMessage(message);
			// The back key and touches outside the dialog do not close it.
			alert.setCancelable(false);
			alert.setPositiveButton(buttonText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// The null check lets callers pass no callback and still get a working OK
						// button.
						if (listener != null) {
							listener.onPositiveClick();
						}
					}
				}
			);
			alert.setNegativeButton("", null);
			alert.show();
		}
	}
}
