package app.viewer;

import android.view.View;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

/**
 *  Click listener that loads data in a background thread and then shows the page grid.
 */
public class ViewerGridClickListener
	implements View.OnClickListener {
	
	
	public final ImageViewerAct	viewer;
	
	
	public ViewerGridClickListener(ImageViewerAct viewer) {
		this.viewer = viewer;
	}
	
	
	/**
	 * Called when a view has been clicked.
	 * 
	 * @param view
	 *        The view that was clicked
	 * */
	@Override
	public void onClick(View view) {
		// Each click starts its own thread, so repeated clicks run loads side by side and each
		// posts its own grid.
		new Thread(new ViewerLoadRunnable(viewer)).start();
	}
}
