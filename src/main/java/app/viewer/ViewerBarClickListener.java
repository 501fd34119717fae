package app.viewer;

import android.view.View;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

/**
 * Click listener that hides the bars when they are visible, otherwise shows them.
 */
public class ViewerBarClickListener
	implements View.OnClickListener  {
	
	
	public final ImageViewerAct	viewer;
	
	
	public ViewerBarClickListener(ImageViewerAct viewer) {
		this.viewer = viewer;
	}
	
	
	@Override
	public void onClick(View view) {
		// Showing the bars also starts a download; hiding them does not.
		if (viewer.barsVisible)
			viewer.hideBars();
		else {
			viewer.startDownload();
			ImageViewerAct.showBars(viewer);
		}
	}
}
