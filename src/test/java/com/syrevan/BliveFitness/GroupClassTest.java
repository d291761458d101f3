/*
 * Robolectric tests for the group-class editor, which is opened from the main menu. They walk its
 * class-data, profile and live-stream tabs, save to the server given by TestSupport.server(), then
 * reopen the class to check what was stored. Each test opens a class by its position in the menu
 * list with open(), edits the widgets directly, and calls save() to wait for the reload that
 * follows a save. Helpers turn the visible state into string lists so that a whole tab can be
 * compared in one assertion. The dialog helpers read whichever dialog was shown last, so each must
 * run straight after the click that shows its dialog.
 */
package com.syrevan.BliveFitness;

import static com.syrevan.BliveFitness.TestSupport.login;
import static com.syrevan.BliveFitness.TestSupport.startNext;
import static com.syrevan.BliveFitness.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The group-class editor, opened from the main menu after logging in as Ana (101). */
@RunWith(RobolectricTestRunner.class)
public class GroupClassTest {

	/**
	 * Positions in the menu's class list, passed to clickOnItem; they follow the order asserted in
	 * the first test.
	 */
	static final int PILATES = 0, BODY_PUMP = 1;

	/**
	 * JUnit makes a new instance for every test method, so this initializer gives each test a
	 * fresh login.
	 */
	MainActivity main = login("ana");

