/*
 * Validates the two fields, sends the credentials through LoginUtilities and waits behind a
 * progress dialog that both callbacks dismiss first. On a success flag of 1, it writes the gym,
 * module, token, employee and credential values in a single commit, sets the shared RestClient
 * token and the newInquiry flag, then opens MainActivity and finishes. Any other flag shows the
 * title and message the server sent. A failed request, or any exception while reading the reply,
 * shows the no-communication dialog and saves nothing.
 */
package com.syrevan.BliveFitness;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.BliveFitness.library.Constants;
import com.syrevan.BliveFitness.library.LayoutUtilities;
import com.syrevan.BliveFitness.library.LoginUtilities;
import com.syrevan.BliveFitness.library.RestClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;

/**
 * The launcher: logs the employee in and stores what the other screens read from the
 * com.ovg_manager preferences, then opens the member list.
 */
public class VirtualGymMainLoginActivity extends AppCompatActivity {

	private EditText editTextUser;
	private EditText editTextPassword;
	private ProgressDialog progressDialog;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		prefs = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);

		editTextUser = findViewById(R.id.editTextUser);
		editTextPassword = findViewById(R.id.editTextPassword);
		// Prefills the username saved by an earlier login; logout leaves that key in place.
		editTextUser.setText(prefs.getString("username", ""));
		Button buttonLogin = findViewById(R.id.buttonLogin);
		buttonLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		// The username is trimmed but the password is not, so spaces in a password are sent as
		// typed.
		final String username = editTextUser.getText().toString().trim();
		final String password = editTextPassword.getText().toString();
		if (username.equals("")) {
			editTextUser.setError(getString(R.string.login_empty_field));
			return;
		}
		if (password.equals("")) {
			editTextPassword.setError(getString(R.string.login_empty_field));
			return;
		}
		// Kept in a field so that either callback can dismiss it.
		progressDialog = LayoutUtilities.createAndShowDialog(this, "", getString(R.string.login_wait));
		LoginUtilities.login(this, username, password, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				LayoutUtilities.dismissDialog(VirtualGymMainLoginActivity.this, progressDialog);
				try {
					JSONObject jsonResponse = new JSONObject(new String(response, "UTF-8"));
					// Any value other than 1 counts as a refusal, and the server supplies the
					// dialog's title and message.
					if (jsonResponse.getInt("successLoginUserEmployee") != 1) {
						showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
						return;
					}
					SharedPreferences.Editor editor = prefs.edit();
					JSONArray gyms = jsonResponse.getJSONArray("gyms");
					StringBuilder listOfGyms = new StringBuilder();
					// Each gym name becomes its own preference key holding that gym's idGinasio,
					// which is the first half of the two-step lookup the other screens do.
					// listOfGyms joins the names with ";", for example "A;B". Two gyms with the
					// same name share one key, and the later id is kept.
					for (int i = 0; i < gyms.length(); i++) {
						String nome = gyms.getJSONObject(i).getString("nome");
						editor.putString(nome, gyms.getJSONObject(i).getString("idGinasio"));
						listOfGyms.append(i == 0 ? "" : ";").append(nome);
					}
					JSONArray modulos = jsonResponse.getJSONArray("modulos");
					ArrayList<String> arrayModulos = new ArrayList<String>();
					for (int i = 0; i < modulos.length(); i++) {
						arrayModulos.add(modulos.getString(i));
					}
					// Set before the commit, so requests made right after login use it without
					// reading the preferences.
					RestClient.currentToken = jsonResponse.getString("accessToken");
					editor.putString("accessToken", RestClient.currentToken)
							.putString("numFuncionario", jsonResponse.getString("numFuncionario"))
							.putString("nickname", jsonResponse.getString("nickname"))
							.putString("cod_cargo", jsonResponse.getString("cod_cargo"))
							.putString("ginasioActual", gyms.getJSONObject(0).getString("nome"))
							.putString("listOfGyms", listOfGyms.toString())
							.putString("arrayModulos", new Gson().toJson(arrayModulos.toArray(new String[0])))
							.putString("username", username)
							.putString("password", password)
							.commit();
					// Kept in a static field on LoginUtilities rather than in the preferences.
					LoginUtilities.newInquiry = jsonResponse.getInt("newInquiry") == 1;

					startActivity(new Intent(getApplicationContext(), MainActivity.class));
					// Finishing removes the login screen from the back stack.
					finish();
				} catch (Exception e) {
					e.printStackTrace();
					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
				LayoutUtilities.dismissDialog(VirtualGymMainLoginActivity.this, progressDialog);
				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
			}
		});
	}

	private void showAlertDialogMessage(String title, String message) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("Ok", null)
				.setIcon(R.drawable.ic_dialog_alert)
				.show();
	}
}
