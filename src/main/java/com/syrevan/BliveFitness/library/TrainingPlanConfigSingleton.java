/*
 * Holds one lazily created, process-wide instance with the training-plan settings as lists of
 * Item, and Item also serves as a node in plan trees through its subItems. Items are mutable and
 * shared by reference, so code that needs an independent one calls clone, which copies every field
 * and recurses into the sub-items.
 */
package com.syrevan.BliveFitness.library;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/** The gym's training-plan configuration (filled by ManagerUtilities.startTrainningPlan). */
public class TrainingPlanConfigSingleton {
	private static TrainingPlanConfigSingleton instance;

	/**
	 * Stays 0 until ManagerUtilities.startTrainningPlan stores the server's value.
	 */
	public int prolongamentoPlanoTreino = 0;
	public ArrayList<Item> defaultPlanAlternatives = new ArrayList<>();
	public ArrayList<Item> defaultPlanPhases = new ArrayList<>();
	public ArrayList<Item> objectives = new ArrayList<>();
	public ArrayList<Item> trainingMaterials = new ArrayList<>();

	/**
	 * Created on first use and then kept; every caller shares and changes the same object.
	 */
	public static TrainingPlanConfigSingleton getSingletonInstance() {
		if (instance == null) {
			instance = new TrainingPlanConfigSingleton();
		}
		return instance;
	}

	/**
	 * A plan type, phase, set, exercise ("exercise", alternative "exerciseEq"), group class
	 * ("groupclasses"), prescription value (tag ""), objective or material.
	 */
	public static class Item implements Serializable {
		public Integer id;
		public String desc;
		public String tag = "";
		public int idMainCategory;
		public Integer idFase;
		public Integer idConjunto;
		public Integer elementId;
		/**
		 * Null unless set; clone keeps a null as null rather than making an empty list.
		 */
		public ArrayList<Item> subItems;
		public ArrayList<Integer> objetives = new ArrayList<>();
		public ArrayList<Integer> parameters = new ArrayList<>();
		public ArrayList<Integer> materials = new ArrayList<>();
		public HashMap<String, String> otherParams = new HashMap<>();
		public String observacoes;
		public int nRondas, durRondas, intRondas;
		public String result;
		public boolean addParameter = true;
		public boolean hasDifferentValues;
		public boolean addParametersToMultipleChange;
		private boolean colapsed;

		public Item(int idMainCategory, Integer id, String desc) {
			this(idMainCategory, id, desc, "");
		}

		public Item(int idMainCategory, Integer id, String desc, String tag) {
			this.idMainCategory = idMainCategory;
			this.id = id;
			this.desc = desc;
			// A null tag becomes "", so tag is never null right after construction.
			this.tag = tag == null ? "" : tag;
		}

		public boolean isColapsed() {
			return colapsed;
		}

		public void setColapsed(boolean colapsed) {
			this.colapsed = colapsed;
		}

		/** A deep copy: lists, parameters and sub-items are copied, not shared. */
		@Override
		public Item clone() {
			Item copy = new Item(idMainCategory, id, desc, tag);
			copy.idFase = idFase;
			copy.idConjunto = idConjunto;
			copy.elementId = elementId;
			if (subItems != null) {
				copy.subItems = new ArrayList<>();
				for (Item sub : subItems) {
					// Each sub-item is cloned in turn, so the whole tree below is copied to any
					// depth.
					copy.subItems.add(sub.clone());
				}
			}
			// The elements are Integers and Strings, which cannot change, so new containers
			// holding the same elements keep the copy apart from the original.
			copy.objetives = new ArrayList<>(objetives);
			copy.parameters = new ArrayList<>(parameters);
			copy.materials = new ArrayList<>(materials);
			copy.otherParams = new HashMap<>(otherParams);
			copy.observacoes = observacoes;
			copy.nRondas = nRondas;
			copy.durRondas = durRondas;
			copy.intRondas = intRondas;
			copy.result = result;
			copy.addParameter = addParameter;
			copy.hasDifferentValues = hasDifferentValues;
			copy.addParametersToMultipleChange = addParametersToMultipleChange;
			// The collapsed state is copied too, so a copy shows folded or open like its source.
			copy.colapsed = colapsed;
			return copy;
		}
	}
}
