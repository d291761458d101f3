/*
 * Loads a member's training plans over the REST API and lets the staff user pick one.
 * startTrainningPlan sends the request with the stored token, fills TrainingPlanConfigSingleton
 * and replaces the plan list in ListaPlanoTreino from the answer, then showPlans builds a dialog
 * from that same list. A picked plan is handed to the Observer, while the extra last choice starts
 * VirtualGymManageTrainPlanAtivity to create a plan. A request failure, a failure flag or any
 * parsing error ends in the no-communication message dialog.
 */
package com.syrevan.BliveFitness.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.BliveFitness.R;
import com.syrevan.BliveFitness.VirtualGymManageTrainPlanAtivity;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Member actions shared by the staff screens: here, opening a member's training plans. */
public class ManagerUtilities {

	/**
	 * Only genericOperation is called in this class, with action 1 for a chosen plan.
	 */
	public interface Observer {
		void onSelectedProf(Funcionario funcionario);
		void onSelectedArea(SpinnerItem spinnerItem);
		void onSelectedAreaAndProf(SpinnerItem spinnerItem, Funcionario funcionario);
		void genericOperation(SpinnerItem spinnerItem, int action);
	}

	/**
	 * An id with its label; here it carries a chosen plan's id and name to the observer.
	 */
	public static class SpinnerItem {
		public int id;
		public String desc;

		public SpinnerItem(int id, String desc) {
			this.id = id;
			this.desc = desc;
		}
	}

	public static class Funcionario {
	}

	public static ArrayList<SpinnerItem> spinnerItems;

	Context context;
	LayoutInflater inflater;
	Observer observer;

	/**
	 * context is used to read preferences, show the dialogs and start the editor activity, so it
	 * must be able to do all three.
	 */
	public ManagerUtilities(Context context, LayoutInflater inflater, Observer observer) {
		this.context = context;
		this.inflater = inflater;
		this.observer = observer;
	}

	/**
	 * Fetches the member's plans and the plan configuration, then offers the plans and "new plan".
	 * A plan goes to the observer (action 1); "new plan" opens the editor to create one.
	 */
	public void startTrainningPlan(final int numSocio, final String nome) {
		// The token is read from shared preferences on every call and set as RestClient's shared
		// token before the request, so the request carries the latest saved value.
		RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		RequestParams params = new RequestParams();
		params.put("numSocio", numSocio);
		RestClient.get("apiTrainingPlan.php?method=getTrainingPlansOfClient", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				try {
					JSONObject json = new JSONObject(new String(response, "UTF-8"));
					// optInt gives 0 when the flag is absent, so a missing flag counts as failure
					// too.
					if (json.optInt("successGetTrainingPlansOfClient") != 1) {
						showMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
						return;
					}
					// Config fields are set one by one; if a later key is missing, the exception
					// lands in the catch but fields set earlier keep their new values.
					JSONObject conf = json.getJSONObject("configuration");
					TrainingPlanConfigSingleton config = TrainingPlanConfigSingleton.getSingletonInstance();
					config.prolongamentoPlanoTreino = conf.getInt("prolongamentoPlanoTreino");
					config.objectives = readItems(conf.getJSONArray("objectives"));
					config.trainingMaterials = readItems(conf.getJSONArray("trainingMaterials"));
					config.defaultPlanAlternatives = readItems(conf.getJSONArray("defaultPlanAlternatives"));
					config.defaultPlanPhases = readItems(conf.getJSONArray("defaultPlanPhases"));

					ListaPlanoTreino lista = ListaPlanoTreino.getSingletonInstance();
					// A fresh list replaces the old one, so plans of a previously opened member do
					// not remain; code still holding the old list keeps its old contents.
					lista.planos = new ArrayList<>();
					JSONArray plans = json.getJSONArray("trainingPlans");
					for (int i = 0; i < plans.length(); i++) {
						JSONObject row = plans.getJSONObject(i);
						TrainingPlanInfo info = new TrainingPlanInfo();
						info.id_planoTreino = row.getInt("idPlanoTreino");
						info.nomePlano = row.getString("nomePlano");
						info.inicio = row.getString("dataInicio");
						info.fim = row.getString("dataFim");
						info.observacoes = row.getString("observacoes");
						info.observacoesProfessor = row.getString("observacoesProfessor");
						JSONObject global = row.getJSONObject("planGlobalParameters");
						info.objectivos = readInts(global.getJSONArray("objetives"));
						info.parametros = readInts(global.getJSONArray("globalParameters"));
						lista.planos.add(info);
					}
					// showPlans reads back the list just stored in ListaPlanoTreino, so it runs
					// only after every plan has been parsed.
					showPlans(numSocio, nome);
				} catch (Exception e) {
					showMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
				showMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
			}
		});
	}

	private void showPlans(final int numSocio, String nome) {
		final ArrayList<TrainingPlanInfo> planos = ListaPlanoTreino.getSingletonInstance().planos;
		// One slot more than there are plans, the last holding the new-plan entry: with two plans,
		// choices 0 and 1 are plans and 2 is the new plan.
		String[] options = new String[planos.size() + 1];
		for (int i = 0; i < planos.size(); i++) {
			options[i] = planos.get(i).nomePlano + " (" + planos.get(i).inicio + " - " + planos.get(i).fim + ")";
		}
		options[planos.size()] = context.getString(R.string.tp_new_plan);
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.tp_plans_title) + (nome == null || nome.equals("") ? "" : " - " + nome))
				.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A choice below the plan count is a plan, found by its position in the
						// list.
						if (which < planos.size()) {
							observer.genericOperation(new SpinnerItem(planos.get(which).id_planoTreino, planos.get(which).nomePlano), 1);
						} else {
							Intent intent = new Intent(context, VirtualGymManageTrainPlanAtivity.class);
							intent.putExtra("edit", false);
							intent.putExtra("numSocio", numSocio);
							// The new scheme number is the plan count plus one, e.g. 3 when the
							// member has two plans.
							intent.putExtra("numEsquema", planos.size() + 1);
							context.startActivity(intent);
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create().show();
	}

	private void showMessage(String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("Ok", null).create().show();
	}

	/**
	 * Only id and descricao are read from each row; the three-argument Item constructor gives main
	 * category 0 and the empty tag.
	 */
	private static ArrayList<TrainingPlanConfigSingleton.Item> readItems(JSONArray array) throws JSONException {
		ArrayList<TrainingPlanConfigSingleton.Item> items = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject row = array.getJSONObject(i);
			items.add(new TrainingPlanConfigSingleton.Item(0, row.getInt("id"), row.getString("descricao")));
		}
		return items;
	}

	/**
	 * Throws on an element that cannot be read as an int, which startTrainningPlan turns into its
	 * error message.
	 */
	private static ArrayList<Integer> readInts(JSONArray array) throws JSONException {
		ArrayList<Integer> ints = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			ints.add(array.getInt(i));
		}
		return ints;
	}
}
