/*
 * Process-wide LRU cache of bitmaps keyed by file path. Its budget is measured in bytes, so large
 * images push out the least recently used entries. Null keys and bitmaps are ignored.
 */
package com.britelix.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片内存缓存, 以文件路径为键.
 */
public class ImageMemoryCache {

	private static ImageMemoryCache sInstance;

	private LruCache<String, Bitmap> mCache;

	private ImageMemoryCache() {
		// 使用最大内存的 1/8
		int maxSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		mCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counts each entry by its pixel bytes, matching the byte budget above.
				return bitmap.getByteCount();
			}
		};
	}

	public static synchronized ImageMemoryCache get() {
		if (sInstance == null) {
			sInstance = new ImageMemoryCache();
		}
		return sInstance;
	}

	public void addBitmapToMemory(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			mCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemory(String key) {
		return key == null ? null : mCache.get(key);
	}

	public void clearCache() {
		mCache.evictAll();
	}
}
