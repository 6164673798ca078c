/*
 * Wraps a support LruCache whose budget and entry sizes are both counted in kilobytes. The least
 * recently used bitmaps are dropped once their total passes memCacheSize.
 */
package com.selletra.android.img.downloader.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Memory cache of decoded bitmaps, keyed by image and sized by ImageCacheParams. It is the
 * object SelletraController retains across configuration changes.
 */
public class ImageCache {

	private LruCache<String, Bitmap> memoryCache;

	public ImageCache(ImageCacheParams cacheParams) {
		memoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			// A 200x200 ARGB_8888 bitmap is 800 bytes a row, and 800 * 200 / 1024 = 156 KB; the
			// floor of 1 keeps tiny bitmaps counted.
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// in kilobytes, as memCacheSize
				return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
			}
		};
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return memoryCache.get(key);
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		memoryCache.put(key, bitmap);
	}

	/**
	 * Cache settings. The unique name ("sz_thumbs") names the cache; only a memory cache is kept.
	 */
	public static class ImageCacheParams {

		private int memCacheSize = 5 * 1024; // 5 MB

		public ImageCacheParams(Context context, String uniqueName) {
		}

		/**
		 * Memory cache size as a share (0.05 to 0.8) of the memory the app may use.
		 */
		public void setMemCacheSizePercent(float percent) {
			// With percent 0.25 and a 64 MB heap: 0.25 * 67108864 / 1024 = 16384 KB.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}
