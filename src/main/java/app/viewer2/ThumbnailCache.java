/*
 * Process-wide static map of bitmaps held through soft references, so the garbage collector may
 * reclaim them under memory pressure.
 */
package app.viewer2;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ThumbnailCache {
	/**
	 * Entries are never removed, so keys whose bitmaps were reclaimed keep their cleared
	 * references.
	 */
	public static HashMap<String,SoftReference<Bitmap>> bitmapCache=new HashMap<String,SoftReference<Bitmap>>();

	public static Bitmap getBitmap(String key) {
		SoftReference<Bitmap> ref=bitmapCache.get(key);
		
		Bitmap bitmap=null;
		
		if(ref!=null)
			bitmap=ref.get();
		
		// A missing key, a cleared reference and a recycled bitmap all return null, which tells
		// the caller to reload.
		if(bitmap==null)return null;
		if(bitmap.isRecycled())return null;
		return bitmap;
	}

	public static void putBitmap(String key,Bitmap bitmap) {
		bitmapCache.put(key, new SoftReference<Bitmap>(bitmap));
	}
}
