/*
 * Passes any click to the static ImageViewerAct.closeViewer with the held viewer, so the closing
 * steps themselves live in ImageViewerAct.
 */
package app.viewer;

import android.view.View;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

/**
 * Click listener that closes the ImageViewerAct.
 */
public class ViewerCloseClickListener
	implements View.OnClickListener {
	
	
	public final ImageViewerAct	viewer;
	
	
	public ViewerCloseClickListener(ImageViewerAct viewer) {
		this.viewer = viewer;
	}
	
	
	@Override
	public void onClick(View v) {
		ImageViewerAct.closeViewer(viewer);
	}
}
