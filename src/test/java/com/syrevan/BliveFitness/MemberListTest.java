package com.syrevan.BliveFitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The member list loads, shows managers, searches and pages; the list renews an expired token. */
@RunWith(RobolectricTestRunner.class)
public class MemberListTest {

	static VirtualGymListUsersActivity lu(MainActivity main) {
		// The list screen is a fragment in the main activity's content frame.
		return (VirtualGymListUsersActivity) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static ListView list(MainActivity main) {
		return (ListView) main.findViewById(R.id.listUsersListView);
	}

	static String name(MainActivity main, int position) {
		return ((VirtualGymListUsersActivity.ListViewItem) list(main).getAdapter().getItem(position)).name;
	}

	static TextView managers(MainActivity main, int position) {
		return (TextView) list(main).getAdapter().getView(position, null, list(main)).findViewById(R.id.itemTextViewManagers);
	}

	/** Waits until the list's request has been answered. */
	static void loaded(final MainActivity main) {
		// isLoadingMoreItems clears when the answer arrives.
		TestSupport.waitFor(() -> !lu(main).isLoadingMoreItems);
	}

	@Test
	public void firstPageThenNameAndNumberSearches() {
		MainActivity main = TestSupport.login("ana");
		assertEquals(20, list(main).getAdapter().getCount());
		assertEquals("João Simões", name(main, 0));
		assertEquals("Sócios", main.getSupportActionBar().getTitle());
		// each row shows its member's managers, one "area: nickname" line; nothing without one
		assertEquals("Treino: Ana Costa", managers(main, 0).getText().toString());
		assertEquals("Luís Guimarães", name(main, 10));
		assertEquals(View.GONE, managers(main, 10).getVisibility());

		// typed words, in any order, without accents; the search starts once typing pauses for a second
		EditText search = (EditText) main.findViewById(R.id.inputSearch);
		search.setText("simoes joao");
		// 1100 ms passes the one-second pause, so the search starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		loaded(main);
		assertEquals(1, list(main).getAdapter().getCount());
		assertEquals("João Simões", name(main, 0));

		search.setText("Araújo ANA");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		loaded(main);
		assertEquals(1, list(main).getAdapter().getCount());
		assertEquals("Ana Sílvia Araújo", name(main, 0));

		// a number searches the member number, at once on the search key (down and up), once
		search.setText("1007");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// true: the key-up is consumed by the search field.
		assertTrue(search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
		loaded(main);
		TestSupport.idle();
		assertEquals(1, list(main).getAdapter().getCount());
		assertEquals("Beatriz Louçã", name(main, 0));

		// the clear button empties the search and lists everyone again
		main.findViewById(R.id.buttonRefresh).performClick();
		loaded(main);
		assertEquals("", search.getText().toString());
		assertEquals(20, list(main).getAdapter().getCount());
	}

	@Test
	public void scrollingToTheLastRowLoadsTheNextPage() {
		final MainActivity main = TestSupport.login("ana");
		// Pages of 8 over 20 members load as 8, 16, then 20.
		lu(main).pageSize = 8;
		lu(main).filter();
		loaded(main);
		final ListView list = list(main);
		assertEquals(8, list.getAdapter().getCount());
		// The last row is not yet visible, so no further page has loaded.
		assertTrue(list.getLastVisiblePosition() < 7);

		for (final int expected : new int[] {16, 20}) {
			// Selecting the last row scrolls it into view, which asks for the next page.
			list.setSelection(list.getAdapter().getCount() - 1);
			TestSupport.waitFor(() -> list.getAdapter().getCount() == expected && !lu(main).isLoadingMoreItems);
		}
		assertEquals("Matilde Saraiva", name(main, 17));
	}

	@Test
	public void expiredTokenIsRenewedAndFailedRenewalLogsOut() {
		MainActivity first = TestSupport.login("ana");
		SharedPreferences prefs = first.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		String oldToken = prefs.getString("accessToken", "");

		// the list opened again with an expired token: renewed with the stored password, then loaded
		TestSupport.server().expireTokens();
		final MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitFor(() -> list(again).getAdapter() != null && list(again).getAdapter().getCount() == 20);
		assertNotEquals(oldToken, prefs.getString("accessToken", ""));

		// renewal fails (password no longer stored): back to the login screen
		TestSupport.server().expireTokens();
		// Without the stored password the renewal login is refused and observers get 0.
		prefs.edit().remove("password").commit();
		final MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.waitFor(third::isFinishing);
		assertEquals(VirtualGymMainLoginActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
	}
}
