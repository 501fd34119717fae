package app.viewer;

import android.view.View;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

/**
 *  Click listener that shows the home of the ImageViewerAct.
 */
public class ViewerHomeClickListener
	implements View.OnClickListener {
	
	
	public final ImageViewerAct	viewer;
	
	
	public ViewerHomeClickListener(ImageViewerAct viewer) {
		this.viewer = viewer;
	}
	
	
	@Override
	public void onClick(View view) {
		// Uses the static showHome with the held viewer; the clicked view is not used.
		ImageViewerAct.showHome(viewer);
	}
}
