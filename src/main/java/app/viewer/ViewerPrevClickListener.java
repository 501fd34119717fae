package app.viewer;

import android.view.View;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

/**
 *  Click listener that turns the ImageViewerAct to the previous page.
 */
public class ViewerPrevClickListener
	implements View.OnClickListener {
	
	
	public final ImageViewerAct	viewer;
	
	
	public ViewerPrevClickListener(ImageViewerAct viewer) {
		this.viewer = viewer;
	}
	
	
	@Override
	public void onClick(View view) {
		// The flag is set before the slide, so goToPreviousPage already sees a user turn.
		viewer.pageTurnedByUser = true;
		viewer.goToPreviousPage();
		
		// Only hidden bars trigger a download and show the bars; visible bars just get the slide.
		if (!viewer.barsVisible) {
			viewer.startDownload();
			ImageViewerAct.showBars(viewer);
		}
	}
}
