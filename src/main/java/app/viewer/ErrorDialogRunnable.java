/*
 * Posts an AlertDialogRunnable with a fixed data-fetch error title and message, an OK button and
 * no callback, through the viewer's handler; nothing happens when that handler is null.
 */
package app.viewer;

import android.os.Handler;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

/**
 * Show the error dialog
 */
public class
	ErrorDialogRunnable
implements
	Runnable {
	
	
	public final ImageViewerAct	viewer;
	
	
	public ErrorDialogRunnable(ImageViewerAct viewer) {
		this.viewer = viewer;
	}
	
	
	@Override
	public void run() {
		Handler handler = viewer.handler;
		if (handler != null)
			handler
			.post(
				new AlertDialogRunnable(
					viewer,
					"データ取得エラー",
					"データ取得に失敗しました。"
					+ "通信環境の良い場所で再度お試しください。",
					"OK",
					null
				)
			);
	}
}
