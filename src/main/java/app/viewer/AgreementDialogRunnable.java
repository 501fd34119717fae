/*
 * Builds and shows a non-cancelable, single-button AgreementDialog that carries the given
 * agreement text, unless the viewer activity is already finishing. It does its work when posted as
 * a Runnable, as ViewerAgreementCallback does on the viewer's handler.
 */
package app.viewer;

import app.dialog.AgreementDialog;
import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

/**
 * Shows the terms-of-use dialog with the given text.
 */
public class
	AgreementDialogRunnable
implements
	Runnable {
	
	
	public final String message;
	public final ImageViewerAct	viewer;
	
	
	public AgreementDialogRunnable(ImageViewerAct viewer, String message) {
		this.viewer = viewer;
		this.message = message;
	}
	
	
	@Override
	public void run() {
		// No dialog is attached to an activity that is already ending.
		if (!viewer.isFinishing()) {
			AgreementDialog agreementDialog = new AgreementDialog();
			agreementDialog.title = "利用規約";
			agreementDialog.message = message;
			agreementDialog.setCancelable(false);
			// One button only, labelled by rightButtonText; both listener callbacks are empty, so
			// a click starts no further action here.
			agreementDialog.buttonCount = 1;
			agreementDialog.rightButtonText = "閉じる";
			agreementDialog.listener = 
				new AgreementDialog.DialogListener() {
					@Override
					public void onPositiveClick() {}
					
					@Override
					public void onNegativeClick() {}
				};
			agreementDialog.show(viewer.getSupportFragmentManager(), null);
		}
	}
}
