/*
 * Static wrappers over one AsyncHttpClient, so every request shares its settings. Results come
 * back through the response handler, not the return value; get returns a RequestHandle that can
 * cancel the request, while post returns nothing.
 */
package com.prinero.treadmill.network;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

/**
 * Every request goes through this one shared client.
 */
public class HttpUtil {

	private static AsyncHttpClient client = new AsyncHttpClient();

	public static RequestHandle get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		return client.get(url, params, responseHandler);
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.post(url, params, responseHandler);
	}
}
