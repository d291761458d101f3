/*
 * Binds each member item to a list_users_row view, reusing the recycled view when one is given,
 * and writes each field into its own TextView so the tap handler can read it back from the row.
 * Manager lines follow the order of the static managerOrder, and the photo is loaded with Picasso.
 * Row ids are list positions, so they change whenever items are reordered.
 */
package com.syrevan.BliveFitness.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.syrevan.BliveFitness.R;
import com.syrevan.BliveFitness.VirtualGymListUsersActivity;

import java.util.ArrayList;
import java.util.List;

/** The member list's rows; the hidden views carry what the list's row tap reads. */
public class CustomListViewUsersAdapter extends BaseAdapter {

	/**
	 * Order in which manager areas are listed in a row; it must be set before the first getView,
	 * and an area a member has that is missing here is never shown.
	 */
	public static ArrayList<String> managerOrder;

	private Activity activity;
	private List<VirtualGymListUsersActivity.ListViewItem> items;
	private boolean canUpdateManagers = false;

	public CustomListViewUsersAdapter(Activity activity, List<VirtualGymListUsersActivity.ListViewItem> items, VirtualGymListUsersActivity fragment) {
		this.activity = activity;
		this.items = items;
	}

	public void setCanUpdateManagers(boolean canUpdateManagers) {
		this.canUpdateManagers = canUpdateManagers;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Because a recycled row is reused, every view below is set on each call; a skipped field
		// would show the value of whichever member last used the row.
		View row = convertView;
		if (row == null) {
			row = activity.getLayoutInflater().inflate(R.layout.list_users_row, parent, false);
		}
		VirtualGymListUsersActivity.ListViewItem item = items.get(position);
		((TextView) row.findViewById(R.id.itemTextViewNome)).setText(item.name);
		((TextView) row.findViewById(R.id.itemTextViewNumSocio)).setText(item.numSocio);
		((TextView) row.findViewById(R.id.itemTextViewNumSocio2)).setText(item.numSocio + " - " + item.name);
		((TextView) row.findViewById(R.id.itemTextViewEmail)).setText(item.email);
		((TextView) row.findViewById(R.id.itemTextViewDataInscricao)).setText(item.dataInscricao);
		TextView born = row.findViewById(R.id.itemTextViewDataNascimento);
		born.setText(item.dataNascimento);
		// The birth date is also the content description, so accessibility services announce the
		// same value that is shown.
		born.setContentDescription(item.dataNascimento);
		((TextView) row.findViewById(R.id.itemTextViewSexo)).setText(item.sexo);
		((TextView) row.findViewById(R.id.itemTextViewIdPlanoTreino)).setText(item.id_planoTreino);
		((TextView) row.findViewById(R.id.itemTextViewNumEsquema)).setText(item.numEsquema);
		// one "area: nickname" line for each area in managerOrder that the member has a manager in
		StringBuilder managers = new StringBuilder();
		// With managerOrder [A, B, C] and managers {C=x, A=y}, the text is "A: y", a newline, then
		// "C: x"; a newline goes only between lines, never before the first.
		for (String area : managerOrder) {
			if (item.managers.containsKey(area)) {
				managers.append(managers.length() == 0 ? "" : "\n").append(area).append(": ").append(item.managers.get(area));
			}
		}
		TextView managersView = row.findViewById(R.id.itemTextViewManagers);
		managersView.setText(managers);
		// GONE rather than INVISIBLE, so a member with no listed manager leaves no empty space in
		// the row.
		managersView.setVisibility(managers.length() == 0 ? View.GONE : View.VISIBLE);

		ImageView photo = row.findViewById(R.id.itemImageViewExercise);
		// Cancelling any pending load and clearing the image stop a recycled row from showing, or
		// later receiving, the photo of the member it held before.
		Picasso.get().cancelRequest(photo);
		photo.setImageDrawable(null);
		// An empty image string means no photo and leaves the view blank; the field must not be
		// null, since equals is called on it.
		if (!item.image.equals("")) {
			Picasso.get().load(item.image).into(photo);
		}
		return row;
	}
}
