/*
 * Shows the member-number screen through VirtualGymTrainingPlanHistoryActivity.show with this
 * screen's title, then a label and one line per task type description. The static task-type lists
 * are filled elsewhere and only read here, so they must be set before this activity starts.
 */
package com.syrevan.BliveFitness;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

/** Opened from the member list to add a task: shows the member and the task types it may use. */
public class VirtualGymTaskEditorActivity extends AppCompatActivity {

	public static ArrayList<TipoTarefa> todosTiposTarefas;
	public static ArrayList<String> todosTiposTarefasDescs;

	public static class TipoTarefa {
		public Integer id;
		public String desc;
		public int showDateTime, addTask, editTaskHour, editTaskEmp, cancelTask;
		public ArrayList<Integer> duracoes;

		public TipoTarefa(Integer id, String desc, int showDateTime, int addTask, int editTaskHour, int editTaskEmp, int cancelTask, ArrayList<Integer> duracoes) {
			this.id = id;
			this.desc = desc;
			this.showDateTime = showDateTime;
			this.addTask = addTask;
			this.editTaskHour = editTaskHour;
			this.editTaskEmp = editTaskEmp;
			this.cancelTask = cancelTask;
			this.duracoes = duracoes;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With descriptions "A" and "B" the extra text is two newlines, the task-types label, then
		// "\nA\nB"; an empty list leaves just the label.
		String types = "\n\n" + getString(R.string.lu_task_types);
		for (String desc : todosTiposTarefasDescs) {
			types += "\n" + desc;
		}
		VirtualGymTrainingPlanHistoryActivity.show(this, getString(R.string.ManagerUtilities_13), types);
	}
}
