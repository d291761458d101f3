/*
 * Stand-in for the gym's PHP API, training-plan part (apiTrainingPlan.php): not the real API.
 * Holds in memory the plan configuration, the element catalogue (exercises in the four plan
 * classes 1 funcional, 2 cardio, 3 musculação, 4 alongamentos, group classes, sets), the members'
 * plans and the templates (personal: no gyms, an owner; club: gyms, no owner), seeded on every
 * reset. Saved plans are stored as the editor sends them and given back in the shape it reads.
 */
package gymapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TrainingPlanApi {

	static final String CONFIGURATION = """
			{"prolongamentoPlanoTreino":90,
			 "objectives":[{"id":1,"descricao":"Hipertrofia"},{"id":2,"descricao":"Perda de peso"},{"id":3,"descricao":"Resistência"},{"id":4,"descricao":"Flexibilidade"}],
			 "trainingMaterials":[{"id":1,"descricao":"Halteres"},{"id":2,"descricao":"Barra"},{"id":3,"descricao":"Bola suíça"},{"id":4,"descricao":"Elástico"}],
			 "defaultPlanAlternatives":[{"id":1,"descricao":"A"},{"id":2,"descricao":"B"},{"id":3,"descricao":"C"}],
			 "defaultPlanPhases":[{"id":1,"descricao":"Aquecimento"},{"id":2,"descricao":"Parte principal"},{"id":3,"descricao":"Retorno à calma"}]}""";

	// idExercicios, descricao, exerciseMainCategory, s3Filepath, then parameter id and value pairs
	static final Object[][] EXERCISES = {
			{1, "Supino plano", 3, "supino.png", 1, "3", 2, "12", 3, "40"},
			{2, "Agachamento", 3, "agachamento.png", 1, "4", 2, "10", 3, "60"},
			{3, "Remada sentada", 3, "remada.png", 1, "3", 2, "12", 3, "35"},
			{4, "Passadeira", 2, "passadeira.png", 4, "20", 5, "8"},
			{5, "Bicicleta", 2, "bicicleta.png", 4, "15", 6, "6"},
			{6, "Burpees", 1, "burpees.png", 1, "3", 2, "15"},
			{7, "Prancha", 1, "prancha.png", 1, "3", 7, "45"},
			{8, "Alongamento dos isquiotibiais", 4, "isquiotibiais.png", 1, "2", 7, "30"},
			{9, "Alongamento do quadricípite", 4, "quadricipite.png", 1, "2", 7, "30"}};
	static final String[] PARAMETERS = {"", "Séries", "Repetições", "Carga (kg)", "Duração (min)", "Velocidade (km/h)", "Nível", "Duração (s)"};

	// Plans and templates as the editor saves them, with who they belong to.
	static final String SEED = """
			[{"id":21,"numSocio":1001,"planInfo":{"descricao":"Plano de força","dataInicio":"2024-01-08","dataFim":"2024-04-07",
			   "observacoes":"Beber água","observacoesProfessor":"Rever em março","planGlobalParameters":{"objetives":["1"],"globalParameters":[]}},
			  "planAlternatives":[{"descricaoAlternativa":"A","alternativeGlobalParameters":{"objetives":["1"],"globalParameters":[]}},
			                      {"descricaoAlternativa":"B","alternativeGlobalParameters":{"objetives":[],"globalParameters":[]}}],
			  "planPhases":[{"descricaoAlternativa":"A","descricaoFase":"Aquecimento","idFasesPlanoTreino":-1,"phaseGlobalParameters":{"objetives":[],"globalParameters":[]}}],
			  "planElements":[
			   {"descricaoAlternativa":"A","descricaoFase":"","elementId":-1,"elementTag":"exercise","fk_idExercicios":1,"descricaoElemento":"Supino plano",
			    "observacoes":"Controlar a descida","materials":[{"fk_idMateriaisTreino":2}],
			    "prescriptionValues":[{"fk_idParametrosPrescricaoTreino":1,"parametro":"Séries","valorPrescrito":"4"},{"fk_idParametrosPrescricaoTreino":2,"parametro":"Repetições","valorPrescrito":"10"}]},
			   {"descricaoAlternativa":"A","descricaoFase":"","elementId":-2,"elementTag":"exercise","fk_idExercicios":3,"descricaoElemento":"Remada sentada",
			    "observacoes":"","materials":[],"prescriptionValues":[],"pais":[-1]},
			   {"descricaoAlternativa":"A","descricaoFase":"","elementId":-3,"elementTag":"groupClass","fk_idAtividadesGrupo":1,"descricaoElemento":"Zumba",
			    "diaSemana":"2","horas":"18:00","observacoes":""},
			   {"descricaoAlternativa":"A","descricaoFase":"","elementId":-4,"elementTag":"set","fk_idConjuntosTreino":1,"descricaoElemento":"Circuito A",
			    "observacoes":"Sem pausas","numRondas":3,"tempoRonda":60,"intervaloDescanso":30,"setGlobalParameters":{"objetives":[],"globalParameters":[]},
			    "setElementsList":[{"descricaoAlternativa":"A","descricaoFase":"","setElementId":-5,"elementTag":"exercise","fk_idExercicios":6,"descricaoElemento":"Burpees",
			      "observacoes":"","materials":[],"prescriptionValues":[{"fk_idParametrosPrescricaoTreino":2,"parametro":"Repetições","valorPrescrito":"15"}]}]},
			   {"descricaoAlternativa":"A","descricaoFase":"Aquecimento","elementId":-6,"elementTag":"exercise","fk_idExercicios":4,"descricaoElemento":"Passadeira",
			    "observacoes":"","materials":[],"prescriptionValues":[{"fk_idParametrosPrescricaoTreino":4,"parametro":"Duração (min)","valorPrescrito":"10"}]},
			   {"descricaoAlternativa":"B","descricaoFase":"","elementId":-7,"elementTag":"exercise","fk_idExercicios":2,"descricaoElemento":"Agachamento",
			    "observacoes":"","materials":[],"prescriptionValues":[{"fk_idParametrosPrescricaoTreino":1,"parametro":"Séries","valorPrescrito":"4"}]}]},
			 {"id":22,"numSocio":1002,"planInfo":{"descricao":"Plano de cardio","dataInicio":"2024-02-01","dataFim":"2024-05-01","observacoes":"","observacoesProfessor":"",
			   "planGlobalParameters":{"objetives":["2"],"globalParameters":[]}},
			  "planAlternatives":[{"descricaoAlternativa":"A","alternativeGlobalParameters":{"objetives":[],"globalParameters":[]}}],"planPhases":[],
			  "planElements":[{"descricaoAlternativa":"A","descricaoFase":"","elementId":-1,"elementTag":"exercise","fk_idExercicios":5,"descricaoElemento":"Bicicleta",
			    "observacoes":"","materials":[],"prescriptionValues":[{"fk_idParametrosPrescricaoTreino":4,"parametro":"Duração (min)","valorPrescrito":"15"}]}]},
			 {"id":23,"numSocio":1003,"planInfo":{"descricao":"Mobilidade","dataInicio":"2024-03-01","dataFim":"2024-06-01","observacoes":"","observacoesProfessor":"",
			   "planGlobalParameters":{"objetives":["4"],"globalParameters":[]}},
			  "planAlternatives":[{"descricaoAlternativa":"A","alternativeGlobalParameters":{"objetives":[],"globalParameters":[]}}],"planPhases":[],
			  "planElements":[{"descricaoAlternativa":"A","descricaoFase":"","elementId":-1,"elementTag":"exercise","fk_idExercicios":8,"descricaoElemento":"Alongamento dos isquiotibiais",
			    "observacoes":"","materials":[],"prescriptionValues":[{"fk_idParametrosPrescricaoTreino":7,"parametro":"Duração (s)","valorPrescrito":"30"}]}]},
			 {"id":31,"owner":"101","planInfo":{"descricao":"Hipertrofia base","observacoes":"","observacoesProfessor":"","planGlobalParameters":{"objetives":["1"],"globalParameters":[]}},
			  "planAlternatives":[{"descricaoAlternativa":"A","alternativeGlobalParameters":{"objetives":[],"globalParameters":[]}},
			                      {"descricaoAlternativa":"B","alternativeGlobalParameters":{"objetives":[],"globalParameters":[]}}],"planPhases":[],
			  "planElements":[{"descricaoAlternativa":"A","descricaoFase":"","elementId":-1,"elementTag":"exercise","fk_idExercicios":1,"descricaoElemento":"Supino plano",
			    "observacoes":"","materials":[],"prescriptionValues":[{"fk_idParametrosPrescricaoTreino":1,"parametro":"Séries","valorPrescrito":"5"}]},
			   {"descricaoAlternativa":"B","descricaoFase":"","elementId":-2,"elementTag":"exercise","fk_idExercicios":2,"descricaoElemento":"Agachamento",
			    "observacoes":"","materials":[],"prescriptionValues":[{"fk_idParametrosPrescricaoTreino":1,"parametro":"Séries","valorPrescrito":"5"}]}]},
			 {"id":32,"ginasios":[7],"planInfo":{"descricao":"Emagrecer no clube","observacoes":"","observacoesProfessor":"","planGlobalParameters":{"objetives":["2"],"globalParameters":[]}},
			  "planAlternatives":[{"descricaoAlternativa":"Cardio","alternativeGlobalParameters":{"objetives":[],"globalParameters":[]}}],"planPhases":[],
			  "planElements":[{"descricaoAlternativa":"Cardio","descricaoFase":"","elementId":-1,"elementTag":"exercise","fk_idExercicios":4,"descricaoElemento":"Passadeira",
			    "observacoes":"","materials":[],"prescriptionValues":[{"fk_idParametrosPrescricaoTreino":4,"parametro":"Duração (min)","valorPrescrito":"30"}]}]},
			 {"id":33,"owner":"102","planInfo":{"descricao":"Resistência do Rui","observacoes":"","observacoesProfessor":"","planGlobalParameters":{"objetives":["3"],"globalParameters":[]}},
			  "planAlternatives":[{"descricaoAlternativa":"A","alternativeGlobalParameters":{"objetives":[],"globalParameters":[]}}],"planPhases":[],"planElements":[]}]""";

	static void register(StubServer s) {
		final List<JsonObject> plans = new ArrayList<JsonObject>();
		final int[] ids = {100};
		final JsonObject configuration = JsonParser.parseString(CONFIGURATION).getAsJsonObject();
		final JsonObject catalogue = catalogue();

		for (JsonElement e : JsonParser.parseString(SEED).getAsJsonArray()) {
			JsonObject seed = e.getAsJsonObject();
			JsonObject plan = new JsonObject();
			plan.addProperty("idPlanoTreino", seed.get("id").getAsInt());
			plan.add("fk_numSocio", seed.has("numSocio") ? seed.get("numSocio") : JsonNull.INSTANCE);
			plan.add("fk_numFuncionario", seed.has("owner") ? seed.get("owner") : JsonNull.INSTANCE);
			plan.add("ginasios", seed.has("ginasios") ? seed.get("ginasios") : JsonNull.INSTANCE);
			store(plan, seed, catalogue, ids);
			plans.add(plan);
		}

		s.route("apiTrainingPlan.php?method=getTrainingPlansOfClient", r -> {
			JsonArray list = new JsonArray();
			for (JsonObject plan : plans) {
				if (plan.get("fk_numSocio").toString().equals(r.param("numSocio"))) {
					JsonObject row = new JsonObject();
					for (String key : new String[] {"idPlanoTreino", "nomePlano", "dataInicio", "dataFim", "observacoes", "observacoesProfessor", "planGlobalParameters"}) {
						row.add(key, plan.get(key));
					}
					list.add(row);
				}
			}
			JsonObject res = new JsonObject();
			res.addProperty("successGetTrainingPlansOfClient", 1);
			res.add("trainingPlans", list);
			res.add("configuration", configuration);
			return res;
		});

		s.route("apiTrainingPlan.php?method=getPlanElementsCatalogue", r -> catalogue);

		s.route("apiTrainingPlan.php?method=getStandardTrainingPlans", r -> {
			JsonArray list = new JsonArray();
			for (JsonObject plan : plans) {
				boolean personal = plan.get("ginasios").isJsonNull() && plan.get("fk_numFuncionario").isJsonPrimitive()
						&& plan.get("fk_numFuncionario").getAsString().equals(r.param("fk_numFuncionario"));
				boolean club = !plan.get("ginasios").isJsonNull() && plan.get("fk_numFuncionario").isJsonNull();
				if (personal || club) {
					JsonObject row = new JsonObject();
					for (String key : new String[] {"idPlanoTreino", "nomePlano", "ginasios", "fk_numFuncionario", "planGlobalParameters"}) {
						row.add(key, plan.get(key));
					}
					list.add(row);
				}
			}
			JsonObject res = new JsonObject();
			res.addProperty("successGetStandardTrainingPlans", 1);
			res.add("getStandardTrainingPlans", list);
			return res;
		});

		s.route("apiTrainingPlan.php?method=getTrainingPlan", r -> {
			JsonObject plan = find(plans, r.param("fk_idPlanoTreino"));
			JsonObject res = new JsonObject();
			if (plan == null) {
				res.addProperty("successGetTrainingPlan", 0);
				res.addProperty("title", "Plano de treino");
				res.addProperty("message", "O plano de treino não existe.");
				return res;
			}
			res.addProperty("successGetTrainingPlan", 1);
			for (String key : new String[] {"getPlanAlternatives", "getPlanPhases", "getPlanElements"}) {
				res.add(key, plan.get(key));
			}
			return res;
		});

		StubServer.Handler save = r -> {
			String flag = r.query.get("method").equals("createTrainingPlan") ? "successCreateTrainingPlan" : "successUpdateTrainingPlan";
			JsonObject info = r.body.getAsJsonObject("planInfo");
			JsonObject plan;
			if (r.body.has("planType") && r.body.get("planType").getAsString().equals("standard")) {
				// Saved as predefined: a new personal template of the employee.
				plan = new JsonObject();
				plan.add("fk_numSocio", JsonNull.INSTANCE);
				plan.addProperty("fk_numFuncionario", String.valueOf(r.employee.numFuncionario));
				plan.add("ginasios", JsonNull.INSTANCE);
			} else if (flag.equals("successCreateTrainingPlan")) {
				plan = new JsonObject();
				plan.add("fk_numSocio", info.get("fk_numSocio"));
				plan.add("fk_numFuncionario", JsonNull.INSTANCE);
				plan.add("ginasios", JsonNull.INSTANCE);
			} else {
				plan = find(plans, info.has("idPlanoTreino") ? info.get("idPlanoTreino").getAsString() : null);
			}
			JsonObject res = new JsonObject();
			res.addProperty("title", "Plano de treino");
			if (plan == null) {
				res.addProperty(flag, "0");
				res.addProperty("message", "O plano de treino não existe.");
				return res;
			}
			if (!plan.has("idPlanoTreino")) {
				plan.addProperty("idPlanoTreino", ids[0]++);
				plans.add(plan);
			}
			store(plan, r.body, catalogue, ids);
			res.addProperty(flag, "1");
			res.addProperty("message", "Plano de treino guardado.");
			res.addProperty("idPlanoTreino", plan.get("idPlanoTreino").getAsInt());
			return res;
		};
		s.route("apiTrainingPlan.php?method=createTrainingPlan", save);
		s.route("apiTrainingPlan.php?method=updateTrainingPlan", save);
	}

	static JsonObject find(List<JsonObject> plans, String id) {
		for (JsonObject plan : plans) {
			if (plan.get("idPlanoTreino").getAsString().equals(id)) {
				return plan;
			}
		}
		return null;
	}

	/** Replaces the plan's data with what the editor sent, giving new rows their ids. */
	static void store(JsonObject plan, JsonObject body, JsonObject catalogue, int[] ids) {
		JsonObject info = body.getAsJsonObject("planInfo");
		plan.add("nomePlano", info.get("descricao"));
		plan.add("dataInicio", info.has("dataInicio") ? info.get("dataInicio") : JsonNull.INSTANCE);
		plan.add("dataFim", info.has("dataFim") ? info.get("dataFim") : JsonNull.INSTANCE);
		plan.add("observacoes", info.has("observacoes") ? info.get("observacoes") : JsonNull.INSTANCE);
		plan.add("observacoesProfessor", info.has("observacoesProfessor") ? info.get("observacoesProfessor") : JsonNull.INSTANCE);
		plan.add("planGlobalParameters", info.get("planGlobalParameters"));

		JsonArray alternatives = new JsonArray();
		for (JsonElement e : body.getAsJsonArray("planAlternatives")) {
			JsonObject alt = e.getAsJsonObject().deepCopy();
			if (!alt.has("idAlternativasPlanoTreino")) {
				alt.addProperty("idAlternativasPlanoTreino", ids[0]++);
			}
			alternatives.add(alt);
		}
		JsonArray phases = new JsonArray();
		for (JsonElement e : body.getAsJsonArray("planPhases")) {
			JsonObject phase = e.getAsJsonObject().deepCopy();
			if (phase.get("idFasesPlanoTreino").getAsInt() <= 0) {
				phase.addProperty("idFasesPlanoTreino", ids[0]++);
			}
			phases.add(phase);
		}
		// The editor's element ids (negative for new ones) become stored ids; "pais" follows them
		// within the same plan type.
		Map<String, Integer> newIds = new HashMap<String, Integer>();
		JsonArray elements = new JsonArray();
		for (JsonElement e : body.getAsJsonArray("planElements")) {
			elements.add(element(e.getAsJsonObject(), "elementId", catalogue, ids, newIds));
		}
		plan.add("getPlanAlternatives", alternatives);
		plan.add("getPlanPhases", phases);
		plan.add("getPlanElements", elements);
	}

	static JsonObject element(JsonObject sent, String idKey, JsonObject catalogue, int[] ids, Map<String, Integer> newIds) {
		JsonObject e = sent.deepCopy();
		String type = e.get("descricaoAlternativa").getAsString();
		int id = ids[0]++;
		if (e.has(idKey) && !e.get(idKey).isJsonNull()) {
			newIds.put(type + "#" + e.get(idKey).getAsString(), id);
		}
		e.addProperty(idKey, id);
		if (!e.has("descricaoFase") || e.get("descricaoFase").isJsonNull() || e.get("descricaoFase").getAsString().isEmpty()) {
			e.add("descricaoFase", JsonNull.INSTANCE);
		}
		if (!e.has("observacoes") || e.get("observacoes").isJsonNull()) {
			e.addProperty("observacoes", "");
		}
		String tag = e.get("elementTag").getAsString();
		if (tag.equals("exercise")) {
			for (JsonElement x : catalogue.getAsJsonArray("exercises")) {
				if (x.getAsJsonObject().get("idExercicios").getAsInt() == e.get("fk_idExercicios").getAsInt()) {
					e.add("exerciseMainCategory", x.getAsJsonObject().get("exerciseMainCategory"));
					e.add("imagePath", x.getAsJsonObject().get("s3Filepath"));
				}
			}
			if (e.has("pais")) {
				JsonArray pais = new JsonArray();
				for (JsonElement p : e.getAsJsonArray("pais")) {
					if (!p.isJsonNull() && newIds.containsKey(type + "#" + p.getAsString())) {
						pais.add(newIds.get(type + "#" + p.getAsString()));
					}
				}
				e.add("pais", pais);
			}
		} else if (tag.equals("set")) {
			if (e.get("fk_idConjuntosTreino").getAsInt() <= 0) {
				e.addProperty("fk_idConjuntosTreino", ids[0]++);
			}
			for (String key : new String[] {"numRondas", "tempoRonda", "intervaloDescanso"}) {
				if (!e.has(key)) {
					e.add(key, JsonNull.INSTANCE);
				}
			}
			JsonArray members = new JsonArray();
			for (JsonElement m : e.getAsJsonArray("setElementsList")) {
				members.add(element(m.getAsJsonObject(), "setElementId", catalogue, ids, newIds));
			}
			e.add("setElementsList", members);
		}
		return e;
	}

	static JsonObject catalogue() {
		JsonArray exercises = new JsonArray();
		for (Object[] x : EXERCISES) {
			exercises.add(exercise(x));
		}
		JsonArray groupClasses = new JsonArray();
		String[][] gc = {{"1", "Zumba", "2", "18:00"}, {"2", "Pilates", "0", "09:30"}, {"3", "Body Pump", "4", "19:00"}};
		for (String[] g : gc) {
			JsonObject o = new JsonObject();
			o.addProperty("idAtividadesGrupo", Integer.parseInt(g[0]));
			o.addProperty("descricao", g[1]);
			o.addProperty("dia_semana", g[2]);
			o.addProperty("hora", g[3]);
			groupClasses.add(o);
		}
		JsonArray sets = new JsonArray();
		int[][] members = {{6, 7, 2}, {7, 8, 9}};
		String[] names = {"Circuito A", "Core e alongamentos"};
		for (int i = 0; i < names.length; i++) {
			JsonObject set = new JsonObject();
			set.addProperty("idConjuntosTreino", i + 1);
			set.addProperty("descricao", names[i]);
			JsonArray list = new JsonArray();
			for (int m : members[i]) {
				list.add(exercise(EXERCISES[m - 1]));
			}
			set.add("exercises", list);
			sets.add(set);
		}
		JsonObject res = new JsonObject();
		res.addProperty("successGetPlanElementsCatalogue", 1);
		res.add("exercises", exercises);
		res.add("groupClasses", groupClasses);
		res.add("sets", sets);
		return res;
	}

	static JsonObject exercise(Object[] x) {
		JsonObject o = new JsonObject();
		o.addProperty("idExercicios", (Integer) x[0]);
		o.addProperty("descricao", (String) x[1]);
		o.addProperty("exerciseMainCategory", (Integer) x[2]);
		o.addProperty("s3Filepath", (String) x[3]);
		JsonArray values = new JsonArray();
		for (int i = 4; i < x.length; i += 2) {
			JsonObject v = new JsonObject();
			v.addProperty("fk_idParametrosPrescricaoTreino", (Integer) x[i]);
			v.addProperty("parametro", PARAMETERS[(Integer) x[i]]);
			v.addProperty("valorPrescrito", (String) x[i + 1]);
			values.add(v);
		}
		o.add("prescriptionParameters", values);
		return o;
	}
}
