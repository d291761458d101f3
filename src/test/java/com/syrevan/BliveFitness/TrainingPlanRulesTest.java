/*
 * Robolectric tests drive the training-plan editor activity through its rows, option dialogs, row
 * popup menus, drag events, multi-selection mode, action-bar menu and back key, then check the
 * in-memory plan, toasts, dialogs and what comes back after saving and reopening. The helpers here
 * flatten a plan into indented text lines, drop one laid-out row onto another, collect the entries
 * of an options dialog or the visible titles of a menu, and find a nested menu item by its title
 * path. Each test first stores a login in the static TrainingPlanEditorTest.main, then opens or
 * creates a plan through the imported helpers.
 */
package com.syrevan.BliveFitness;

import static com.syrevan.BliveFitness.TrainingPlanEditorTest.GHOST;
import static com.syrevan.BliveFitness.TrainingPlanEditorTest.addFrom;
import static com.syrevan.BliveFitness.TrainingPlanEditorTest.answer;
import static com.syrevan.BliveFitness.TrainingPlanEditorTest.choose;
import static com.syrevan.BliveFitness.TrainingPlanEditorTest.exercise;
import static com.syrevan.BliveFitness.TrainingPlanEditorTest.info;
import static com.syrevan.BliveFitness.TrainingPlanEditorTest.ints;
import static com.syrevan.BliveFitness.TrainingPlanEditorTest.item;
import static com.syrevan.BliveFitness.TrainingPlanEditorTest.items;
import static com.syrevan.BliveFitness.TrainingPlanEditorTest.list;
import static com.syrevan.BliveFitness.TrainingPlanEditorTest.newPlan;
import static com.syrevan.BliveFitness.TrainingPlanEditorTest.openPlan;
import static com.syrevan.BliveFitness.TrainingPlanEditorTest.plans;
import static com.syrevan.BliveFitness.TrainingPlanEditorTest.pos;
import static com.syrevan.BliveFitness.TrainingPlanEditorTest.press;
import static com.syrevan.BliveFitness.TrainingPlanEditorTest.row;
import static com.syrevan.BliveFitness.TrainingPlanEditorTest.rows;
import static com.syrevan.BliveFitness.TrainingPlanEditorTest.save;
import static com.syrevan.BliveFitness.TrainingPlanEditorTest.supportDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.syrevan.BliveFitness.library.TrainingPlanConfigSingleton.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/** Drag and drop, multi-edit, predefined plans, leaving, and the rules the editor rests on. */
@RunWith(RobolectricTestRunner.class)
public class TrainingPlanRulesTest {

	/** Every type with its elements, values and notes (not the ids the server gives on saving). */
	static List<String> dump(VirtualGymManageTrainPlanAtivity tp) {
		// Plan types and their element lists are read as parallel lists by the same index, so
		// exercises needs at least as many entries as tiposPlanos.
		List<String> out = new ArrayList<>();
		for (int i = 0; i < tp.tiposPlanos.size(); i++) {
			Item type = tp.tiposPlanos.get(i);
			// The objectives and parameters collections are joined through their toString, so a
			// change in their order changes the line.
			out.add("type " + type.desc + type.objetives + type.parameters);
			dump(out, "  ", tp.exercises.get(i));
		}
		return out;
	}

	/**
	 * Recursive: each level of subItems adds two spaces of indent, and a null list ends that
	 * branch without output.
	 */
	static void dump(List<String> out, String indent, List<Item> items) {
		if (items == null) {
			return;
		}
		for (Item it : items) {
			// A null note and an empty note give the same line, so the round-trip comparison does
			// not tell them apart.
			String line = indent + it.tag + " " + it.desc + " obs=" + (it.observacoes == null ? "" : it.observacoes);
			// An empty tag marks a prescribed value, printed as id, name and result; for example "
			// 2 Repetições=10" is a value four spaces deep under a top-level exercise.
			if (it.tag.equals("")) {
				line = indent + it.id + " " + it.desc + "=" + it.result;
			} else if (it.tag.startsWith("exercise")) {
				line += " #" + it.id + " cat" + it.idMainCategory + " mat" + it.materials;
			} else if (it.tag.equals("groupclasses")) {
				// Copying into a TreeMap sorts the keys, so the line does not depend on the
				// iteration order of otherParams.
				line += " #" + it.id + new TreeMap<>(it.otherParams);
			} else {
				// Every other tag, such as sets and phases, prints its objectives, parameters and
				// the three round values.
				line += " " + it.objetives + it.parameters + " rounds " + it.nRondas + "/" + it.durRondas + "/" + it.intRondas;
			}
			out.add(line);
			dump(out, indent + "  ", it.subItems);
		}
	}

