/*
 * Renews the access token by logging in again with the username and password kept in shared
 * preferences, then hands the outcome to the observers waiting for it. Callers register a
 * TokenObserver through Subject and call generateAccessToken; when the login answers, a new token
 * is written to both RestClient.currentToken and the "accessToken" preference. Each registered
 * observer then gets onTokenChange with 1 on success and 0 otherwise. All callers share one lazily
 * made instance and its observer list, which is emptied on every notification, so each
 * registration hears about at most one renewal.
 */
package com.syrevan.BliveFitness.library.tokenObserver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.BliveFitness.library.Constants;
import com.syrevan.BliveFitness.library.LayoutUtilities;
import com.syrevan.BliveFitness.library.LoginUtilities;
import com.syrevan.BliveFitness.library.RestClient;

import org.json.JSONObject;

import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;

/**
 * Renews the access token by logging in again with the stored credentials, then tells every
 * registered observer 1 (new token stored) or 0 (renewal failed) and forgets them.
 */
public class AccessTokenUtilities implements Subject {

	/**
	 * Created on the first getInstance call and then reused, so every caller registers into the
	 * same observer list.
	 */
	private static AccessTokenUtilities instance;

	/**
	 * Observers waiting for the next renewal's outcome; the contains() check in registerObserver
	 * keeps each at most once.
	 */
	private ArrayList<TokenObserver> observers = new ArrayList<TokenObserver>();

	public static AccessTokenUtilities getInstance() {
		if (instance == null) {
			instance = new AccessTokenUtilities();
		}
		return instance;
	}

	@Override
	public void registerObserver(TokenObserver observer) {
		// Duplicates are detected with equals, so an observer registered twice before a renewal is
		// still notified only once.
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	private void notifyObservers(Integer res) {
		// The list is copied and cleared before calling out, so an observer that registers again
		// inside onTokenChange waits for the next renewal and is not reached by this loop or by
		// the iteration over the list being changed.
		ArrayList<TokenObserver> aux = new ArrayList<TokenObserver>(observers);
		observers.clear();
		for (TokenObserver observer : aux) {
			observer.onTokenChange(res);
		}
	}

	/**
	 * The progress dialog stays up for the whole login round trip, and both callbacks dismiss it
	 * before notifying. Credentials that were never stored are sent as empty strings.
	 */
	public void generateAccessToken(final Activity activity, Context context, final ProgressDialog progressDialog) {
		final SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		LayoutUtilities.showDialog(activity, progressDialog);
		LoginUtilities.login(context, prefs.getString("username", ""), prefs.getString("password", ""), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				LayoutUtilities.dismissDialog(activity, progressDialog);
				try {
					JSONObject jsonResponse = new JSONObject(new String(response, "UTF-8"));
					// Only a successLoginUserEmployee of 1 counts as success. Any other value, a
					// missing key or a body that does not parse falls through to
					// notifyObservers(0).
					if (jsonResponse.getInt("successLoginUserEmployee") == 1) {
						RestClient.currentToken = jsonResponse.getString("accessToken");
						// commit() writes synchronously, so the stored token is in place before
						// any observer reacts to the notification.
						prefs.edit().putString("accessToken", RestClient.currentToken).commit();
						notifyObservers(1);
						// The return skips the failure notification below, so observers get
						// exactly one call for a successful renewal.
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				notifyObservers(0);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
				LayoutUtilities.dismissDialog(activity, progressDialog);
				// A transport or HTTP error is reported the same way as a rejected login, with 0.
				notifyObservers(0);
			}
		});
	}
}
