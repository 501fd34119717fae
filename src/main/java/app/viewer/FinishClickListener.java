/*
 * Finishes the held ImageViewerAct on any click of the view it is attached to, whichever view that
 * is.
 */
package app.viewer;

import android.view.View;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

/**
 * Click listener that finishes the ImageViewerAct.
 */
public class FinishClickListener
	implements View.OnClickListener {
	
	
	public final ImageViewerAct	viewer;
	
	
	public FinishClickListener(ImageViewerAct viewer) {
		this.viewer = viewer;
	}
	
	
	@Override
	public void onClick(View view) {
		viewer.finish();
	}
}
