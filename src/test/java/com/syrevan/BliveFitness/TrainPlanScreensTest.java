/*
 * Drives the training-plan editor through its three result screens (general info, the exercise
 * catalogue and the exercise values) as a user would. It feeds each finished screen's result back
 * into the editor and checks the plan's rows and labels. Each test starts from a fresh login and a
 * new plan for the first listed member. Helpers open a screen with TestSupport.startNext, fill its
 * views, press its save or confirm button and then call answer. Ghost rows, the "add element"
 * rows, are items of the adapter, so row counts and positions include them.
 */
package com.syrevan.BliveFitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.syrevan.BliveFitness.library.TrainingPlanConfigSingleton;
import com.syrevan.BliveFitness.library.TrainingPlanConfigSingleton.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The training-plan editor's three result screens, opened from the editor and answered back to it. */
@RunWith(RobolectricTestRunner.class)
public class TrainPlanScreensTest {

	/** Login, the first member's "Plano de treino", then "new plan": the editor creating a plan. */
	static VirtualGymManageTrainPlanAtivity newPlan() {
		// MemberActionsTest.tap opens the actions dialog for member row 0; the plan option is then
		// found by its text, not its position.
		MainActivity main = TestSupport.login("ana");
		final AlertDialog menu = MemberActionsTest.tap(main, 0);
		shadowOf(menu).clickOnItem(MemberActionsTest.items(menu).indexOf(main.getString(R.string.ManagerUtilities_14)));
		// The plans dialog appears asynchronously, so wait until the latest dialog is a different
		// one from the actions dialog.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != menu);
		AlertDialog plans = ShadowAlertDialog.getLatestAlertDialog();
		// The last entry of the plans dialog is taken as the new-plan entry.
		shadowOf(plans).clickOnItem(plans.getListView().getAdapter().getCount() - 1);
		return TestSupport.startNext(main, VirtualGymManageTrainPlanAtivity.class);
	}

	/** Hands the finished screen's result back to the editor. */
	static void answer(VirtualGymManageTrainPlanAtivity tp, Activity screen) {
		// The screen must already have finished. receiveResult finds the editor's request code
		// from the screen's starting intent and delivers the screen's result code and data to the
		// editor.
		assertTrue(screen.isFinishing());
		shadowOf(tp).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	static void choose(String option) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Selects by text in the newest AlertDialog, so the step just before must have opened that
		// dialog.
		shadowOf(dialog).clickOnItem(MemberActionsTest.items(dialog).indexOf(option));
	}

	static List<Item> rows(VirtualGymManageTrainPlanAtivity tp) {
		List<Item> rows = new ArrayList<>();
		// Reads the adapter's items rather than views, so ghost rows are included, in adapter
		// order.
		for (int i = 0; i < tp.listExercisesListView.getAdapter().getCount(); i++) {
			rows.add((Item) tp.listExercisesListView.getAdapter().getItem(i));
		}
		return rows;
	}

	static List<String> names(VirtualGymManageTrainPlanAtivity tp) {
		List<String> names = new ArrayList<>();
		for (Item item : rows(tp)) {
			names.add(item.desc);
		}
		return names;
	}

