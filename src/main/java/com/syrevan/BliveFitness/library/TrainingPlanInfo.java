package com.syrevan.BliveFitness.library;

import java.io.Serializable;
import java.util.ArrayList;

/** One of the member's training plans, as the plans list gives it to the plan editor. */
public class TrainingPlanInfo implements Serializable {
	/**
	 * Integer has no default here and stays null until set; the text fields start empty instead.
	 */
	public Integer id_planoTreino;
	public String nomePlano = "";
	public String inicio = "";
	public String fim = "";
	public String observacoes = "";
	public String observacoesProfessor = "";
	public ArrayList<Integer> parametros = new ArrayList<>();
	public ArrayList<Integer> objectivos = new ArrayList<>();
}
