package com.syrevan.BliveFitness;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** Opened from the member list: shows its title (a string resource id) and the member it was handed. */
public class VirtualGymFichaAnamneseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title extra is a string resource id. Without it, ManagerUtilities_11 is used.
		VirtualGymTrainingPlanHistoryActivity.show(this, getString(getIntent().getIntExtra("title", R.string.ManagerUtilities_11)), "");
	}
}
