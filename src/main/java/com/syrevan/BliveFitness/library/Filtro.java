package com.syrevan.BliveFitness.library;

/** One option of a filter list (or a task type's permissions, when the member list reads task types). */
public class Filtro {

	public Integer id;
	public String desc;
	public boolean active;
	/**
	 * These are read only when the list holds task types. Plain filter options leave them at 0.
	 */
	public int addTask, editTaskHour, editTaskEmp, cancelTask, reopenTask;

	public Filtro(Integer id, String desc, boolean active) {
		this.id = id;
		this.desc = desc;
		this.active = active;
	}
}
