/*
 * Keeps one process-wide LRU memory cache of bitmaps keyed by URL, sized in bytes. The cache is
 * reached through getInstance, and decoding is delegated to ARUtils.loadBitmapFile.
 */
package org.calmeza.lab.ar;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片的内存缓存（LRU），以图片的URL为键；并负责按宽度采样解码图片文件
 */
public class ImageLoader {

	private static ImageLoader mImageLoader;

	private LruCache<String, Bitmap> mMemoryCache;

	private ImageLoader() {
		// 使用最大可用内存的1/8作为缓存，按字节计
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		// sizeOf counts bytes, so the limit is one eighth of the heap's maximum in bytes, and the
		// least recently used bitmaps are evicted once it is exceeded.
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public static synchronized ImageLoader getInstance() {
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader();
		}
		return mImageLoader;
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// A key that is already cached keeps its first bitmap, and the lookup here also marks that
		// entry as recently used. Null keys and null bitmaps are ignored.
		if (key != null && bitmap != null && getBitmapFromMemoryCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemoryCache(String key) {
		if (key == null) {
			return null;
		}
		return mMemoryCache.get(key);
	}

	// 放入缓存的次数
	public int getPutCount() {
		return mMemoryCache.putCount();
	}

	// 缓存当前占用的字节数
	public int getCacheSize() {
		// This is the sum of sizeOf over the entries, in bytes.
		return mMemoryCache.size();
	}

	/**
	 * 按宽度采样解码图片文件，结果宽度不小于reqWidth
	 */
	public static Bitmap decodeSampledBitmapFromResource(String pathName, int reqWidth) {
		return ARUtils.loadBitmapFile(pathName, reqWidth);
	}
}