	static View row(VirtualGymManageTrainPlanAtivity tp, int position) {
		ListView list = tp.listExercisesListView;
		// A freshly built row view that is not attached to the list; it is good for reading text
		// or clicking, but it has no place on screen.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** A finger's tap on the "+" of the last ghost row (a laid-out row of the list). */
	static void tapPlus(VirtualGymManageTrainPlanAtivity tp) {
		ListView list = tp.listExercisesListView;
		// The ListView creates child views only when measured and laid out; a 4000-pixel height
		// leaves room for the rows these plans hold.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		// The child index is the adapter position minus the first visible position, and the last
		// adapter row is taken to be a ghost row.
		View row = list.getChildAt(rows(tp).size() - 1 - list.getFirstVisiblePosition());
		View plus = row.findViewById(R.id.imageViewAddElement);
		// Converts the centre of "+" into the row's coordinates by adding each ancestor's left and
		// top up to, but not including, the row. For example, a 40×40 icon at left 400 inside a
		// child at left 20 gives x = 20 + 400 + 20 = 440.
		float x = plus.getWidth() / 2f, y = plus.getHeight() / 2f;
		for (View v = plus; v != row; v = (View) v.getParent()) {
			x += v.getLeft();
			y += v.getTop();
		}
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, 10 ms apart, make a tap; the click that Android
		// posts on ACTION_UP runs when the main looper idles below.
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The "+" of the last ghost row, then the option: opens the catalogue once it has loaded. */
	static VirtualGymManageTrainPlanAddExerciseAtivity catalogue(VirtualGymManageTrainPlanAtivity tp, int option) {
		tapPlus(tp);
		choose(tp.getString(option));
		final VirtualGymManageTrainPlanAddExerciseAtivity c = TestSupport.startNext(tp, VirtualGymManageTrainPlanAddExerciseAtivity.class);
		// The catalogue fills its list asynchronously, and until then its adapter is null.
		TestSupport.waitFor(() -> c.listViewCatalogue.getAdapter() != null);
		return c;
	}

	static String pick(VirtualGymManageTrainPlanAddExerciseAtivity c, int position) {
		// No view is passed. The name is read from `shown`, the items the catalogue currently
		// lists.
		c.listViewCatalogue.performItemClick(null, position, position);
		return c.shown.get(position).desc;
	}

	/** Adds the catalogue's first `n` exercises to the plan. */
	static List<String> addExercises(VirtualGymManageTrainPlanAtivity tp, int n) {
		VirtualGymManageTrainPlanAddExerciseAtivity c = catalogue(tp, R.string.add_exercise);
		List<String> added = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			added.add(pick(c, i));
		}
		// Confirm returns every picked item at once and finishes the catalogue, which answer
		// requires.
		c.buttonConfirm.performClick();
		answer(tp, c);
		return added;
	}

	static LinearLayout valueRow(Activity screen, int i) {
		// Child i of the values layout is one value's row; in these tests child 0 is its tick box
		// and child 1 its text field.
		return (LinearLayout) ((LinearLayout) screen.findViewById(R.id.layoutExerciseValues)).getChildAt(i);
	}

	@Test
	public void generalInfoSetsNameDatesAndObjectivesAndRefusesEmptyOrTakenNames() {
		VirtualGymManageTrainPlanAtivity tp = newPlan();
		// The first configured objective. The first objective checkbox is ticked below, so the
		// name label must end with this objective's description.
		Item objective = TrainingPlanConfigSingleton.getSingletonInstance().objectives.get(0);
		tp.imageButtonEditGeneralInfo.performClick();
		VirtualGymManageTrainPlanGeneralInfoAtivity gi = TestSupport.startNext(tp, VirtualGymManageTrainPlanGeneralInfoAtivity.class);
		assertEquals(tp.inicio, ((EditText) gi.findViewById(R.id.editTextGeneralInfoInicio)).getText().toString());
		// The rounds fields are for sets only; a plan's general info hides them.
		assertEquals(View.GONE, gi.findViewById(R.id.layoutGeneralInfoRounds).getVisibility());
		EditText name = gi.findViewById(R.id.editTextGeneralInfoName);
		// A name made only of a space counts as empty, so the screen stays open and flags the
		// field.
		name.setText(" ");
		gi.findViewById(R.id.buttonGeneralInfoSave).performClick();
		assertFalse(gi.isFinishing());
		assertEquals("Indique um nome.", name.getError().toString());

		name.setText("Força 12 semanas");
		// Dates are typed as yyyy-MM-dd and shown by the editor as dd-MM-yyyy, so 2025-03-01
		// becomes 01-03-2025.
		type(gi, R.id.editTextGeneralInfoInicio, "2025-03-01");
		type(gi, R.id.editTextGeneralInfoFim, "2025-05-31");
		type(gi, R.id.editTextGeneralInfoNotasCliente, "Beber água");
		type(gi, R.id.editTextGeneralInfoNotasProf, "Joelho esquerdo");
		((CheckBox) ((LinearLayout) gi.findViewById(R.id.layoutGeneralInfoObjectives)).getChildAt(0)).setChecked(true);
		gi.findViewById(R.id.buttonGeneralInfoSave).performClick();
		answer(tp, gi);
		assertEquals("Força 12 semanas\n(" + objective.desc + ")", tp.textViewName.getText().toString());
		assertEquals("01-03-2025", tp.inicioPlanoTextView.getText().toString());
		assertEquals("31-05-2025", tp.fimPlanoTextView.getText().toString());
		assertEquals(Arrays.asList("Beber água", "Joelho esquerdo"), Arrays.asList(tp.notasCliente, tp.notasProf));

		// A new plan type may not take a name already in use, whatever its case.
		String first = tp.tiposPlanos.get(0).desc;
		// The lower-cased name of the first type must still clash, so the save is refused and the
		// screen stays open.
		tp.imageViewAddType.performClick();
		choose(tp.getString(R.string.create_plan_type_label));
		gi = TestSupport.startNext(tp, VirtualGymManageTrainPlanGeneralInfoAtivity.class);
		name = gi.findViewById(R.id.editTextGeneralInfoName);
		name.setText(first.toLowerCase());
		gi.findViewById(R.id.buttonGeneralInfoSave).performClick();
		assertFalse(gi.isFinishing());
		assertEquals("Já existe um elemento com esse nome.", name.getError().toString());
		name.setText("Mobilidade");
		gi.findViewById(R.id.buttonGeneralInfoSave).performClick();
		answer(tp, gi);
		// The new type lands at index 1, after the existing one, and becomes the chosen type,
		// which the button's first line shows.
		assertEquals("Mobilidade", tp.tiposPlanos.get(1).desc);
		assertTrue(tp.buttonChoosePlanType.getText().toString().startsWith("Mobilidade\n"));

		// A new set (type 8) also takes its rounds and notes.
		row(tp, rows(tp).size() - 1).performClick();
		// Tapping the last row, a ghost, as a whole (not its "+") opens the menu that offers
		// creating a set.
		choose(tp.getString(R.string.create_set));
		gi = TestSupport.startNext(tp, VirtualGymManageTrainPlanGeneralInfoAtivity.class);
		assertEquals(View.VISIBLE, gi.findViewById(R.id.layoutGeneralInfoRounds).getVisibility());
		type(gi, R.id.editTextGeneralInfoName, "Circuito B");
		type(gi, R.id.editTextGeneralInfoNRondas, "3");
		type(gi, R.id.editTextGeneralInfoDurRondas, "60");
		type(gi, R.id.editTextGeneralInfoIntRondas, "30");
		type(gi, R.id.editTextGeneralInfoNotasCliente, "Sem pausas");
		gi.findViewById(R.id.buttonGeneralInfoSave).performClick();
		answer(tp, gi);
		// In a plan with no elements the new set becomes row 0, tagged "set", with its rounds
		// parsed to integers, so "3" becomes 3.
		Item set = rows(tp).get(0);
		assertEquals(Arrays.asList("Circuito B", "set", "Sem pausas"), Arrays.asList(set.desc, set.tag, set.observacoes));
		assertEquals(Arrays.asList(3, 60, 30), Arrays.asList(set.nRondas, set.durRondas, set.intRondas));
	}

	@Test
	public void catalogueAddsExercisesGroupClassesAndSets() {
		VirtualGymManageTrainPlanAtivity tp = newPlan();
		// Opened through the group-class option, the catalogue starts on its group-class tab.
		VirtualGymManageTrainPlanAddExerciseAtivity c = catalogue(tp, R.string.add_gc_label);
		assertEquals("groupclasses", c.shown.get(0).tag);
		// Picks are kept while switching tabs, so two exercises, one group class and one set all
		// return in a single confirm.
		c.buttonExercises.performClick();
		String e0 = pick(c, 0);
		String e1 = pick(c, 1);
		c.buttonGroupClasses.performClick();
		Item gc = c.shown.get(0);
		pick(c, 0);
		c.buttonSets.performClick();
		String set = pick(c, 0);
		// The set's member exercises, expected in the plan right after the set's own row.
		List<Item> members = c.shown.get(0).subItems;
		c.buttonConfirm.performClick();
		answer(tp, c);

		String ghost = tp.getString(R.string.add_element_label);
		// Expected order: the picked exercises, the group class, the set, its members, and then
		// two ghost rows.
		List<String> expected = new ArrayList<>(Arrays.asList(e0, e1, gc.desc, set));
		for (Item member : members) {
			expected.add(member.desc);
		}
		expected.addAll(Arrays.asList(ghost, ghost));
		assertEquals(expected, names(tp));
		Item first = rows(tp).get(0);
		// The row info lists a value as "name: result", checked here with the exercise's first
		// sub-item.
		assertTrue(text(row(tp, 0), R.id.textViewInfo).contains(first.subItems.get(0).desc + ": " + first.subItems.get(0).result));
		assertTrue(text(row(tp, 2), R.id.textViewInfo).contains(gc.otherParams.get("hora")));
		// Row 3 is the set and row 4 is its first member, whose idConjunto must equal the set's
		// id.
		assertEquals(rows(tp).get(3).id, rows(tp).get(4).idConjunto);
	}

	@Test
	public void changeExerciseIsOneTapAmongItsCategory() {
		VirtualGymManageTrainPlanAtivity tp = newPlan();
		addExercises(tp, 1);
		Item old = rows(tp).get(0);
		int oldId = old.id;
		row(tp, 0).findViewById(R.id.imageViewOptions).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.itemChangeExe));
		VirtualGymManageTrainPlanAddExerciseAtivity c = TestSupport.startNext(tp, VirtualGymManageTrainPlanAddExerciseAtivity.class);
		TestSupport.waitFor(() -> c.listViewCatalogue.getAdapter() != null);
		// In change mode, confirm and the set and group-class tabs are hidden, so a single tap
		// replaces the exercise.
		assertEquals(Arrays.asList(View.GONE, View.GONE, View.GONE),
				Arrays.asList(c.buttonConfirm.getVisibility(), c.buttonSets.getVisibility(), c.buttonGroupClasses.getVisibility()));
		// Every offer shares the old exercise's main category, and none is the exercise itself.
		for (Item item : c.shown) {
			assertEquals(old.idMainCategory, item.idMainCategory);
			assertNotEquals(oldId, (int) item.id);
		}
		String chosen = pick(c, 0);
		// The pick alone finishes the catalogue; no confirm is pressed.
		answer(tp, c);
		assertEquals(chosen, names(tp).get(0));
	}

	@Test
	public void valuesNotesAndMaterialsOfOneExercise() {
		VirtualGymManageTrainPlanAtivity tp = newPlan();
		addExercises(tp, 1);
		Item material = TrainingPlanConfigSingleton.getSingletonInstance().trainingMaterials.get(0);
		List<Item> values = rows(tp).get(0).subItems;
		row(tp, 0).findViewById(R.id.imageViewEditExercise).performClick();
		// Below, value 0 is set to 5, value 1 is unticked so the row's info must leave it out, and
		// the first material is ticked.
		VirtualGymManageExercisesValuesActivity v = TestSupport.startNext(tp, VirtualGymManageExercisesValuesActivity.class);
		((EditText) valueRow(v, 0).getChildAt(1)).setText("5");
		((CheckBox) valueRow(v, 1).getChildAt(0)).setChecked(false);
		type(v, R.id.editTextExerciseValuesObs, "Costas direitas");
		((CheckBox) ((LinearLayout) v.findViewById(R.id.layoutExerciseValuesMaterials)).getChildAt(0)).setChecked(true);
		v.findViewById(R.id.buttonExerciseValuesSave).performClick();
		answer(tp, v);

		View row = row(tp, 0);
		String info = text(row, R.id.textViewInfo);
		assertTrue(info.contains(values.get(0).desc + ": 5"));
		assertFalse(info.contains(values.get(1).desc));
		assertTrue(info.contains(material.desc));
		assertTrue(text(row, R.id.textViewObs).contains("Costas direitas"));
	}

	@Test
	public void multiEditCopiesOnlyTickedValues() {
		VirtualGymManageTrainPlanAtivity tp = newPlan();
		addExercises(tp, 2);
		// Multiple selection gives each row a checkbox, and ticking the first two puts both
		// exercises into one edit.
		tp.imageButtonMultipleSelection.performClick();
		((CheckBox) row(tp, 0).findViewById(R.id.checkboxExercise)).setChecked(true);
		((CheckBox) row(tp, 1).findViewById(R.id.checkboxExercise)).setChecked(true);
		tp.textViewEditParameters.performClick();
		VirtualGymManageExercisesValuesActivity v = TestSupport.startNext(tp, VirtualGymManageExercisesValuesActivity.class);
		// Notes and materials are hidden when several exercises are edited at once.
		assertEquals(View.GONE, v.findViewById(R.id.layoutExerciseValuesExtras).getVisibility());
		// Both exercises differ in every value: each starts empty and unticked.
		EditText first = (EditText) valueRow(v, 0).getChildAt(1);
		assertEquals("valores diferentes", first.getHint().toString());
		assertFalse(((CheckBox) valueRow(v, 1).getChildAt(0)).isChecked());
		((CheckBox) valueRow(v, 0).getChildAt(0)).setChecked(true);
		first.setText("4");
		((EditText) valueRow(v, 1).getChildAt(1)).setText("99");
		// Value 1 holds 99 but stays unticked, so the save must copy it to neither exercise.
		v.findViewById(R.id.buttonExerciseValuesSave).performClick();
		answer(tp, v);

		for (Item exercise : Arrays.asList(rows(tp).get(0), rows(tp).get(1))) {
			assertEquals("4", exercise.subItems.get(0).result);
		}
		// Unticked values keep each exercise's own result, 12 and 10.
		assertEquals(Arrays.asList("12", "10"), Arrays.asList(rows(tp).get(0).subItems.get(1).result, rows(tp).get(1).subItems.get(1).result));

		// the same exercises again: now equal, Séries shows its value, ticked
		tp.textViewEditParameters.performClick();
		v = TestSupport.startNext(tp, VirtualGymManageExercisesValuesActivity.class);
		assertEquals("4", ((EditText) valueRow(v, 0).getChildAt(1)).getText().toString());
		assertTrue(((CheckBox) valueRow(v, 0).getChildAt(0)).isChecked());
	}
}
