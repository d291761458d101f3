/*
 * Tests the training-plan editor end to end from the member list: creating, loading, editing and
 * saving plans, managing plan types, and adding, editing, replacing, collapsing and deleting
 * elements. Result screens are never built here. Instead, answer takes the editor's pending
 * request, checks its request code and delivers a prepared result with code 10001. Each test logs
 * in and stores the member list in `main`, which plans, newPlan and openPlan read. It then checks
 * the plan as text through rows, where plain exercises appear by name and other rows as
 * "tag:name". Saving and reopening a plan shows whether the server kept the changes.
 */
package com.syrevan.BliveFitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ListView;
import android.widget.TextView;

import com.syrevan.BliveFitness.library.TrainingPlanConfigSingleton.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The training-plan editor's work, from the member list as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class TrainingPlanEditorTest {

	/**
	 * Set by each test after login; the helpers below read it, so it must be assigned before they
	 * are called.
	 */
	static MainActivity main;
	/**
	 * The elements-list screen most recently opened by openPlan.
	 */
	static VirtualGymListExercisesActivity elementsList;

	/** Member row (on the list `main` shows) → actions → "Plano de treino": the member's plans dialog. */
	static AlertDialog plans(int numSocio) {
		// getNextStartedActivity removes one intent per call, and draining them means startNext
		// sees only what this call starts.
		while (shadowOf(main).getNextStartedActivity() != null) {
			// forget what earlier steps started
		}
		ListView list = (ListView) main.findViewById(R.id.listUsersListView);
		// Finds the member by the number shown on each freshly built row, then clicks that row.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.itemTextViewNumSocio)).getText().toString().equals(String.valueOf(numSocio))) {
				list.performItemClick(row, i, i);
				final AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
				shadowOf(actions).clickOnItem(items(actions).indexOf(main.getString(R.string.ManagerUtilities_14)));
				// The plans dialog opens only after the main looper runs, so wait until a new
				// dialog replaces the actions dialog.
				TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != actions);
				return ShadowAlertDialog.getLatestAlertDialog();
			}
		}
		throw new AssertionError("member " + numSocio + " not listed");
	}

	static VirtualGymManageTrainPlanAtivity newPlan(int numSocio) {
		AlertDialog plans = plans(numSocio);
		// Picks the new-plan entry by its text.
		shadowOf(plans).clickOnItem(items(plans).indexOf("Novo plano"));
		return TestSupport.startNext(main, VirtualGymManageTrainPlanAtivity.class);
	}

	/** Opens the member's plan through the elements list and its edit action; waits for it to load. */
	static VirtualGymManageTrainPlanAtivity openPlan(int numSocio, int index) {
		AlertDialog plans = plans(numSocio);
		// index counts from the top of the plans dialog.
		shadowOf(plans).clickOnItem(index);
		VirtualGymListExercisesActivity list = elementsList = TestSupport.startNext(main, VirtualGymListExercisesActivity.class);
		// Waits until the list has loaded at least one element.
		TestSupport.waitFor(() -> list.listView.getAdapter().getCount() > 0);
		// Clicks the options-menu item whose id is 1; the editor it starts is then built from that
		// intent.
		shadowOf(list).clickMenuItem(1);
		final VirtualGymManageTrainPlanAtivity tp = TestSupport.startNext(list, VirtualGymManageTrainPlanAtivity.class);
		// Treats a click listener on the save button as the sign that the plan has finished
		// loading.
		TestSupport.waitFor(() -> tp.buttonGuardar.hasOnClickListeners());
		return tp;
	}

	static List<String> items(AlertDialog dialog) {
		List<String> res = new ArrayList<>();
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
			res.add(dialog.getListView().getAdapter().getItem(i).toString());
		}
		return res;
	}

	static void choose(String option) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(items(dialog) + " lacks " + option, items(dialog).contains(option));
		shadowOf(dialog).clickOnItem(items(dialog).indexOf(option));
	}

	static List<String> rows(VirtualGymManageTrainPlanAtivity tp) {
		List<String> res = new ArrayList<>();
		for (Item item : tp.adapter.items) {
			// Plain exercises (tag empty or "exercise") appear by name and other rows as tag:name,
			// e.g. a phase as "fase:Aquecimento" and an add row as GHOST.
			res.add(item.tag.equals("") || item.tag.equals("exercise") ? item.desc : item.tag + ":" + item.desc);
		}
		return res;
	}

	static int pos(VirtualGymManageTrainPlanAtivity tp, String row) {
		assertTrue(rows(tp) + " lacks " + row, rows(tp).contains(row));
		// indexOf gives the first match, so when names repeat, the topmost row is used.
		return rows(tp).indexOf(row);
	}

	static View row(VirtualGymManageTrainPlanAtivity tp, String row) {
		// A freshly built view for that row, used for reading its text or clicking its icons.
		return tp.adapter.getView(pos(tp, row), null, tp.listExercisesListView);
	}

	/** Hands the result screen's answer (10001 with these extras) back to the editor for its last request. */
	static Intent answer(VirtualGymManageTrainPlanAtivity tp, int request, Object... extras) {
		// Each call consumes the next pending started-for-result request and asserts its code; the
		// tests use 10000 for general info, 30000 for the catalogue and 40000 for values.
		IntentForResult sent = shadowOf(tp).getNextStartedActivityForResult();
		assertEquals(request, sent.requestCode);
		Intent data = new Intent();
		// Extras come as name/value pairs. "type", 1 becomes an int extra, "name", "Força 2024" a
		// string extra, and a list a Serializable; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2) {
			Object v = extras[i + 1];
			if (v instanceof Integer) {
				data.putExtra((String) extras[i], (Integer) v);
			} else if (v instanceof String) {
				data.putExtra((String) extras[i], (String) v);
			} else {
				data.putExtra((String) extras[i], (java.io.Serializable) v);
			}
		}
		// The result code is always 10001. The returned intent is the one the editor sent, so a
		// test can check its extras.
		shadowOf(tp).receiveResult(sent.intent, 10001, data);
		return sent.intent;
	}

	static Item exercise(int id, String name, int category, String... values) {
		Item exercise = new Item(category, id, name, "exercise");
		exercise.subItems = new ArrayList<>();
		// Values come in triples of id, name and result, so "1", "Séries", "3" becomes a sub-item
		// with id 1, name Séries and result "3".
		for (int i = 0; i < values.length; i += 3) {
			Item value = new Item(0, Integer.valueOf(values[i]), values[i + 1]);
			value.result = values[i + 2];
			exercise.subItems.add(value);
		}
		return exercise;
	}

	static ArrayList<Item> list(Item... items) {
		return new ArrayList<>(Arrays.asList(items));
	}

	static ArrayList<Integer> ints(Integer... values) {
		return new ArrayList<>(Arrays.asList(values));
	}

	/** Taps the row's ghost / phase / set options or the top ghost, then the option. */
	static void addFrom(VirtualGymManageTrainPlanAtivity tp, String row, String option) {
		// For GHOST the last ghost row is used, the one outside any phase or set. It is tapped as
		// a whole, while other rows are opened through their options icon.
		View view = row.equals(GHOST) ? tp.adapter.getView(rows(tp).lastIndexOf(GHOST), null, tp.listExercisesListView) : row(tp, row);
		if (row.equals(GHOST)) {
			view.performClick();
		} else {
			view.findViewById(R.id.imageViewOptions).performClick();
		}
		choose(option);
	}

	static void save(VirtualGymManageTrainPlanAtivity tp) {
		tp.buttonGuardar.performClick();
		// The save completes asynchronously; wait until the editor finishes.
		TestSupport.waitFor(tp::isFinishing);
	}

	/**
	 * How rows renders an add-element row.
	 */
	static final String GHOST = "ghost:Adicionar elemento";

	@Test
	public void createAPlanAndSaveIt() {
		main = TestSupport.login("ana");
		// A new plan for member 1004 opens on its first type, A, with no objectives.
		VirtualGymManageTrainPlanAtivity tp = newPlan(1004);
		assertEquals("Criar plano de treino", tp.getSupportActionBar().getTitle());
		assertEquals("Plano nº 1", tp.textViewNumber.getText().toString());
		assertEquals("Treino A\nSem objetivos", tp.buttonChoosePlanType.getText().toString());

		tp.imageButtonEditGeneralInfo.performClick();
		// Answers for the general-info screen with type 1, dates as yyyy-MM-dd and objective id 1,
		// which the editor labels Hipertrofia.
		answer(tp, 10000, "type", 1, "name", "Força 2024", "inicio", "2024-05-01", "fim", "2024-07-30",
				"notasCliente", "Aquecer bem", "notasProf", "Joelho sensível", "objectives", ints(1), "parameters", ints());
		assertEquals("Força 2024\n(Hipertrofia)", tp.textViewName.getText().toString());
		assertEquals("01-05-2024", tp.inicioPlanoTextView.getText().toString());

		addFrom(tp, GHOST, "Adicionar exercício");
		answer(tp, 30000, "addedExercises", list(exercise(1, "Supino plano", 3, "1", "Séries", "3", "2", "Repetições", "12")));
		addFrom(tp, GHOST, "Adicionar aula de grupo");
		Item zumba = new Item(0, 1, "Zumba", "groupclasses");
		zumba.otherParams.put("dia_semana", "2");
		zumba.otherParams.put("hora", "18:00");
		// Adding a group class sends openGC true to the catalogue.
		assertTrue(answer(tp, 30000, "addedExercises", list(zumba)).getBooleanExtra("openGC", false));
		// An equivalent added from an exercise's menu sits right after that exercise, tagged
		// exerciseEq.
		popup(tp, "Supino plano", R.id.itemAddEq);
		answer(tp, 30000, "addedExercises", list(exercise(3, "Remada sentada", 3)));
		assertEquals(Arrays.asList("Supino plano", "exerciseEq:Remada sentada", "groupclasses:Zumba", GHOST), rows(tp));
		// The info lists each value as a bullet, three spaces, then "name: result", one per line.
		assertEquals("•   Séries: 3\n•   Repetições: 12\n", ((TextView) row(tp, "Supino plano").findViewById(R.id.textViewInfo)).getText().toString());
		save(tp);
		assertEquals("Plano de treino guardado.", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());

		// Reopening from the server must show the same name, notes and rows.
		tp = openPlan(1004, 0);
		assertEquals("Editar plano de treino", tp.getSupportActionBar().getTitle());
		assertEquals("Força 2024\n(Hipertrofia)", tp.textViewName.getText().toString());
		assertEquals("Joelho sensível", tp.notasProf);
		assertEquals(Arrays.asList("Supino plano", "exerciseEq:Remada sentada", "groupclasses:Zumba", GHOST), rows(tp));
	}

	static void popup(VirtualGymManageTrainPlanAtivity tp, String row, int itemId) {
		row(tp, row).findViewById(R.id.imageViewOptions).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
	}

	static Item item(VirtualGymManageTrainPlanAtivity tp, String row) {
		return tp.adapter.items.get(pos(tp, row));
	}

	static String info(VirtualGymManageTrainPlanAtivity tp, String row) {
		return ((TextView) row(tp, row).findViewById(R.id.textViewInfo)).getText().toString();
	}

	static android.support.v7.app.AlertDialog supportDialog() {
		return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses a button of the latest support dialog (its listener runs from the main looper). */
	static void press(int button) {
		supportDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static EditText editText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = editText(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void loadAnExistingPlanAndSaveTheUpdate() {
		main = TestSupport.login("ana");
		VirtualGymManageTrainPlanAtivity tp = openPlan(1001, 0);
		assertEquals("Plano nº 1", tp.textViewNumber.getText().toString());
		assertEquals("Plano de força\n(Hipertrofia)", tp.textViewName.getText().toString());
		assertEquals("08-01-2024", tp.inicioPlanoTextView.getText().toString());
		assertEquals("Treino A\n(Hipertrofia)", tp.buttonChoosePlanType.getText().toString());
		// The seed plan for member 1001: a set with its member and its add row, then a phase with
		// its exercise and add row, then the closing add row.
		assertEquals(Arrays.asList("Supino plano", "exerciseEq:Remada sentada", "groupclasses:Zumba", "set:Circuito A", "Burpees", GHOST,
				"fase:Aquecimento", "Passadeira", GHOST, GHOST), rows(tp));
		// Materials follow the values, each name ending with "; ".
		assertEquals("•   Séries: 4\n•   Repetições: 10\n•   Materiais: Barra; ", info(tp, "Supino plano"));
		assertEquals("Obs.: Controlar a descida", ((TextView) row(tp, "Supino plano").findViewById(R.id.textViewObs)).getText().toString());

		popup(tp, "Supino plano", R.id.itemObs);
		// The notes dialog is a support-library AlertDialog, and its first EditText takes the new
		// text.
		editText(supportDialog().getWindow().getDecorView()).setText("Descer em 3 s");
		press(DialogInterface.BUTTON_POSITIVE);
		save(tp);

		tp = openPlan(1001, 0);
		assertEquals("Descer em 3 s", item(tp, "Supino plano").observacoes);
		// Editing notes changes no rows, so there are still ten.
		assertEquals(10, rows(tp).size());
	}

	@Test
	public void planTypesChooseAddEditReplicateClearDelete() {
		main = TestSupport.login("ana");
		VirtualGymManageTrainPlanAtivity tp = newPlan(1005);
		tp.imageViewAddType.performClick();
		// The type list leaves out the current type, A, and ends with the create entry.
		assertEquals(Arrays.asList("B", "C", "Criar tipo de plano"), items(ShadowAlertDialog.getLatestAlertDialog()));
		choose("B");
		assertEquals("Treino B\nSem objetivos", tp.buttonChoosePlanType.getText().toString());
		tp.imageViewAddType.performClick();
		choose("Criar tipo de plano");
		answer(tp, 10000, "type", 3, "name", "Costas", "objectives", ints(1, 2), "parameters", ints());
		// With two objectives, the button shows a count instead of names.
		assertEquals("Costas\n(2 objetivos)", tp.buttonChoosePlanType.getText().toString());

		tp.buttonChoosePlanType.performClick();
		choose("A");
		addFrom(tp, GHOST, "Adicionar exercício");
		answer(tp, 30000, "addedExercises", list(exercise(1, "Supino plano", 3, "1", "Séries", "3")));

		tp.imageViewEditType.performClick();
		choose("Editar tipo de plano");
		Intent sent = answer(tp, 10000, "type", 2, "name", "Peito", "objectives", ints(1), "parameters", ints());
		// The names sent for checking are in upper case, so "Costas" goes as "COSTAS".
		assertEquals(Arrays.asList("A", "B", "COSTAS"), sent.getStringArrayListExtra("namestoValidate"));
		assertEquals("Peito\n(Hipertrofia)", tp.buttonChoosePlanType.getText().toString());

		// replicate: a deep copy, edited apart from the original
		tp.imageViewEditType.performClick();
		choose("Replicar tipo de plano");
		// Replicating into C copies the current type's elements, and editing the copy below leaves
		// Peito's Séries at 3.
		choose("C");
		assertEquals("Treino C\n(Hipertrofia)", tp.buttonChoosePlanType.getText().toString());
		popup(tp, "Supino plano", R.id.itemEdit);
		answer(tp, 40000, "prescriptionParameters", list(exercise(0, "", 0, "1", "Séries", "6").subItems.get(0)), "observacoes", "", "materials", ints());
		assertEquals("•   Séries: 6\n", info(tp, "Supino plano"));
		tp.buttonChoosePlanType.performClick();
		choose("Peito");
		assertEquals("•   Séries: 3\n", info(tp, "Supino plano"));

		// clear C, then delete B (a type in the middle) and C
		tp.buttonChoosePlanType.performClick();
		choose("C");
		tp.imageViewEditType.performClick();
		// Clearing leaves only the add row.
		choose("Limpar tipo de plano");
		assertEquals(Arrays.asList(GHOST), rows(tp));
		tp.buttonChoosePlanType.performClick();
		choose("B");
		tp.imageViewEditType.performClick();
		choose("Apagar tipo de plano");
		// After B is deleted, the editor shows Peito, the first type.
		assertEquals("Peito\n(Hipertrofia)", tp.buttonChoosePlanType.getText().toString());
		tp.buttonChoosePlanType.performClick();
		// Deleting a type from the middle keeps the others in order.
		assertEquals(Arrays.asList("Peito", "Costas", "C"), items(ShadowAlertDialog.getLatestAlertDialog()));
		choose("Costas");
		assertEquals(Arrays.asList(GHOST), rows(tp));
		tp.imageViewEditType.performClick();
		// Costas, still empty, is deleted too before saving.
		choose("Apagar tipo de plano");
		save(tp);

		tp = openPlan(1005, 0);
		tp.buttonChoosePlanType.performClick();
		// After reload only Peito and C remain, and Peito still holds its exercise.
		assertEquals(Arrays.asList("Peito", "C"), items(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(Arrays.asList("Supino plano", GHOST), rows(tp));
	}

	@Test
	public void elementsPhaseSetValuesNotesReplicateChangeAlternativesCollapseDelete() {
		main = TestSupport.login("ana");
		VirtualGymManageTrainPlanAtivity tp = newPlan(1006);
		addFrom(tp, GHOST, "Criar conjunto");
		// A set comes back from the general-info screen as type 8, with its rounds and its
		// exercises in one answer.
		answer(tp, 10000, "type", 8, "name", "Circuito A", "nRondas", 3, "durRondas", 60, "intRondas", 30, "notasCliente", "Sem pausa",
				"objectives", ints(), "parameters", ints(), "exercises", list(exercise(6, "Burpees", 1, "2", "Repetições", "15")));

		addFrom(tp, GHOST, "Criar fase");
		// The phase menu offers three named phases and a new one.
		assertEquals(Arrays.asList("Aquecimento", "Parte principal", "Retorno à calma", "Nova fase"), items(ShadowAlertDialog.getLatestAlertDialog()));
		choose("Aquecimento");
		addFrom(tp, "fase:Aquecimento", "Adicionar exercício");
		answer(tp, 30000, "addedExercises", list(exercise(2, "Agachamento", 3, "1", "Séries", "4", "2", "Repetições", "10")));
		// An exercise added from a phase row carries that phase's id in idFase.
		assertEquals(item(tp, "fase:Aquecimento").id, item(tp, "Agachamento").idFase);
		assertEquals(Arrays.asList("set:Circuito A", "Burpees", GHOST, "fase:Aquecimento", "Agachamento", GHOST, GHOST), rows(tp));

		popup(tp, "Agachamento", R.id.itemEdit);
		// The values answer holds only Séries 5, so Repetições disappears from the info, and
		// material id 1 shows as Halteres.
		answer(tp, 40000, "prescriptionParameters", exercise(0, "", 0, "1", "Séries", "5").subItems, "observacoes", "Costas direitas", "materials", ints(1));
		assertEquals("•   Séries: 5\n•   Materiais: Halteres; ", info(tp, "Agachamento"));
		// Replicating inserts a second Agachamento. pos finds the first one, so the change below
		// replaces that copy.
		popup(tp, "Agachamento", R.id.itemRepExe);
		// a set edited just before: the exchange still goes to the exercise
		addFrom(tp, "set:Circuito A", "Editar conjunto");
		answer(tp, 10000, "type", 7, "name", "Circuito", "nRondas", 4, "durRondas", 60, "intRondas", 30, "notasCliente", "Sem pausa",
				"objectives", ints(), "parameters", ints(), "exercises", list(exercise(6, "Burpees", 1), exercise(7, "Prancha", 1)));
		assertEquals(4, item(tp, "set:Circuito").nRondas);
		popup(tp, "Agachamento", R.id.itemChangeExe);
		answer(tp, 30000, "addedExercises", list(exercise(3, "Remada sentada", 3)));
		popup(tp, "Remada sentada", R.id.itemObs);
		editText(supportDialog().getWindow().getDecorView()).setText("Cotovelos junto ao corpo");
		press(DialogInterface.BUTTON_POSITIVE);
		// a picker left without a choice: the next pick still becomes an alternative
		addFrom(tp, "fase:Aquecimento", "Adicionar exercício");
		// A cancelled result with no data, as when the picker is left without a choice.
		shadowOf(tp).receiveResult(shadowOf(tp).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		popup(tp, "Agachamento", R.id.itemAddEq);
		answer(tp, 30000, "addedExercises", list(exercise(1, "Supino plano", 3)));
		// The replaced copy is now Remada sentada, and the other Agachamento has its new
		// alternative right after it.
		assertEquals(Arrays.asList("set:Circuito", "Burpees", "Prancha", GHOST, "fase:Aquecimento", "Remada sentada", "Agachamento",
				"exerciseEq:Supino plano", GHOST, GHOST), rows(tp));

		// collapse an exercise (hides its alternatives), then a set (hides its members)
		row(tp, "Agachamento").performClick();
		// With the exercise tapped just above, tapping the set row as well collapses both; the
		// next two taps expand them again.
		row(tp, "set:Circuito").performClick();
		assertEquals(Arrays.asList("set:Circuito", "fase:Aquecimento", "Remada sentada", "Agachamento", GHOST, GHOST), rows(tp));
		row(tp, "Agachamento").performClick();
		row(tp, "set:Circuito").performClick();
		// A listing of the plan from TrainingPlanRulesTest.dump, taken before saving and compared
		// after reload.
		List<String> built = TrainingPlanRulesTest.dump(tp);
		save(tp);
		tp = openPlan(1006, 0);
		assertEquals(built, TrainingPlanRulesTest.dump(tp));

		popup(tp, "Remada sentada", R.id.itemDelete);
		// Removing a set also removes its members and its add row.
		addFrom(tp, "set:Circuito", "Remover conjunto");
		assertEquals(Arrays.asList("fase:Aquecimento", "Agachamento", "exerciseEq:Supino plano", GHOST, GHOST), rows(tp));
		addFrom(tp, "fase:Aquecimento", "Remover fase");
		// Removing the phase takes its exercises and add row with it, leaving only the top add
		// row.
		assertEquals(Arrays.asList(GHOST), rows(tp));
	}
}
