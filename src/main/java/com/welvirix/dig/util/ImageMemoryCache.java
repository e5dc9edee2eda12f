package com.welvirix.dig.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps by path, bounded to an eighth of the heap; a path whose image failed keeps no entry.
 */
public class ImageMemoryCache {

	private final LruCache<String, Bitmap> cache;

	public ImageMemoryCache() {
		// This is an eighth of the heap limit in bytes, e.g. 64 MB for a 512 MB limit. The min
		// keeps the int cast from overflowing.
		int maxSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		cache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Entries are counted in bytes, so the limit above is a byte budget, not an entry
				// count.
				return bitmap.getByteCount();
			}
		};
	}

	public void addBitmapToCache(String path, Bitmap bitmap) {
		// LruCache takes no null values; a missing entry reads back as null all the same.
		if (bitmap != null) {
			cache.put(path, bitmap);
		}
	}

	public Bitmap getBitmapFromCache(String path) {
		return cache.get(path);
	}
}