	@Test
	public void menuListsTheEmployeesClassesAndOpensTheChosenOneWithItsTabs() {
		// The menu dialog lists each class as "name - weekday, time" and leaves out classes that
		// belong to other employees.
		menu();
		// Rui's Yoga is not listed.
		assertEquals(Arrays.asList("Pilates - terça-feira, 18:30", "Body Pump - quinta-feira, 09:00"), items());

		// Choosing an entry starts the editor with the class id and the date of its next
		// occurrence. For a Tuesday class, nextOrSame gives today if today is Tuesday and the
		// coming Tuesday otherwise.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(PILATES);
		Intent intent = shadowOf(main).peekNextStartedActivity();
		assertEquals("10", intent.getStringExtra("idFuncionariosAtividadesGrupo"));
		assertEquals(LocalDate.now().with(TemporalAdjusters.nextOrSame(DayOfWeek.TUESDAY)).toString(), intent.getStringExtra("data_atividade"));
		VirtualGymEditGroupClassConfiguration gc = loaded(startNext(main, VirtualGymEditGroupClassConfiguration.class));
		assertEquals("Editar aula de grupo", gc.getSupportActionBar().getTitle());
		// The order is the one classData reads: teacher, time, duration, the four capacity fields,
		// then studio.
		assertEquals(Arrays.asList("Ana Costa", "18:30", "45", "5", "20", "10", "15", "Estúdio 1"), classData(gc));

		gc.buttonProfileData.performClick();
		// panels gives the visibility of the class, profile and live layouts in that order; each
		// tab button shows only its own layout.
		assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.GONE), panels(gc));
		gc.buttonLiveData.performClick();
		assertEquals(Arrays.asList(View.GONE, View.GONE, View.VISIBLE), panels(gc));
		gc.buttonClassData.performClick();
		assertEquals(Arrays.asList(View.VISIBLE, View.GONE, View.GONE), panels(gc));
	}

	@Test
	public void classDataIsSavedCreatingTheWeekRowThenUpdatingIt() {
		VirtualGymEditGroupClassConfiguration gc = open(PILATES);
		// 0 means this class has no weekly row yet, so the first class-data save has to create
		// one.
		assertEquals(0, gc.idFuncionariosAtividadesGrupoSemana);
		// no duration: both saves that send it ask for the required fields instead
		gc.editTextDuracao.setText("");
		gc.buttonSaveClassData.performClick();
		assertEquals("Preencha todos os campos obrigatórios.", message());
		gc.buttonSaveLiveData.performClick();
		assertEquals("Preencha todos os campos obrigatórios.", message());
		// A failed check shows its message without starting a request, so no progress dialog
		// appears.
		assertFalse(gc.progressDialog.isShowing());
		pick(gc.buttonProf, 1);
		gc.editTextHora.performClick();
		// The time field opens a dialog with a TimePicker set to the class's current time; the
		// date_time_set view confirms the choice.
		View picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		TimePicker time = (TimePicker) picker.findViewById(R.id.time_picker);
		assertEquals(18, time.getHour());
		time.setHour(19);
		time.setMinute(15);
		picker.findViewById(R.id.date_time_set).performClick();
		pick(gc.buttonStudio, 2);
		fill(gc, "50", "6", "22", "8", "18");
		// fill sets duration 50, mobile capacity 6, total 22, live 8 and objective 18, which are
		// the values read back after reopening.
		save(gc, gc.buttonSaveClassData);

		// Type 1 made this week's row; the next save (type 3) updates that same row.
		gc = open(PILATES);
		// A positive id after reopening shows that the first save created the week row.
		int week = gc.idFuncionariosAtividadesGrupoSemana;
		assertTrue(week > 0);
		assertEquals(Arrays.asList("Rui Lopes", "19:15", "50", "6", "22", "8", "18", "Sala de Ciclismo"), classData(gc));
		gc.editTextLotacaoTotal.setText("30");
		save(gc, gc.buttonSaveClassData);

		// Saved, so leaving does not ask.
		gc.onBackPressed();
		// Nothing has changed since the last save, so back finishes at once without asking.
		assertTrue(gc.isFinishing());

		gc = open(PILATES);
		// The id is unchanged, so the second save updated the existing row rather than adding one;
		// the total capacity now reads 30.
		assertEquals(week, gc.idFuncionariosAtividadesGrupoSemana);
		assertEquals(Arrays.asList("Rui Lopes", "19:15", "50", "6", "30", "8", "18", "Sala de Ciclismo"), classData(gc));
	}

	@Test
	public void profilesAreFilteredByAggregatorTickedAndSaved() {
		VirtualGymEditGroupClassConfiguration gc = open(PILATES);
		gc.buttonProfileData.performClick();
		assertEquals("Idade", gc.buttonAgregadorProfile.getText().toString());
		// rows shows profiles as "name:ticked"; the first aggregator is the default, and its
		// profiles come with their stored ticks.
		assertEquals(Arrays.asList("Sénior:true", "Jovem:false"), rows(gc.recyclerViewProfiles));
		// Choosing aggregator 1 replaces the list with that aggregator's profiles.
		pick(gc.buttonAgregadorProfile, 1);
		assertEquals(Arrays.asList("Perda de peso:false", "Tonificação:false"), rows(gc.recyclerViewProfiles));
		// Ticking a box sets hasProfileChanges, which makes the profile save send the ticks.
		row(gc.recyclerViewProfiles, 1).findViewById(R.id.checkBox).performClick();
		assertTrue(gc.hasProfileChanges);
		save(gc, gc.buttonSaveProfileData);

		gc = open(PILATES);
		// Reopening shows the first aggregator again, and the saved tick appears only after
		// switching back to aggregator 1.
		assertEquals(Arrays.asList("Sénior:true", "Jovem:false"), rows(gc.recyclerViewProfiles));
		pick(gc.buttonAgregadorProfile, 1);
		assertEquals(Arrays.asList("Perda de peso:false", "Tonificação:true"), rows(gc.recyclerViewProfiles));
	}

	@Test
	public void liveStreamsAreAddedCheckedDeletedAndSaved() {
		VirtualGymEditGroupClassConfiguration gc = open(BODY_PUMP);
		gc.buttonLiveData.performClick();
		// Each stream is listed as "platform (link)".
		assertEquals(Arrays.asList("YouTube (https://youtube.example/bodypump)"), rows(gc.recyclerViewLive));
		assertEquals("YouTube", gc.buttonPlatform.getText().toString());
		// The field for a new platform name is shown only while the entry at index 2, "Outra", is
		// chosen.
		assertEquals(View.GONE, gc.editTextNewPlat.getVisibility());
		gc.imageViewAddLink.performClick();
		// Adding with an empty link is refused.
		assertEquals("Preencha todos os campos obrigatórios.", message());

		pick(gc.buttonPlatform, 2);
		assertEquals("Outra", gc.buttonPlatform.getText().toString());
		assertEquals(View.VISIBLE, gc.editTextNewPlat.getVisibility());
		gc.editTextLink.setText("https://vimeo.example/pump");
		gc.imageViewAddLink.performClick();
		// With "Outra" chosen, a link alone is not enough: the new platform's name is required
		// too.
		assertEquals("Preencha todos os campos obrigatórios.", message());
		gc.editTextNewPlat.setText("Zoom");
		gc.imageViewAddLink.performClick();
		// A typed name that matches a platform already in the list is refused.
		assertEquals("Já existe uma plataforma com esse nome.", message());
		gc.editTextNewPlat.setText("Vimeo");
		gc.imageViewAddLink.performClick();
		// Index 1 chooses an existing platform, so no typed name is needed for this link.
		pick(gc.buttonPlatform, 1);
		gc.editTextLink.setText("https://zoom.example/pump");
		gc.imageViewAddLink.performClick();
		assertEquals(3, rows(gc.recyclerViewLive).size());
		// Deleting row 0 removes the stream that was loaded with the class, leaving the two just
		// added.
		row(gc.recyclerViewLive, 0).findViewById(R.id.imageViewDelete).performClick();
		assertEquals(Arrays.asList("Vimeo (https://vimeo.example/pump)", "Zoom (https://zoom.example/pump)"), rows(gc.recyclerViewLive));
		save(gc, gc.buttonSaveLiveData);

		// The typed name became a platform of its own.
		gc = open(BODY_PUMP);
		assertEquals(Arrays.asList("Vimeo (https://vimeo.example/pump)", "Zoom (https://zoom.example/pump)"), rows(gc.recyclerViewLive));
		gc.buttonPlatform.performClick();
		// The typed name was saved as a new platform and is placed before "Outra" in the choices.
		assertEquals(Arrays.asList("YouTube", "Zoom", "Vimeo", "Outra"), items());
	}

	@Test
	public void leavingAsksOnlyWithChangesAndYesSavesEveryChangedTab() {
		VirtualGymEditGroupClassConfiguration gc = open(PILATES);
		// An untouched editor finishes on back without a dialog.
		gc.onBackPressed();
		assertTrue(gc.isFinishing());

		gc = open(PILATES);
		gc.editTextDuracao.setText("55");
		gc.onBackPressed();
		// The neutral answer keeps the editor open; the negative one leaves it and drops the edit.
		answer(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(gc.isFinishing());
		gc.onBackPressed();
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(gc.isFinishing());

		// Pilates has no weekly row yet: the class-data and stream saves, sent together, make one
		gc = open(PILATES);
		// The dropped edit never reached the server, so the stored duration of 45 is shown again.
		assertEquals("45", gc.editTextDuracao.getText().toString());
		gc.editTextDuracao.setText("55");
		gc.buttonProfileData.performClick();
		row(gc.recyclerViewProfiles, 1).findViewById(R.id.checkBox).performClick();
		gc.buttonLiveData.performClick();
		gc.editTextLink.setText("https://youtube.example/pilates");
		gc.imageViewAddLink.performClick();
		gc.onBackPressed();
		// The positive answer saves every changed tab and then finishes; the saves are
		// asynchronous, hence the wait.
		answer(DialogInterface.BUTTON_POSITIVE);
		final VirtualGymEditGroupClassConfiguration leaving = gc;
		waitFor(() -> leaving.isFinishing());

		gc = open(PILATES);
		assertEquals("55", gc.editTextDuracao.getText().toString());
		assertEquals(Arrays.asList("Sénior:true", "Jovem:true"), rows(gc.recyclerViewProfiles));
		assertEquals(Arrays.asList("YouTube (https://youtube.example/pilates)"), rows(gc.recyclerViewLive));
		// Counts the server's week rows for class id 10. Exactly one shows that the class-data and
		// stream saves sent together created a single row and not one each.
		int pilatesRows = 0;
		for (JsonElement w : TestSupport.server().groupClassWeeks) {
			pilatesRows += w.getAsJsonObject().get("fk_id_funcionariosAtividadesGrupo").getAsInt() == 10 ? 1 : 0;
		}
		assertEquals(1, pilatesRows);
	}

	/** Opens the class at that place of the menu's list and waits for its data. */
	VirtualGymEditGroupClassConfiguration open(int index) {
		menu();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		return loaded(startNext(main, VirtualGymEditGroupClassConfiguration.class));
	}

	void menu() {
		// The menu appears asynchronously, so the dialog shown before the click is kept to tell
		// when a new one has appeared.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(main).clickMenuItem(R.id.groupClassesItem);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
	}

	static VirtualGymEditGroupClassConfiguration loaded(final VirtualGymEditGroupClassConfiguration gc) {
		// The editor counts as loaded once the teacher button has text and the progress dialog has
		// closed.
		waitFor(() -> gc.buttonProf.getText().length() > 0 && !gc.progressDialog.isShowing());
		return gc;
	}

	/** Saves and waits for the reload that follows. */
	static void save(final VirtualGymEditGroupClassConfiguration gc, View button) {
		// A reload puts a new employees object in place, so a change of identity shows that the
		// save's reload has finished.
		final Object before = gc.employees;
		button.performClick();
		waitFor(() -> gc.employees != before && !gc.progressDialog.isShowing());
	}

	static void pick(View button, int index) {
		button.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	static void answer(int which) {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Idling the main looper runs the work the button posted, such as finishing or starting a
		// save, before anything is asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Values are taken in this order: duration, mobile, total, live and objective capacity.
	 */
	static void fill(VirtualGymEditGroupClassConfiguration gc, String... values) {
		gc.editTextDuracao.setText(values[0]);
		gc.editTextLotacaoMobile.setText(values[1]);
		gc.editTextLotacaoTotal.setText(values[2]);
		gc.editTextLotacaoLive.setText(values[3]);
		gc.editTextLotacaoObjectivo.setText(values[4]);
	}

	static List<String> classData(VirtualGymEditGroupClassConfiguration gc) {
		List<String> l = new ArrayList<>();
		// The order here fixes the order of the expected lists in the assertions.
		for (TextView v : new TextView[] {gc.buttonProf, gc.editTextHora, gc.editTextDuracao, gc.editTextLotacaoMobile,
				gc.editTextLotacaoTotal, gc.editTextLotacaoLive, gc.editTextLotacaoObjectivo, gc.buttonStudio}) {
			l.add(v.getText().toString());
		}
		return l;
	}

	static List<Integer> panels(VirtualGymEditGroupClassConfiguration gc) {
		return Arrays.asList(gc.relativeLayoutClassData.getVisibility(), gc.relativeLayoutProfileData.getVisibility(), gc.relativeLayoutLiveData.getVisibility());
	}

	static List<String> items() {
		List<String> l = new ArrayList<>();
		for (CharSequence c : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) {
			l.add(c.toString());
		}
		return l;
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The rows a list shows: a profile as "name:ticked", a stream as its text. */
	static List<String> rows(RecyclerView rv) {
		List<String> l = new ArrayList<>();
		// Profile rows show a visible checkbox and are read from it; stream rows hide it and are
		// read from their text view.
		for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
			CheckBox box = (CheckBox) row(rv, i).findViewById(R.id.checkBox);
			l.add(box.getVisibility() == View.VISIBLE ? box.getText() + ":" + box.isChecked()
					: ((TextView) row(rv, i).findViewById(R.id.textView)).getText().toString());
		}
		return l;
	}

	static View row(RecyclerView rv, int i) {
		// A forced measure and layout at 480x1600 makes the layout manager create row views, so
		// findViewByPosition can return them; a position that does not fit in that height gives
		// null.
		rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 480, 1600);
		return rv.getLayoutManager().findViewByPosition(i);
	}
}
