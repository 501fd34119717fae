/*
 * LRU cache of bitmaps keyed by string that recycles each bitmap as it leaves the cache.
 */
package app.viewer2;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class BitmapLruCache extends LruCache<String, Bitmap>{
	
	public BitmapLruCache(int maxSize){
		super(maxSize);
	}
	
	@Override
	public int sizeOf(String key, Bitmap bitmap) {
		// Every entry counts as one, so maxSize is a number of bitmaps, not bytes.
		return 1;
	}
	
	@Override
	public void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
		if(!oldValue.isRecycled())
			oldValue.recycle();
		
		super.entryRemoved(evicted, key, oldValue, newValue);
	}
}
