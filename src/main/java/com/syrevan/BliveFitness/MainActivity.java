/*
 * Hosts the screen shown after login and the employee's menu actions. onCreate locks the
 * orientation by screen size, sets the layout and puts the member-list fragment into
 * content_frame, but only on a first creation. The options menu leads to showGroupClasses. It
 * reads the session from the shared preferences, asks the server for the employee's group classes,
 * lists them in a dialog and opens the group-class editor for the one picked. logout clears the
 * cached plans and the stored credentials, then restarts at the login screen in a fresh task. The
 * preference keys read here are the ones the login screen writes on success.
 */
package com.syrevan.BliveFitness;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.BliveFitness.library.Constants;
import com.syrevan.BliveFitness.library.ListaPlanoTreino;
import com.syrevan.BliveFitness.library.RestClient;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the member list. The list loads only on a phone in portrait or a tablet in landscape,
 * so the orientation is locked to those.
 */
public class MainActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The size bits of screenLayout are compared against LARGE, so large and xlarge screens
		// get landscape and small and normal screens get portrait.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_main);
		// On recreation the fragment manager restores the fragment that was already there;
		// replacing it again would throw away that restored instance.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, new VirtualGymListUsersActivity())
					.commit();
		}
	}

	public void setActionBarTitle(String title) {
		getSupportActionBar().setTitle(title);
	}

	/** Back to the login screen with the session (token and password) cleared. */
	public void logout() {
		// Drops the cached training plans so that the next login does not start with the previous
		// ones.
		ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
		// Only the token and the password are removed; the username stays, so the login screen can
		// prefill it. commit() writes synchronously before the login screen starts.
		getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.remove("accessToken").remove("password").commit();
		Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
		// CLEAR_TASK together with NEW_TASK empties the current task, so Back on the login screen
		// cannot return to the member list.
		loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(loginScreen);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.groupClassesItem) {
			showGroupClasses();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Lists the employee's group classes; the chosen one opens the group-class editor. */
	public void showGroupClasses() {
		SharedPreferences prefs = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		// Falls back to the literal "accessToken" when no token is stored.
		RestClient.currentToken = prefs.getString("accessToken", "accessToken");

		RequestParams params = new RequestParams();
		params.put("numFuncionario", prefs.getString("numFuncionario", ""));
		// Two lookups: ginasioActual holds the current gym's name, and login stored each gym name
		// as a key whose value is its idGinasio. For example, ginasioActual "A" leads to
		// prefs["A"] = "12", which gives fk_idGinasio "12".
		params.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));

		RestClient.get(Constants.URL_GET_ALL_GROUP_CLASSES_FUNC, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				try {
					JSONObject jsonResponse = new JSONObject(new String(response, "UTF-8"));
					final JSONArray classes = jsonResponse.getJSONArray("getAllGroupClassesMapByEmployee");
					// Each class as "name - weekday, time" of its next date.
					String[] labels = new String[classes.length()];
					for (int i = 0; i < classes.length(); i++) {
						JSONObject c = classes.getJSONObject(i);
						// The date is parsed as yyyy-MM-dd and printed as a full weekday name in
						// pt-PT. A date that does not match throws ParseException, which is caught
						// below and turns the whole list into the no-communication dialog.
						labels[i] = c.getString("nome") + " - " + new SimpleDateFormat("EEEE", new Locale("pt", "PT"))
								.format(new SimpleDateFormat("yyyy-MM-dd").parse(c.getString("data"))) + ", " + c.getString("hora");
					}
					// classes is final so the click listener can read the row the user picked. The
					// index which matches labels because both were built in the same order.
					new android.app.AlertDialog.Builder(MainActivity.this).setTitle(R.string.group_classes_label)
							.setItems(labels, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										Intent intent = new Intent(MainActivity.this, VirtualGymEditGroupClassConfiguration.class);
										intent.putExtra("idFuncionariosAtividadesGrupo", classes.getJSONObject(which).getString("idFuncionariosAtividadesGrupo"));
										intent.putExtra("data_atividade", classes.getJSONObject(which).getString("data"));
										startActivity(intent);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}).show();
				} catch (Exception e) {
					// Any exception, whether from JSON, decoding or a date, is routed to this
					// handler's own onFailure and shown as the same communication error.
					onFailure(statusCode, headers, response, e);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
				new android.app.AlertDialog.Builder(MainActivity.this).setTitle(R.string.no_comunication)
						.setMessage(R.string.no_comunication_message).setPositiveButton("Ok", null).show();
			}
		});
	}
}
