/*
 * Decodes one tile of a page from the bytes held in viewer.pageBytes, stores the bitmap in the
 * viewer's cache under cacheKey and nudges the page view to redraw.
 */
package app.viewer2;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class PageBitmapLoader implements Runnable {
	
	public final ImageViewerAct viewer;
	public final int page, tile, loadingKey;
	public final String cacheKey;

	public void run() {
		Bitmap bitmap = null;
		if(viewer.pageBytes[page][tile] != null) {
			try {
				byte[] imageBytes = viewer.pageBytes[page][tile];
				// Any Throwable, including running out of memory, is treated as a missing tile.
				bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, viewer.decodeOptions);
			} catch(Throwable e) {
				bitmap = null;
			}
		}
		if(bitmap != null) {
			viewer.bitmapCache.put(cacheKey, bitmap);
			// The zero pan is posted through the handler, and only while alive is set.
			if(viewer.alive) {
				viewer.handler.post(
					new Runnable() {
						public void run() {
							viewer.pageView.panBy(0.0F, 0.0F);
						}
					});
			}
		}
		// Runs in every case, even after a failed decode, resetting this request's entry in
		// requestedPages to 0.
		viewer.requestedPages.put(loadingKey, 0);
	}

	public PageBitmapLoader(ImageViewerAct viewer, int page, int tile, String cacheKey,
			int loadingKey) {
		this.viewer = viewer;
		this.page = page;
		this.tile = tile;
		this.cacheKey = cacheKey;
		this.loadingKey = loadingKey;
	}
}
