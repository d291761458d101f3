package com.syrevan.BliveFitness;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** Opened from the member list: shows its title (the inquiry type) and the member it was handed. */
public class VirtualGymInquiryHistoryActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unlike the anamnesis screen, this title is a plain string, and it is null when the extra
		// is absent.
		VirtualGymTrainingPlanHistoryActivity.show(this, getIntent().getStringExtra("title"), "");
	}
}
