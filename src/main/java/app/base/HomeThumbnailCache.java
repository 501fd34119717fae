/*
 * Holds the in-memory thumbnail LruCache keyed by image URL, which ImageLoader fills after
 * decoding.
 */
package app.base;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

/**
 * ホーム画面のサムネイルのメモリキャッシュ（キーは画像の URL）
 */
public class HomeThumbnailCache {
	public final LruCache<String, Bitmap> cache;

	public HomeThumbnailCache(LruCache<String, Bitmap> cache) {
		this.cache = cache;
	}
}
