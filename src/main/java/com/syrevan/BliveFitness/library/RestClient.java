package com.syrevan.BliveFitness.library;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * Talks to the gym's API. Every request carries the current access token. The system property
 * "blive.baseUrl", when set, points the requests at another server (the stand-in on this machine).
 * Each request has a client of its own: one shared client lets requests sent together break each other.
 */
public class RestClient {

	public static String currentToken;

	/**
	 * When the property is set, it wins over the given base, for GET and POST alike.
	 */
	private static String baseUrl(String baseUrl) {
		return System.getProperty("blive.baseUrl", baseUrl);
	}

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		AsyncHttpClient client = new AsyncHttpClient();
		// A null token is sent as "Bearer null".
		client.addHeader("Authorization", "Bearer " + currentToken);
		// GET always starts from Constants.BASE_URL, whereas postJson takes its base from the
		// caller.
		client.get(baseUrl(Constants.BASE_URL) + url, params, responseHandler);
	}

	public static void postJson(Context context, String baseUrl, String url, StringEntity entity, AsyncHttpResponseHandler responseHandler) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Authorization", "Bearer " + currentToken);
		client.post(context, baseUrl(baseUrl) + url, entity, Constants.CONTENT_TYPE_JSON, responseHandler);
	}
}
