/*
 * Recomputes the viewer's download progress from its bookReader and writes it as a percentage into
 * the progress text and bar, hiding both once it reaches 100. The looked-up views and the task
 * counts are stored back on the viewer's fields.
 */
package app.viewer;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

/**
 * Updates the progress text and bar, and hides them when everything is loaded.
 */
public class
	ProgressUpdater
implements
	Runnable {
	
	
	public final ImageViewerAct	viewer;
	
	
	public ProgressUpdater(ImageViewerAct viewer) {
		this.viewer = viewer;
	}
	
	
	@Override
	public void run() {
		// Calculate status (complete percentage)
		viewer.taskTotal = viewer.bookReader.countItems();
		// Tasks count as done when they are no longer in the pending task list.
		viewer.taskDone = viewer.taskTotal
				- viewer.bookReader.buildTaskList().length;
		
		// An integer percent, held at least at 1 while work remains. For example, 3 of 40 done
		// gives 300/40 = 7, none done gives 1, and 39 of 40 gives 97, so 100 needs every task
		// done. A total of 0 counts as complete.
		int progress = (viewer.taskTotal != 0 ? Math.max((viewer.taskDone * 100)
				/ viewer.taskTotal, 1) : 100);
		viewer.progressText = (TextView) viewer.findViewById(R.id.progresstextView);
		viewer.progressText.setText(String.valueOf(progress) + "%");
		
		viewer.progressBar = (ProgressBar) viewer.findViewById(R.id.progressBar);
		viewer.progressBar.setMax(100);
		viewer.progressBar.setProgress(progress);
		
		// hide progressbar when download is finished
		if (progress == 100) {
			viewer.progressText.setVisibility(View.GONE);
			viewer.progressBar.setVisibility(View.GONE);
		} else {
			viewer.progressText.setVisibility(View.VISIBLE);
			viewer.progressBar.setVisibility(View.VISIBLE);
		}
	}
}
