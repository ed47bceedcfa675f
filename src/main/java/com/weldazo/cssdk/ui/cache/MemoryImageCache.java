package com.weldazo.cssdk.ui.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory bitmap cache bounded by bytes; evicted bitmaps are not recycled, since views may still
 * show them.
 */
public class MemoryImageCache {
	private final LruCache<String, Bitmap> cache;

	public MemoryImageCache() {
		// An eighth of the heap, capped at Integer.MAX_VALUE because LruCache takes an int; a 256
		// MB heap gives 32 MB.
		int maxBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		cache = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Counts bytes, so each entry's size is in the same unit as the byte budget above.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	/**
	 * Returns null when absent or recycled.
	 */
	public Bitmap get(String key) {
		Bitmap bitmap = cache.get(key);
		if (bitmap != null && bitmap.isRecycled()) {
			cache.remove(key);
			return null;
		}
		return bitmap;
	}

	public void put(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			cache.put(key, bitmap);
		}
	}
}
