/*
 * Toggles the viewer's right-hand drawer on each click, first returning the viewer to view mode 0
 * when it is in mode 6, 7 or 12.
 */
package app.viewer;

import android.view.Gravity;
import android.view.View;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

/**
 *      Click listener that resets special view modes and toggles the right drawer.
 */
public class ViewerMenuClickListener
	implements View.OnClickListener {
	
	
	public final ImageViewerAct	viewer;
	
	
	public ViewerMenuClickListener(ImageViewerAct viewer) {
		this.viewer = viewer;
	}
	
	
	@Override
	public void onClick(View view) {
		// Only these three modes are reset; the zero pan and onSwitchStart follow the mode change
		// and come before the drawer toggle.
		if (viewer.viewMode == 6 || viewer.viewMode == 7
				|| viewer.viewMode == 12) {
			viewer.viewMode = 0;
			viewer.pageView.panBy(0.0F, 0.0F);
			viewer.onSwitchStart();
		}
		if (viewer.drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
			viewer.drawerLayout.closeDrawer(Gravity.RIGHT);
		} else {
			viewer.drawerLayout.openDrawer(Gravity.RIGHT);
		}
	}
}
