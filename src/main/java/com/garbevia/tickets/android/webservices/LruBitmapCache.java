package com.garbevia.tickets.android.webservices;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache for the images Volley's ImageLoader fetches, sized to hold three screens' worth of
 * ARGB_8888 pixels and measured in bytes.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	private static final int SCREENS = 3;
	private static final int BYTES_PER_PIXEL = 4;
	// Used when the display reports no size.
	private static final int MIN_CACHE_SIZE = 1024 * 1024;

	public LruBitmapCache(int maxSize) {
		super(maxSize);
	}

	public LruBitmapCache(Context context) {
		this(getCacheSize(context));
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Counted in bytes, the same unit as maxSize from getCacheSize.
		return value.getByteCount();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}

	public static int getCacheSize(Context context) {
		final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// The long cast keeps the product from overflowing int. For example, 1080 x 1920 x 4 =
		// 8,294,400 bytes per screen, so three screens come to 24,883,200.
		final long screenBytes = (long) displayMetrics.widthPixels * displayMetrics.heightPixels * BYTES_PER_PIXEL;
		final long size = screenBytes * SCREENS;
		// LruCache takes an int, so the size is capped at Integer.MAX_VALUE. It never goes below 1
		// MiB, even when the display reports 0 x 0.
		return (int) Math.min(Integer.MAX_VALUE, Math.max(MIN_CACHE_SIZE, size));
	}
}
