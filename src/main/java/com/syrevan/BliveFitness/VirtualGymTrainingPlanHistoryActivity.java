package com.syrevan.BliveFitness;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/** Opened from the member list: shows its title and the member it was handed. */
public class VirtualGymTrainingPlanHistoryActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		show(this, getString(R.string.ManagerUtilities_9), "");
	}

	/** Shared by the screens the member list only starts: title, then "Sócio <numSocio>" and any extra text. */
	static void show(AppCompatActivity activity, String title, String extra) {
		// Each caller must have been started with a "numSocio" extra, because the text reads it
		// from the intent's extras. Extra text follows the number directly, so it has to bring its
		// own line breaks.
		activity.setContentView(R.layout.lu_member_screen);
		activity.setTitle(title);
		((TextView) activity.findViewById(R.id.luScreenText)).setText(activity.getString(R.string.VirtualGymListUsersActivity_3)
				+ activity.getIntent().getExtras().get("numSocio") + extra);
	}
}
