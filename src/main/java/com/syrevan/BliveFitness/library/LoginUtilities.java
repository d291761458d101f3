package com.syrevan.BliveFitness.library;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.entity.StringEntity;

public class LoginUtilities {

	/** Set from the login answer: the member menu offers one entry per inquiry type. */
	public static boolean newInquiry = false;

	/** Sends the employee's credentials to Constants.LOGIN_URL; the login screen and token renewal share it. */
	public static void login(Context context, String username, String password, AsyncHttpResponseHandler responseHandler) {
		JSONObject jsonParams = new JSONObject();
		try {
			jsonParams.put("username", username);
			jsonParams.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// It goes through RestClient, so it carries the current token header, and the
		// "blive.baseUrl" property can redirect it.
		RestClient.postJson(context, Constants.BASE_URL, Constants.LOGIN_URL, new StringEntity(jsonParams.toString(), "UTF-8"), responseHandler);
	}
}
