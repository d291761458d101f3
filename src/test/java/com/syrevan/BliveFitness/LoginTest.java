/*
 * Checks the login screen. Good credentials lead to the member list and store the session in the
 * "com.ovg_manager" preferences; an empty field or a wrong password keeps the user on the login
 * screen, shown by no new activity having started.
 */
package com.syrevan.BliveFitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void goodCredentialsReachTheMemberListAndStoreTheSession() {
		MainActivity main = TestSupport.login("ana");
		ListView list = (ListView) main.findViewById(R.id.listUsersListView);
		assertTrue(list.getAdapter().getCount() > 0);
		// Login stores the employee number, the current gym, that gym's id under a key equal to
		// the gym's name, the semicolon-joined gym list and the module ids as a JSON array.
		SharedPreferences prefs = main.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		assertEquals("101", prefs.getString("numFuncionario", ""));
		assertEquals("Blive Lisboa", prefs.getString("ginasioActual", ""));
		assertEquals("7", prefs.getString("Blive Lisboa", ""));
		assertEquals("Blive Lisboa;Blive Porto", prefs.getString("listOfGyms", ""));
		assertEquals("[\"2\",\"5\"]", prefs.getString("arrayModulos", ""));
	}

	@Test
	public void emptyFieldAndWrongPasswordAreRefusedWithAMessage() {
		// This test builds the login activity itself instead of calling TestSupport.login, so it
		// resets the server state first.
		TestSupport.server().reset();
		VirtualGymMainLoginActivity login = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
		EditText user = (EditText) login.findViewById(R.id.editTextUser);
		EditText password = (EditText) login.findViewById(R.id.editTextPassword);

		// An empty user field is checked first and gets an error.
		login.findViewById(R.id.buttonLogin).performClick();
		assertNotNull(user.getError());

		user.setText("ana");
		login.findViewById(R.id.buttonLogin).performClick();
		// With the user filled in, the empty password gets an error and no screen is started.
		assertNotNull(password.getError());
		assertNull(shadowOf(login).peekNextStartedActivity());

		password.setText("errada");
		login.findViewById(R.id.buttonLogin).performClick();
		// The rejection arrives asynchronously, as an alert whose message is read from its message
		// view.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Utilizador ou palavra-passe inválidos.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertNull(shadowOf(login).peekNextStartedActivity());
	}
}
