package app.viewer;

import android.view.View;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

/**
 *  Click listener that turns the ImageViewerAct to the next page.
 */
public class ViewerNextClickListener
	implements View.OnClickListener {
	
	
	public final ImageViewerAct	viewer;
	
	
	public ViewerNextClickListener(ImageViewerAct viewer) {
		this.viewer = viewer;
	}
	
	
	@Override
	public void onClick(View view) {
		// The flag is set before the slide, so goToNextPage already sees a user turn.
		viewer.pageTurnedByUser = true;
		viewer.goToNextPage();
		
		// Only hidden bars trigger a download and show the bars; visible bars just get the slide.
		if (!viewer.barsVisible) {
			viewer.startDownload();
			ImageViewerAct.showBars(viewer);
		}
	}
}
