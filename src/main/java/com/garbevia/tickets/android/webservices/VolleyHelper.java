/*
 * Holds the process-wide Volley state. init builds two queues: one for ordinary requests, and one
 * that feeds an ImageLoader backed by an LruBitmapCache. It also builds a single retry policy.
 * addRequest puts that policy on each request before queuing it, and both cancelAll methods reach
 * only the ordinary queue. init must run before every other method, since each field starts null.
 */
package com.garbevia.tickets.android.webservices;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleyHelper {

	public static int TIMEOUT_MS = 30000;
	public static int MAX_RETRIES = 3;

	private static RetryPolicy mPolicy;
	private static RequestQueue mRequestQueue;
	private static RequestQueue mImageQueue;
	private static ImageLoader mImageLoader;
	private static Context mContext;

	private VolleyHelper() {
		// no instances
	}

	public static void init(Context context) {
		mContext = context;
		mRequestQueue = Volley.newRequestQueue(context);
		mImageQueue = Volley.newRequestQueue(context);
		// A backoff multiplier of 1.0 keeps every retry's timeout at TIMEOUT_MS instead of growing
		// it. TIMEOUT_MS and MAX_RETRIES are read only here, so changing them after init has no
		// effect.
		mPolicy = new DefaultRetryPolicy(TIMEOUT_MS, MAX_RETRIES, 1.0f);
		mImageLoader = new ImageLoader(mImageQueue, new LruBitmapCache(mContext));
	}

	public static ImageLoader getImageLoader() {
		return mImageLoader;
	}

	public static void addRequest(Request<?> request) {
		request.setRetryPolicy(mPolicy);
		mRequestQueue.add(request);
	}
	
	public static void cancelAll() {
		mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {

			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
	}
	
	public static void cancelAll(Object tag) {
		mRequestQueue.cancelAll(tag);
	}
	
	public static Context getContext() {
		return mContext;
	}
}
