/*
 * Tests the member list's saved filters, its filter dialog, refresh and the actions menu a row tap
 * opens. Static helpers tap a row, read a dialog's items and open the screen an entry starts;
 * open() finds the entry by its text, so the tests do not depend on menu positions. What the
 * actions menu offers depends on the employee logged in: one sees task and anamnesis entries,
 * another sees inquiry entries, and one without module 2 gets no menu. Some steps change server
 * state, such as the task types or token expiry, and restore it afterwards.
 */
package com.syrevan.BliveFitness;

import static com.syrevan.BliveFitness.MemberListTest.list;
import static com.syrevan.BliveFitness.MemberListTest.loaded;
import static com.syrevan.BliveFitness.MemberListTest.name;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Saved filters, the dynamic filter dialog, refresh, and the member actions menu. */
@RunWith(RobolectricTestRunner.class)
public class MemberActionsTest {

	/** The dialog shown last, once laid out (as a person sees it before tapping). */
	static AlertDialog latest() {
		// Idling first lets pending show and layout work finish before the dialog is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static List<String> items(AlertDialog dialog) {
		List<String> res = new ArrayList<String>();
		// Items are read through the list adapter with toString, as the list shows them.
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
			res.add(dialog.getListView().getAdapter().getItem(i).toString());
		}
		return res;
	}

	/** Taps a member's row and returns the dialog then shown. */
	static AlertDialog tap(MainActivity main, int position) {
		ListView list = list(main);
		// Builds the row view from the adapter and clicks it, so rows that are not on screen can
		// still be tapped.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the member, chooses the entry, and opens the screen it starts. */
	static <T extends Activity> T open(MainActivity main, int position, String entry, Class<T> cls) {
		AlertDialog menu = tap(main, position);
		shadowOf(menu).clickOnItem(items(menu).indexOf(entry));
		return TestSupport.startNext(main, cls);
	}

	static String text(Activity screen) {
		return ((TextView) screen.findViewById(R.id.luScreenText)).getText().toString();
	}

	static int age(String born) {
		// Whole years between the birth date and today, so the expected age stays right on any day
		// the test runs.
		return Period.between(LocalDate.parse(born), LocalDate.now()).getYears();
	}

	@Test
	public void savedFiltersQuickButtonsAndSubmenu() {
		MainActivity main = TestSupport.login("ana");
		Button own = (Button) main.findViewById(R.id.botaoProf);
		Button club = (Button) main.findViewById(R.id.botaoClube);
		assertEquals("Meus sócios", own.getText().toString());

		own.performClick();
		loaded(main);
		// After loading, the quick button shows its label in capitals together with the member
		// count.
		assertEquals("MEUS SÓCIOS (7)", own.getText().toString());
		assertEquals("Meus sócios", main.getSupportActionBar().getTitle());
		assertEquals(7, list(main).getAdapter().getCount());

		club.performClick();
		loaded(main);
		assertEquals("SÓCIOS DO CLUBE (20)", club.getText().toString());

		// the submenu lists the saved filters; an entry (its id is the saved filter's) gives title, members, and the filters it applied
		Menu menu = ((Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
		// Looks for the item that has a submenu; if several do, the last one wins.
		MenuItem savedItem = menu.getItem(0);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).hasSubMenu()) savedItem = menu.getItem(i);
		}
		assertEquals("Filtros guardados", savedItem.getTitle().toString());
		SubMenu saved = savedItem.getSubMenu();
		assertEquals(Arrays.asList("Meus sócios", "Sócios do clube", "Sócias com 40 anos ou mais"),
				Arrays.asList(saved.getItem(0).getTitle().toString(), saved.getItem(1).getTitle().toString(), saved.getItem(2).getTitle().toString()));
		// The saved filter's entry sets the title, reloads the list and applies its filters to the
		// dialog.
		shadowOf(main).clickMenuItem(saved.getItem(2).getItemId());
		loaded(main);
		assertEquals("Sócias com 40 anos ou mais", main.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList("Inês Gonçalves", "Mariana Brandão", "Margarida Pinto", "Joana Simões Cardoso"),
				Arrays.asList(name(main, 0), name(main, 1), name(main, 2), name(main, 3)));
		shadowOf(main).clickMenuItem(R.id.calendartype_filter);
		// Labels show the active filters: the number of ticked values in parentheses, or a single
		// value after a colon.
		assertEquals(Arrays.asList("Responsável de treino", "Sexo (1)", "Idade mínima: 40", "Ordenação"),
				items(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void filterDialogReloadsWithTheChosenFiltersAndRefreshReloads() {
		MainActivity main = TestSupport.login("ana");
		// A reload installs a new adapter, so keeping this one lets assertSame prove that no
		// reload happened.
		ListAdapter first = list(main).getAdapter();
		// Cancel drops what was changed since the dialog opened, and does not reload
		shadowOf(main).clickMenuItem(R.id.calendartype_filter);
		shadowOf(latest()).clickOnItem(1);
		AlertDialog sexes = latest();
		// Confirming a subdialog returns to the filter-type dialog, which updates its labels
		// before the filters are applied.
		shadowOf(sexes).clickOnItem(0); // untick Masculino
		sexes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog types = latest();
		assertEquals("Sexo (1)", items(types).get(1));
		// The negative button drops every change made since the dialog opened.
		types.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.idle();
		assertSame(first, list(main).getAdapter());

		shadowOf(main).clickMenuItem(R.id.calendartype_filter);
		types = latest();
		// The labels have lost the count, which shows the cancelled change was dropped.
		assertEquals(Arrays.asList("Responsável de treino", "Sexo", "Idade mínima", "Ordenação"), items(types));
		shadowOf(types).clickOnItem(0);
		AlertDialog managers = latest();
		assertEquals(Arrays.asList("Ana Costa - 101", "Rui Lopes - 102"), items(managers));
		shadowOf(managers).clickOnItem(0); // untick Ana Costa
		managers.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The first tap opens the sort choices (type 3) and the second chooses the fourth sort, Z
		// to A by name.
		shadowOf(latest()).clickOnItem(3);
		shadowOf(latest()).clickOnItem(3); // Nome (Z-A)
		types = latest();
		assertEquals(Arrays.asList("Responsável de treino (1)", "Sexo", "Idade mínima", "Ordenação: Nome (Z-A)"), items(types));
		// The positive button reloads with both filters: 11 members, in reverse name order.
		types.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		loaded(main);
		ListView list = list(main);
		assertEquals(11, list.getAdapter().getCount());
		assertEquals("Tiago Conceição", name(main, 0));
		assertEquals("Ana Sílvia Araújo", name(main, 10));

		ListAdapter before = list.getAdapter();
		// Refresh reloads with the same filters: a new adapter but the same count.
		shadowOf(main).clickMenuItem(R.id.refreshItem);
		loaded(main);
		assertNotSame(before, list.getAdapter());
		assertEquals(11, list.getAdapter().getCount());

		// refresh while the stand-in holds back the filters, before any page: the first page
		final MainActivity early;
		// Holding the server object's lock makes the activity's refresh happen before any page is
		// answered; the first page of 20 is expected afterwards.
		synchronized (TestSupport.server()) {
			early = Robolectric.buildActivity(MainActivity.class).setup().get();
			shadowOf(early).clickMenuItem(R.id.refreshItem);
		}
		// Done once 20 rows are shown and no load is in progress.
		TestSupport.waitFor(() -> list(early).getAdapter() != null && list(early).getAdapter().getCount() == 20 && !MemberListTest.lu(early).isLoadingMoreItems);
	}

	@Test
	public void actionsMenuWithRetentionModule() {
		MainActivity main = TestSupport.login("ana");
		// The menu title reads "Sócio", the member number, a dash and the member's name.
		AlertDialog menu = tap(main, 0);
		assertEquals("Sócio 1001 - João Simões", shadowOf(menu).getTitle().toString());
		assertEquals(Arrays.asList("Nova tarefa", "Plano de treino", "Histórico de planos de treino", "Avaliação física",
				"Ficha de anamnese", "Cancelar"), items(menu));
		menu.dismiss();

		Activity history = open(main, 0, "Histórico de planos de treino", VirtualGymTrainingPlanHistoryActivity.class);
		Intent i = history.getIntent();
		// The history screen gets the member number, scheme number and plan id as string extras.
		assertEquals(Arrays.asList("1001", "3", "21"), Arrays.asList(i.getStringExtra("numSocio"), i.getStringExtra("numEsquema"), i.getStringExtra("id_planoTreino")));
		assertEquals("Histórico de planos de treino", history.getTitle().toString());
		assertEquals("Sócio 1001", text(history));

		Activity evaluation = open(main, 0, "Avaliação física", VirtualGymPhysicalEvaluationActivity.class);
		assertEquals("M", evaluation.getIntent().getStringExtra("sex"));
		assertEquals("Avaliação física", evaluation.getTitle().toString());

		Activity anamnesis = open(main, 0, "Ficha de anamnese", VirtualGymFichaAnamneseActivity.class);
		// The expected age is computed by age(), so the check holds whatever today's date is.
		assertEquals("" + age("1985-04-12"), anamnesis.getIntent().getStringExtra("age"));
		assertEquals("Ficha de anamnese", anamnesis.getTitle().toString());
		assertEquals("Sócio 1001", text(anamnesis));

		// a protected member offers cancel only
		assertEquals("Protegido", name(main, 9));
		// A protected member's menu offers only the cancel entry.
		assertEquals(Arrays.asList("Cancelar"), items(tap(main, 9)));

		// an employee with no task types: the fetch ends, its wait closes, and no editor opens
		String[] types = TestSupport.server().taskTypes;
		// With no task types, the new-task entry must not open an editor; the original types are
		// put back below.
		TestSupport.server().taskTypes = new String[0];
		shadowOf(tap(main, 0)).clickOnItem(0);
		final Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog);
		// The fetch closes its ProgressDialog when it ends, even though no editor opens.
		TestSupport.waitFor(() -> !wait.isShowing());
		assertNull(shadowOf(main).peekNextStartedActivity());
		TestSupport.server().taskTypes = types;

		// new task: the task types are fetched (renewing the expired token first), then the editor opens for the member
		TestSupport.server().expireTokens();
		AlertDialog again = tap(main, 0);
		shadowOf(again).clickOnItem(0);
		TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Activity editor = TestSupport.startNext(main, VirtualGymTaskEditorActivity.class);
		// The editor opens for a new task, with the member number passed as an int extra.
		assertEquals(false, editor.getIntent().getBooleanExtra("edit", true));
		assertEquals(1001, editor.getIntent().getIntExtra("numSocio", 0));
		assertEquals("Sócio 1001\n\nTipos de tarefa:\nContacto telefónico\nMarcação de avaliação\nRevisão do plano de treino", text(editor));
	}

	@Test
	public void actionsMenuWithoutRetentionWithNewInquiriesAndPredefinedFilter() {
		MainActivity main = TestSupport.login("rui");
		assertEquals("Meus sócios", main.getSupportActionBar().getTitle());
		// This employee's predefined filter is applied at start, setting the title and the quick
		// button count.
		assertEquals("MEUS SÓCIOS (11)", ((Button) main.findViewById(R.id.botaoProf)).getText().toString());
		assertEquals(11, list(main).getAdapter().getCount());

		AlertDialog menu = tap(main, 0);
		assertEquals(Arrays.asList("Plano de treino", "Histórico de planos de treino", "Avaliação física",
				"Questionário de saúde", "Questionário de satisfação", "Cancelar"), items(menu));
		menu.dismiss();
		Activity inquiry = open(main, 0, "Questionário de satisfação", VirtualGymInquiryHistoryActivity.class);
		Intent i = inquiry.getIntent();
		// The satisfaction inquiry opens its history with inquiry type 2.
		assertEquals(2, i.getIntExtra("idTipoQuestionario", 0));
		assertEquals(Arrays.asList("1002", "F", "" + age("1990-09-03")), Arrays.asList(i.getStringExtra("numSocio"), i.getStringExtra("sex"), i.getStringExtra("age")));
		assertEquals("Questionário de satisfação", inquiry.getTitle().toString());
		assertEquals("Sócio 1002", text(inquiry));
	}

	@Test
	public void noActionsMenuWithoutModule2() {
		MainActivity main = TestSupport.login("eva");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Without module 2, tapping a row shows no dialog, so the latest dialog is still the one
		// from before the tap.
		assertSame(before, tap(main, 0));
	}
}
