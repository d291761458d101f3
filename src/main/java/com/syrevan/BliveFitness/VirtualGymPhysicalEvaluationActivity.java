package com.syrevan.BliveFitness;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** Opened from the member list: shows its title and the member it was handed. */
public class VirtualGymPhysicalEvaluationActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Shares the member screen. The extra text is empty, so only the title and "Sócio
		// <numSocio>" show.
		VirtualGymTrainingPlanHistoryActivity.show(this, getString(R.string.ManagerUtilities_10), "");
	}
}
