/*
 * Edits the dynamic filters in place: the list dialog and each type dialog write straight into the
 * TipoFiltros, Filtro and dynamicFilter objects passed in. The constructor snapshots all of that
 * state first, and restore copies the snapshot back, so cancelling undoes every change made since
 * construction, not only the last dialog's. Each type dialog returns by calling showFilterDialog
 * again, which rebuilds the labels from the current state, and confirm is reached only from the
 * list's OK.
 */
package com.syrevan.BliveFitness.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.syrevan.BliveFitness.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the filter types. A table type opens its options to tick, a free type a typed value, and
 * type 43 (sort order, "key#sortBy") a few choices. A touched type becomes active; OK confirms.
 * Cancel, or dismissing any of its dialogs, puts back the filters as they were when it was opened.
 */
public class DinamicFilterDialog {

	public interface ConfirmInterface {
		void confirm();
	}

	/**
	 * Entry i here pairs with entry i of R.array.lu_sort_labels; both the label lookup and the
	 * single-choice dialog depend on that shared order.
	 */
	static final String[] SORT_KEYS = {"numSocio#1", "numSocio#2", "nome#1", "nome#2"};

	private ConfirmInterface confirmInterface;
	private Activity activity;
	private HashMap<String, List<Filtro>> dynamicFilterKeys;
	private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
	private ArrayList<TipoFiltros> allFilters;
	/**
	 * Each type's active flag and filterResult, kept as elements 0 and 1.
	 */
	private HashMap<TipoFiltros, Object[]> savedTypes = new HashMap<TipoFiltros, Object[]>();
	private HashMap<Filtro, Boolean> savedOptions = new HashMap<Filtro, Boolean>();
	/**
	 * Copied per table in the constructor, so later writes into dynamicFilter do not reach these
	 * copies.
	 */
	private HashMap<String, HashMap<Integer, Boolean>> savedFilter = new HashMap<String, HashMap<Integer, Boolean>>();
	private DialogInterface.OnCancelListener restore = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			for (TipoFiltros tp : allFilters) {
				tp.active = (Boolean) savedTypes.get(tp)[0];
				tp.filterResult = (String) savedTypes.get(tp)[1];
			}
			for (Filtro f : savedOptions.keySet()) {
				f.active = savedOptions.get(f);
			}
			for (String tableName : savedFilter.keySet()) {
				// putAll writes back every saved option id of each table; ids that are not in the
				// snapshot are left as they are.
				dynamicFilter.get(tableName).putAll(savedFilter.get(tableName));
			}
		}
	};

	public DinamicFilterDialog(ConfirmInterface confirmInterface, Activity activity, HashMap<String, List<Filtro>> dynamicFilterKeys,
			HashMap<String, HashMap<Integer, Boolean>> dynamicFilter, ArrayList<TipoFiltros> allFilters) {
		this.confirmInterface = confirmInterface;
		this.activity = activity;
		this.dynamicFilterKeys = dynamicFilterKeys;
		this.dynamicFilter = dynamicFilter;
		this.allFilters = allFilters;
		for (TipoFiltros tp : allFilters) {
			savedTypes.put(tp, new Object[] {tp.active, tp.filterResult});
		}
		for (List<Filtro> options : dynamicFilterKeys.values()) {
			for (Filtro f : options) {
				savedOptions.put(f, f.active);
			}
		}
		for (String tableName : dynamicFilter.keySet()) {
			// A new map per table: storing dynamicFilter's own inner map would make the snapshot
			// change along with it.
			savedFilter.put(tableName, new HashMap<Integer, Boolean>(dynamicFilter.get(tableName)));
		}
	}

	public void showFilterDialog() {
		String[] sortLabels = activity.getResources().getStringArray(R.array.lu_sort_labels);
		String[] labels = new String[allFilters.size()];
		for (int i = 0; i < allFilters.size(); i++) {
			TipoFiltros tp = allFilters.get(i);
			labels[i] = tp.descricao;
			// tableName holds the text "null" for free-value types, not a Java null. An active
			// table type gets the count of ticked options, e.g. two of five ticked gives "desc
			// (2)".
			if (tp.active && !tp.tableName.equals("null")) {
				int ticked = 0;
				for (Filtro f : dynamicFilterKeys.get(tp.tableName)) {
					if (f.active) ticked++;
				}
				labels[i] += " (" + ticked + ")";
			} else if (tp.active && !tp.filterResult.equals("")) {
				// indexOf gives -1 when filterResult is not a sort key, and then the raw value is
				// shown; for type 43 with "nome#1", index 2 picks the third sort label.
				int sort = Arrays.asList(SORT_KEYS).indexOf(tp.filterResult);
				labels[i] += ": " + (tp.idTiposFiltro == 43 && sort >= 0 ? sortLabels[sort] : tp.filterResult);
			}
		}
		new AlertDialog.Builder(activity, R.style.AlertDialogCustom)
				.setTitle(R.string.lu_filters)
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showType(allFilters.get(which));
					}
				})
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Choices were already written as they were made, so OK only tells the
						// caller to apply them.
						confirmInterface.confirm();
					}
				})
				.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A negative button click is not a cancel event, so restore is called by
						// hand here.
						restore.onCancel(dialog);
					}
				})
				.setOnCancelListener(restore)
				.show();
	}

	private void showType(final TipoFiltros tp) {
		// Opening a type makes it active even if nothing is then chosen; cancelling brings back
		// the earlier flag.
		tp.active = true;
		// Cancelling this dialog restores every filter and does not reopen the list.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom).setTitle(tp.descricao).setOnCancelListener(restore);
		DialogInterface.OnClickListener back = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showFilterDialog();
			}
		};
		if (!tp.tableName.equals("null")) {
			final List<Filtro> options = dynamicFilterKeys.get(tp.tableName);
			String[] descs = new String[options.size()];
			boolean[] checked = new boolean[options.size()];
			for (int i = 0; i < options.size(); i++) {
				descs[i] = options.get(i).desc;
				checked[i] = options.get(i).active;
			}
			builder.setMultiChoiceItems(descs, checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					options.get(which).active = isChecked;
					// Each tick updates both the option's flag, which the list counts for its
					// label, and the table's id map; dynamicFilter must already hold a map for
					// this table.
					dynamicFilter.get(tp.tableName).put(options.get(which).id, isChecked);
				}
			});
			builder.setPositiveButton("OK", back);
		} else if (tp.idTiposFiltro == 43) {
			// A filterResult that is not a sort key gives -1, so no choice is preselected.
			builder.setSingleChoiceItems(R.array.lu_sort_labels, Arrays.asList(SORT_KEYS).indexOf(tp.filterResult), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					tp.filterResult = SORT_KEYS[which];
					// A single-choice click does not close the dialog by itself, so it is
					// dismissed before the list is shown again.
					dialog.dismiss();
					showFilterDialog();
				}
			});
		} else {
			final EditText input = new EditText(activity);
			input.setText(tp.filterResult);
			builder.setView(input);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The text is stored as typed; an empty string leaves the type active but with
					// no value after its label.
					tp.filterResult = input.getText().toString();
					showFilterDialog();
				}
			});
		}
		builder.show();
	}
}
