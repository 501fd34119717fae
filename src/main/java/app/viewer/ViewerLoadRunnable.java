/*
 * Opens the page grid in two stages. run is started on a new thread by the grid click listener; it
 * calls startDownload on that thread, then posts a ViewerFragmentRunnable to the viewer's handler,
 * which builds, configures and shows a PageGridFragment. ViewerLoadCallback, the select listener
 * installed there, only carries the back-reference chain that the grid uses to reach the viewer.
 */
package app.viewer;

import android.os.Handler;


import app.util.PathBuilder;
import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

/**
 * show the Page Grid
 */
public class
	ViewerLoadRunnable
implements
	Runnable {
	
	
	public final ImageViewerAct	viewer;
	
	
	public ViewerLoadRunnable(ImageViewerAct viewer) {
		this.viewer = viewer;
	}
	
	
	@Override
	public void run() {
		viewer.startDownload();
		Handler handler = viewer.handler;
		// With no handler, the download still starts but no grid is shown.
		if (handler != null)
			handler
			.post(new ViewerFragmentRunnable(this));
	}
	
	
	public class
		ViewerFragmentRunnable
	implements
		Runnable {
		
		
		public final ViewerLoadRunnable	loadRunnable;
		
		
		public
		ViewerFragmentRunnable(
			ViewerLoadRunnable	runnable
		) {
			loadRunnable = runnable;
		}
		
		
		@Override
		public void run() {
			// Every field is set before show, because the fragment's onCreateDialog reads
			// pageGroup, pageStatus and reverseOrder when it builds rows.
			if (!loadRunnable.viewer.isFinishing()) {
				loadRunnable.viewer.pageGridFragment = new PageGridFragment();
				loadRunnable.viewer.pageGridFragment.loadingResId = R.drawable.loading;
				loadRunnable.viewer.pageGridFragment.pageStatus = loadRunnable.viewer.bookReader;
				loadRunnable.viewer.pageGridFragment.pageGroup = loadRunnable.viewer.book;
				loadRunnable.viewer.pageGridFragment.imagePathPrefix = PathBuilder.concat(new StringBuilder(), loadRunnable.viewer.basePath, "idt/");
				// Bundle id "1" lays rows out right to left; the grid's cell click uses the same
				// test to choose page direction 2.
				loadRunnable.viewer.pageGridFragment.reverseOrder = loadRunnable.viewer.book.bundleId.equals("1");
				loadRunnable.viewer.pageGridFragment.selectListener = new ViewerLoadCallback(this);
				loadRunnable.viewer.pageGridFragment.show(loadRunnable.viewer.getSupportFragmentManager(), null);
			}
		}
		
		
		public class
			ViewerLoadCallback
		implements
			PageGridFragment.PageSelectListener {
			
			/**
			 * Read by PageGridFragment's cell click, which follows
			 * fragmentRunnable.loadRunnable.viewer to reach the viewer.
			 */
			public final ViewerFragmentRunnable	fragmentRunnable;
			
			
			public
			ViewerLoadCallback(
				ViewerFragmentRunnable	runnable
			) {
				fragmentRunnable = runnable;
			}
			
		}
	}
}
