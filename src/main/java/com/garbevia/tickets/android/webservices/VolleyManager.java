/*
 * Builds Gson-parsed requests whose URL is the server URL from the string resource plus the given
 * postfix, and queues them through VolleyHelper. VolleyHelper.init must already have run, because
 * its context supplies that resource. The shorter overload passes an empty string as the body, and
 * the request is returned after it is queued.
 */
package com.garbevia.tickets.android.webservices;

import com.android.volley.Response;
import com.garbevia.tickets.android.R;
import com.google.gson.Gson;

public class VolleyManager {
	
	public static <T> GsonRequest<T> executeNewGsonRequest(int verb, String postfix, Class<T> clazz,
	        Response.Listener<T> listener, Response.ErrorListener errorListener) {
		return executeNewGsonRequest(verb, postfix, clazz, "", listener, errorListener);
	}
	
	public static <T> GsonRequest<T> executeNewGsonRequest(int verb, String postfix, Class<T> clazz,
	        Object json, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		String serverUrl = VolleyHelper.getContext().getString(R.string.server_url);
		GsonRequest<T> request = new GsonRequest<T>(verb, serverUrl + postfix, clazz, json,
		        listener, errorListener, new Gson());
		VolleyHelper.addRequest(request);
		return request;
	}
}
