package com.syrevan.BliveFitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import gymapi.StubServer;

/** Starts the stand-in server and drives the app from its login screen, as a person would. */
public class TestSupport {

	public static StubServer server() {
		return StubServer.start();
	}

	/**
	 * Ten rounds of running the main looper with 20 ms pauses, about 200 ms in all. This lets
	 * replies that arrive after a waited-for condition still land.
	 */
	public static void idle() {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
	}

	/** Lets the main looper run (network replies land there) until cond holds; fails after 15 s. */
	public static void waitFor(BooleanSupplier cond) {
		// The deadline is wall-clock time, because the pauses are real sleeps and replies come in
		// real time.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			sleep(20);
		}
		fail("condition not met in 15 s");
	}

	/** Fresh seed data, then the login screen with user/"treino123"; returns the member list's host once loaded. */
	public static MainActivity login(String user) {
		// Resets the server so every login starts from the same seed data, whatever earlier tests
		// changed.
		server().reset();
		// Robolectric creates the manifest's providers only on demand; Picasso needs its own at start.
		Robolectric.setupContentProvider(PicassoProvider.class);
		final VirtualGymMainLoginActivity login = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.editTextUser)).setText(user);
		((EditText) login.findViewById(R.id.editTextPassword)).setText("treino123");
		login.findViewById(R.id.buttonLogin).performClick();
		// The login reply is asynchronous. Wait until the login screen has started its next
		// activity.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		final MainActivity main = startNext(login, MainActivity.class);
		// The member list fills after its own request. Wait until it shows at least one row.
		waitFor(() -> {
			ListView list = (ListView) main.findViewById(R.id.listUsersListView);
			return list.getAdapter() != null && list.getAdapter().getCount() > 0;
		});
		idle();
		return main;
	}

	/** Builds and resumes the activity that `from` started last. */
	public static <T extends Activity> T startNext(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails unless the next started activity is of class cls.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Rethrows the interruption unchecked, so callers need not declare it.
			throw new RuntimeException(e);
		}
	}
}
