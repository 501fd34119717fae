/*
 * Receives the agreement fetch result from AgreementPrefs and routes it through the viewer's
 * handler: success shows the agreement text in an AgreementDialogRunnable, and failure shows an
 * ErrorDialogRunnable.
 */
package app.viewer;

import android.os.Handler;

import app.api.AgreementResponse;
import app.viewer2.AgreementPrefs;
import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

/**
 * Callback that shows the agreement text, or an error dialog, through the viewer's handler.
 */
public class ViewerAgreementCallback
	implements AgreementPrefs.AgreementCallback {
	
	
	public final ImageViewerAct	viewer;
	
	
	public ViewerAgreementCallback(ImageViewerAct viewer) {
		this.viewer = viewer;
	}
	
	
	@Override
	public void onSuccess(final AgreementResponse response) {
		// Two hops: the outer runnable reads agreeText on the handler's thread, then posts the
		// dialog runnable, which is skipped if viewer.handler has become null in between.
		viewer.handler.post(new Runnable() {
			@Override
			public void run() {
				String agreeText = response.agreeText;
				Handler handler = viewer.handler;
				if (handler != null)
					handler.post(
						new AgreementDialogRunnable(viewer, agreeText)
					);
			}
		});
	}
	
	
	@Override
	public void onFailure() {
		Handler handler = viewer.handler;
		if (handler != null)
			handler
				.post(new ErrorDialogRunnable(viewer));
	}
}
