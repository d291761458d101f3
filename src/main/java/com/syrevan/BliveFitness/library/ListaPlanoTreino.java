package com.syrevan.BliveFitness.library;

import java.util.ArrayList;

/** The plans of the member last opened, cached for the exercise list and the editor. */
public class ListaPlanoTreino {
	private static ListaPlanoTreino instance;

	public ArrayList<TrainingPlanInfo> planos = new ArrayList<>();

	public static ListaPlanoTreino getSingletonInstance() {
		if (instance == null) {
			instance = new ListaPlanoTreino();
		}
		return instance;
	}

	/**
	 * Clears the shared instance, so the next getSingletonInstance starts with an empty plan list.
	 */
	public void removeSingletonInstance() {
		instance = null;
	}
}