	/** Long-presses one row, then drops it on another (a laid-out row of the list). */
	static void drag(VirtualGymManageTrainPlanAtivity tp, String from, String to) {
		// The long click starts the drag on the source row; the drop below then lands on the
		// target view.
		row(tp, from).performLongClick();
		ListView list = tp.listExercisesListView;
		// The list is measured and laid out at a fixed 480 by 4000 so its rows exist as children;
		// without a layout, getChildAt would give null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		// Children are indexed from the first visible row, so the adapter position is shifted by
		// getFirstVisiblePosition.
		View target = list.getChildAt(pos(tp, to) - list.getFirstVisiblePosition());
		// Only the target view receives the events, and no drop coordinates are set.
		target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build());
		target.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());
	}

	static List<String> options(VirtualGymManageTrainPlanAtivity tp, int position, boolean ghost) {
		// A fresh row view is built from the adapter for the position, so the check does not
		// depend on which rows are laid out.
		View row = tp.adapter.getView(position, null, tp.listExercisesListView);
		(ghost ? row : row.findViewById(R.id.imageViewOptions)).performClick();
		return items(ShadowAlertDialog.getLatestAlertDialog());
	}

	static List<String> visible(Menu menu) {
		List<String> res = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			// Hidden items are skipped, so the result lists only what the user would see for that
			// row type.
			if (menu.getItem(i).isVisible()) {
				res.add(menu.getItem(i).getTitle().toString());
			}
		}
		return res;
	}

	/** The editor's options menu (in the action bar), once the predefined plans have arrived. */
	static Menu menu(VirtualGymManageTrainPlanAtivity tp) {
		android.support.v7.widget.Toolbar bar = tp.findViewById(android.support.v7.appcompat.R.id.action_bar);
		// Waits until the bar has at least three items and the third one's submenu is filled,
		// since that submenu fills in later than the bar.
		TestSupport.waitFor(() -> bar.getMenu().size() > 2 && bar.getMenu().getItem(2).getSubMenu().size() > 0);
		return bar.getMenu();
	}

	/**
	 * Follows the titles one level per step, taking the first match at each level; path needs at
	 * least one title.
	 */
	static MenuItem menuItem(Menu menu, String... path) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(path[0])) {
				return path.length == 1 ? menu.getItem(i) : menuItem(menu.getItem(i).getSubMenu(), Arrays.copyOfRange(path, 1, path.length));
			}
		}
		// A missing title fails the test and names the visible titles at that level.
		throw new AssertionError(path[0] + " not in " + visible(menu));
	}

	@Test
	public void aSavedPlanRoundTripsAndTheElementsListShowsIt() {
		TrainingPlanEditorTest.main = TestSupport.login("ana");
		VirtualGymManageTrainPlanAtivity tp = openPlan(1001, 0);
		List<String> loaded = dump(tp);
		// Four spaces deep means the alternative sits under an exercise of the first type.
		assertTrue(loaded.contains("    exerciseEq Remada sentada obs= #3 cat3 mat[]"));
		// a value unticked on the values screen is not saved
		row(tp, "Supino plano").findViewById(R.id.imageViewEditExercise).performClick();
		VirtualGymManageExercisesValuesActivity values = TestSupport.startNext(tp, VirtualGymManageExercisesValuesActivity.class);
		((CheckBox) TrainPlanScreensTest.valueRow(values, 1).getChildAt(0)).setChecked(false);
		values.findViewById(R.id.buttonExerciseValuesSave).performClick();
		TrainPlanScreensTest.answer(tp, values);
		// remove is true only if that value line was loaded, so the expected dump after reopening
		// is the loaded one without it.
		assertTrue(loaded.remove("    2 Repetições=10"));
		save(tp);
		tp = openPlan(1001, 0);
		assertEquals(loaded, dump(tp));
		// The elements list names each exercise and class with its type letter and, where present,
		// its set or phase.
		assertEquals(Arrays.asList("A · Supino plano", "A · Remada sentada", "A · Zumba", "A · Circuito A", "A · Circuito A · Burpees",
				"A · Aquecimento · Passadeira", "B · Agachamento"), TrainingPlanEditorTest.elementsList.names);
	}

	@Test
	public void optionsOfGhostPhaseAndSetRows() {
		TrainingPlanEditorTest.main = TestSupport.login("ana");
		VirtualGymManageTrainPlanAtivity tp = openPlan(1001, 0);
		// Supino, its alternative, Zumba, set, Burpees, set ghost, phase, Passadeira, phase ghost, top ghost
		assertEquals(Arrays.asList("Criar fase", "Adicionar exercício", "Adicionar aula de grupo", "Adicionar conjunto", "Criar conjunto"), options(tp, 9, true));
		assertEquals(Arrays.asList("Adicionar exercício", "Adicionar aula de grupo", "Adicionar conjunto", "Criar conjunto"), options(tp, 8, true));
		// The set's ghost offers neither phases nor sets, as a set cannot hold another set.
		assertEquals(Arrays.asList("Adicionar exercício", "Adicionar aula de grupo"), options(tp, 5, true));
		assertEquals(Arrays.asList("Adicionar exercício", "Adicionar aula de grupo", "Adicionar conjunto", "Criar conjunto", "Editar fase", "Remover fase"),
				options(tp, 6, false));
		assertEquals(Arrays.asList("Adicionar exercício", "Adicionar aula de grupo", "Editar conjunto", "Remover conjunto"), options(tp, 3, false));

		// adding through the set's ghost: no sets offered, the exercise joins the set
		options(tp, 5, true);
		choose("Adicionar exercício");
		Intent sent = answer(tp, 30000, "addedExercises", list(exercise(7, "Prancha", 1)));
		// Adding through a set's ghost sends hideSets, so the catalogue screen is asked not to
		// offer sets.
		assertTrue(sent.getBooleanExtra("hideSets", false));
		assertEquals(item(tp, "set:Circuito A").id, item(tp, "Prancha").idConjunto);
		// a catalogue set through the phase's ghost: it and its members join the phase
		options(tp, pos(tp, "Passadeira") + 1, true);
		choose("Adicionar conjunto");
		Item core = new Item(0, 2, "Core e alongamentos", "set");
		core.subItems = list(exercise(9, "Alongamento do quadricípite", 4));
		// The member already carries the catalogue set's id; the check below shows it still lands
		// in the phase.
		core.subItems.get(0).idConjunto = 2;
		// A catalogue set added this way is sent with openSet.
		assertTrue(answer(tp, 30000, "addedExercises", list(core)).getBooleanExtra("openSet", false));
		assertEquals(item(tp, "fase:Aquecimento").id, item(tp, "Alongamento do quadricípite").idFase);
		assertEquals(item(tp, "fase:Aquecimento").id, item(tp, "set:Core e alongamentos").idFase);

		// the row menus of a group class, an exercise in a set and an alternative
		row(tp, "groupclasses:Zumba").findViewById(R.id.imageViewOptions).performClick();
		// Each row kind has its own menu: a group class keeps only notes and removal, an
		// alternative only values and removal.
		assertEquals(Arrays.asList("Observações", "Remover aula de grupo"), visible(ShadowPopupMenu.getLatestPopupMenu().getMenu()));
		row(tp, "Prancha").findViewById(R.id.imageViewOptions).performClick();
		assertEquals(Arrays.asList("Editar valores", "Trocar exercício", "Replicar exercício", "Observações", "Remover exercício"),
				visible(ShadowPopupMenu.getLatestPopupMenu().getMenu()));
		row(tp, "exerciseEq:Remada sentada").findViewById(R.id.imageViewOptions).performClick();
		assertEquals(Arrays.asList("Editar valores", "Remover exercício"), visible(ShadowPopupMenu.getLatestPopupMenu().getMenu()));
	}

	@Test
	public void dragAndDropBetweenPlacesAndRefusedDrops() {
		TrainingPlanEditorTest.main = TestSupport.login("ana");
		VirtualGymManageTrainPlanAtivity tp = openPlan(1001, 0);
		// Dropping onto a row inside a phase moves the dragged element into that phase.
		drag(tp, "groupclasses:Zumba", "Passadeira");
		assertEquals(item(tp, "fase:Aquecimento").id, item(tp, "groupclasses:Zumba").idFase);
		drag(tp, "Passadeira", GHOST); // the set's ghost, the first one
		assertEquals(item(tp, "set:Circuito A").id, item(tp, "Passadeira").idConjunto);
		// Moving a set carries its members with it, as the expected row order shows.
		drag(tp, "set:Circuito A", "Supino plano");
		assertEquals(Arrays.asList("set:Circuito A", "Burpees", "Passadeira", GHOST, "Supino plano", "exerciseEq:Remada sentada",
				"fase:Aquecimento", "groupclasses:Zumba", GHOST, GHOST), rows(tp));

		// Each drop that would nest a phase or a set is refused with its own toast.
		drag(tp, "fase:Aquecimento", "Burpees");
		assertEquals("Não é possível colocar uma fase dentro de um conjunto.", ShadowToast.getTextOfLatestToast());
		drag(tp, "set:Circuito A", "Burpees");
		assertEquals("Não é possível colocar um conjunto dentro de outro conjunto.", ShadowToast.getTextOfLatestToast());
		drag(tp, "fase:Aquecimento", "groupclasses:Zumba");
		assertEquals("Não é possível colocar uma fase dentro de outra fase.", ShadowToast.getTextOfLatestToast());
		// The row order is captured after the refused drops and must survive saving and reopening
		// unchanged.
		List<String> moved = rows(tp);
		save(tp);
		tp = openPlan(1001, 0);
		assertEquals(moved, rows(tp));
	}

	@Test
	public void multiSelectionEditCopiesOnlyTickedValues() {
		TrainingPlanEditorTest.main = TestSupport.login("ana");
		VirtualGymManageTrainPlanAtivity tp = newPlan(1008);
		tp.imageViewEditType.performClick();
		choose("Adicionar elemento");
		choose("Adicionar exercício");
		answer(tp, 30000, "addedExercises", list(exercise(1, "Supino plano", 3, "1", "Séries", "3", "2", "Repetições", "12"),
				exercise(2, "Agachamento", 3, "1", "Séries", "4", "2", "Repetições", "10", "3", "Carga (kg)", "60")));
		// a set created just before does not take the multi-edit's result
		addFrom(tp, GHOST, "Criar conjunto");
		answer(tp, 10000, "type", 8, "name", "Circuito", "objectives", ints(), "parameters", ints(), "exercises", list());
		// Multi-selection mode shows the shared edit link and a checkbox on each exercise row.
		tp.imageButtonMultipleSelection.performClick();
		assertEquals(View.VISIBLE, tp.textViewEditParameters.getVisibility());
		for (String name : new String[] {"Supino plano", "Agachamento"}) {
			View box = row(tp, name).findViewById(R.id.checkboxExercise);
			assertEquals(View.VISIBLE, box.getVisibility());
			box.performClick();
		}
		tp.textViewEditParameters.performClick();
		Intent sent = shadowOf(tp).peekNextStartedActivityForResult().intent;
		// The parameters sent are the union of both exercises in first-seen order: Séries,
		// Repetições, then Carga (kg), which only Agachamento has.
		List<Item> shared = (List<Item>) sent.getSerializableExtra("prescriptionParameters");
		assertEquals("Séries Repetições Carga (kg)", shared.get(0).desc + " " + shared.get(1).desc + " " + shared.get(2).desc);
		// Séries differ (3 against 4), so it is flagged; Carga has a single value, so it is not.
		assertTrue(shared.get(0).hasDifferentValues);
		assertFalse(shared.get(2).hasDifferentValues);
		// numberPerId counts how many selected exercises carry each parameter id; Séries, id 1, is
		// on both.
		assertEquals(2, (int) ((java.util.HashMap<Integer, Integer>) sent.getSerializableExtra("numberPerId")).get(1));

		ArrayList<Item> values = exercise(0, "", 0, "1", "Séries", "5", "2", "Repetições", "8").subItems;
		// Repetições is unticked, so only Séries 5 is applied: Supino keeps 12 repetitions,
		// Agachamento keeps 10 and its 60 kg.
		values.get(1).addParameter = false;
		answer(tp, 40000, "prescriptionParameters", values);
		tp.imageButtonSingleSelection.performClick();
		assertEquals("•   Séries: 5\n•   Repetições: 12\n", info(tp, "Supino plano"));
		assertEquals("•   Séries: 5\n•   Repetições: 10\n•   Carga (kg): 60\n", info(tp, "Agachamento"));
	}

	@Test
	public void predefinedPlansMenuLoadsAskingWhenChangedAndSavesAsPredefined() {
		TrainingPlanEditorTest.main = TestSupport.login("ana");
		VirtualGymManageTrainPlanAtivity tp = newPlan(1009);
		Menu menu = menu(tp);
		// Only one category is visible under the predefined plans at this point.
		assertEquals(Arrays.asList("Hipertrofia"), visible(menuItem(menu, "Planos predefinidos").getSubMenu()));
		// Loading into an empty new plan replaces it without asking; the wait is for the loaded
		// plan's two types.
		tp.onOptionsItemSelected(menuItem(menu, "Planos predefinidos", "Hipertrofia", "Hipertrofia base"));
		TestSupport.waitFor(() -> tp.tiposPlanos.size() == 2);
		assertEquals(Arrays.asList("Supino plano", GHOST), rows(tp));

		MenuItem club = menuItem(menu, "Planos do clube", "Blive Lisboa", "Perda de peso", "Emagrecer no clube");
		tp.onOptionsItemSelected(club);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("O plano atual será substituído por \"Emagrecer no clube\". Deseja continuar?", shadowOf(question).getMessage().toString());
		// The neutral button cancels, so the plan keeps its two types.
		question.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals(2, tp.tiposPlanos.size());
		tp.onOptionsItemSelected(club);
		// Confirming replaces the whole plan with the club plan's single Cardio type.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> tp.tiposPlanos.size() == 1);
		assertEquals("Cardio\nSem objetivos", tp.buttonChoosePlanType.getText().toString());
		assertEquals(Arrays.asList("Passadeira", GHOST), rows(tp));

		tp.imageButtonEditGeneralInfo.performClick();
		// The general info is answered with new values before saving it as a predefined plan.
		answer(tp, 10000, "type", 1, "name", "Base de resistência", "inicio", tp.inicio, "fim", tp.fim, "notasCliente", "", "notasProf", "",
				"objectives", ints(3), "parameters", ints());
		tp.onOptionsItemSelected(menuItem(menu, "Guardar como predefinido"));
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Plano de treino guardado.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// Saving as predefined shows a confirmation but leaves the editor open.
		assertFalse(tp.isFinishing());

		VirtualGymManageTrainPlanAtivity next = newPlan(1012);
		// menuItem throws if the saved plan is not in the new editor's menu, so this line is the
		// assertion.
		menuItem(menu(next), "Planos predefinidos", "Resistência", "Base de resistência");
	}

	@Test
	public void leavingWithChangesAsks() {
		TrainingPlanEditorTest.main = TestSupport.login("ana");
		VirtualGymManageTrainPlanAtivity tp = newPlan(1011);
		// With no change the editor finishes without a dialog.
		tp.onBackPressed();
		assertTrue(tp.isFinishing());

		tp = newPlan(1011);
		tp.imageViewAddType.performClick();
		// Adding a type counts as a change, so leaving now asks through the save-and-leave dialog.
		choose("B");
		tp.onBackPressed();
		assertEquals("Guardar e sair", ((android.widget.TextView) supportDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		// Neutral keeps editing; negative below leaves without saving, so the list still holds
		// only the existing plan.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(tp.isFinishing());
		tp.onBackPressed();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(tp.isFinishing());
		assertEquals(Arrays.asList("Novo plano"), items(plans(1011)));

		tp = newPlan(1011);
		tp.imageViewAddType.performClick();
		choose("B");
		tp.onBackPressed();
		// Positive saves before leaving, so the finish comes later and the plan count grows to
		// two.
		press(DialogInterface.BUTTON_POSITIVE);
		// tp is reassigned, so the lambda needs a final copy.
		final VirtualGymManageTrainPlanAtivity saving = tp;
		TestSupport.waitFor(saving::isFinishing);
		assertEquals(2, items(plans(1011)).size());
	}
}
