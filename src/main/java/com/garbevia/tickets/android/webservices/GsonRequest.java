package com.garbevia.tickets.android.webservices;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;

/**
 * Volley request whose body is JSON and whose reply is parsed by Gson into clazz. A String payload
 * is sent as is (the empty string means no body); any other payload is serialized with Gson.
 */
public class GsonRequest<T> extends Request<T> {

	private static final String PROTOCOL_CHARSET = "utf-8";

	private static final String PROTOCOL_CONTENT_TYPE =
			String.format("application/json; charset=%s", PROTOCOL_CHARSET);

	/**
	 * Guards listener, which cancel() may clear on another thread while Volley delivers the
	 * response.
	 */
	private final Object mLock = new Object();

	private final Class<T> clazz;
	private final Object json;
	private final Gson gson;

	// Cleared on cancel, so a cancelled request no longer holds its listener.
	private Response.Listener<T> listener;

	public GsonRequest(int method, String url, Class<T> clazz, Object json,
			Response.Listener<T> listener, Response.ErrorListener errorListener, Gson gson) {
		super(method, url, errorListener);
		this.clazz = clazz;
		this.json = json;
		this.listener = listener;
		this.gson = gson;
	}

	@Override
	public void cancel() {
		super.cancel();
		// Clearing under the lock makes the null visible to deliverResponse; a delivery that
		// already copied the listener still runs once.
		synchronized (mLock) {
			listener = null;
		}
	}

	@Override
	public String getBodyContentType() {
		return PROTOCOL_CONTENT_TYPE;
	}

	@Override
	public byte[] getBody() {
		String body;
		// A null payload sends no body, the same as an empty string.
		if (json == null) {
			body = null;
		} else if (json instanceof String) {
			body = (String) json;
		} else {
			body = gson.toJson(json);
		}

		// No payload means no body, so the stack sends nothing.
		if (body == null || body.isEmpty()) {
			return null;
		}

		try {
			// UTF-8 is a charset every Java runtime must support, so the catch below is not
			// expected to run.
			return body.getBytes(PROTOCOL_CHARSET);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// Uses the charset from the Content-Type header, or utf-8 when the header names none.
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
			return Response.success(gson.fromJson(jsonString, clazz),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JsonParseException e) {
			// Covers JsonSyntaxException (malformed JSON) and JsonIOException.
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		Response.Listener<T> l;
		// Copy under the lock and call outside it, so the listener's callback never runs while
		// holding mLock.
		synchronized (mLock) {
			l = listener;
		}
		if (l != null) {
			l.onResponse(response);
		}
	}
}
