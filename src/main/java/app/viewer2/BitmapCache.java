/*
 * Decodes image files into Bitmaps and keeps them in a static map of soft references keyed by file
 * path, so the system can reclaim them under memory pressure and a later call then decodes the
 * file again.
 */
package app.viewer2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * ビットマップキャッシュ機構
 */
public class BitmapCache {
	public static HashMap<String, SoftReference<Bitmap>> cache =
		new HashMap<String, SoftReference<Bitmap>>();

	public static Bitmap loadBitmap(String filePath) {
		SoftReference<Bitmap> r = cache.get(filePath);
		if(r != null && r.get() != null) {
			return r.get();
		}
		Bitmap image = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			// Halving happens only when both sides are at least 2000 pixels: 2400x2400 decodes as
			// 1200x1200, while 3000x1500 stays full size.
			if(options.outWidth < 2000 || options.outHeight < 2000) {
				options.inSampleSize = 1;
			} else {
				options.inSampleSize = 2;	// 1/2
			}
			options.inJustDecodeBounds = false;
			Bitmap decoded = BitmapFactory.decodeFile(filePath, options);
			if(decoded == null) {
				// A file that cannot be decoded is deleted from disk and null is returned.
				new File(filePath).delete();
			} else {
				putBitmap(filePath, decoded);
			}
			image = decoded;
		} catch(Exception e) {
			e.printStackTrace();
			new File(filePath).delete();
		} catch(Throwable e) {
			e.printStackTrace();
		}
		return image;
	}

	public static void putBitmap(String filePath, Bitmap image) {
		synchronized(ThumbnailCache.class) {
			cache.put(filePath, new SoftReference<Bitmap>(image));
		}
	}
}
