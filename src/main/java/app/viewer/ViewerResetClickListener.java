package app.viewer;

import android.view.View;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

/**
 *  Click listener that ends loading and resets the page view of the ImageViewerAct.
 */
public class ViewerResetClickListener
	implements View.OnClickListener {
	
	
	public final ImageViewerAct viewer;
	
	
	public ViewerResetClickListener(ImageViewerAct viewer) {
		this.viewer = viewer;
	}
	
	
    @Override
    public void onClick(View view) {
        // finishing is set before onLoadEnd runs, so that call already sees it set.
        viewer.fitPending = true;
        viewer.onLoadEnd();
        // A zero pan leaves the position unchanged.
        viewer.pageView.panBy(0.0F, 0.0F);
    }
}
