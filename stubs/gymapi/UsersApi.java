/*
 * Stand-in for the gym's PHP API (not the real one): the member list's part. Seeds twenty members
 * (1001..1020) with their area-3 ("Treino") managers, the dynamic filter types, the saved filters
 * and the task types, and answers getAllMobileFilters, getCustomersByPage (filters, name regex,
 * number, order, paging, totals) and getAllTaskTypeByEmployee.
 */
package gymapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class UsersApi {

	static final int OWN_CLIENTS = 1, FUNC_CLIENTS = 2;

	static void register(StubServer s) {
		final List<JsonObject> members = new ArrayList<JsonObject>();
		String[][] seed = {
				// numSocio, nome, sexo, nascimento, inscricao, manager (area 3), id_planoTreinoToOpen
				{"1001", "João Simões", "M", "1985-04-12", "2019-01-10", "101", "21"},
				{"1002", "Ana Sílvia Araújo", "F", "1990-09-03", "2019-02-11", "102", ""},
				{"1003", "Inês Gonçalves", "F", "1978-01-22", "2019-03-12", "101", ""},
				{"1004", "Tiago Conceição", "M", "2001-07-30", "2019-04-13", "102", ""},
				{"1005", "Sofia Magalhães", "F", "1995-11-05", "2019-05-14", "102", ""},
				{"1006", "Rúben Patrício", "M", "1988-02-14", "2020-01-15", "101", ""},
				{"1007", "Beatriz Louçã", "F", "1999-06-18", "2020-02-16", "102", "27"},
				{"1008", "André Sá", "M", "1975-12-01", "2020-03-17", "102", ""},
				{"1009", "Mariana Brandão", "F", "1983-03-27", "2020-04-18", "101", ""},
				{"1010", "Protegido", "M", "1980-05-05", "2020-05-19", "102", ""},
				{"1011", "Luís Guimarães", "M", "1992-08-09", "2021-01-20", "", ""},
				{"1012", "Margarida Pinto", "F", "1969-10-10", "2021-02-21", "102", ""},
				{"1013", "José António Lourenço", "M", "1960-04-04", "2021-03-22", "101", ""},
				{"1014", "Catarina Falcão", "F", "2003-02-02", "2021-04-23", "102", ""},
				{"1015", "Gonçalo Simão", "M", "1997-09-09", "2021-05-24", "101", ""},
				{"1016", "Leonor Antunes", "F", "1996-12-12", "2022-01-25", "", ""},
				{"1017", "Duarte Gomes", "M", "1994-01-01", "2022-02-26", "102", ""},
				{"1018", "Matilde Saraiva", "F", "1991-05-20", "2022-03-27", "101", ""},
				{"1019", "Rodrigo Araújo", "M", "1989-07-07", "2022-04-28", "102", ""},
				{"1020", "Joana Simões Cardoso", "F", "1972-03-03", "2022-05-29", "102", ""}};
		for (String[] m : seed) {
			int num = Integer.parseInt(m[0]);
			JsonObject row = new JsonObject();
			row.addProperty("numSocio", num);
			row.addProperty("nome", m[1]);
			row.addProperty("protegido", m[1].equals("Protegido") ? 1 : 0);
			row.addProperty("sexo", m[2]);
			row.addProperty("dataDeNascimento", m[3]);
			row.addProperty("dataIncricao", m[4]);
			row.addProperty("email", strip(m[1]).toLowerCase().replace(" ", ".") + "@exemplo.pt");
			row.addProperty("numeroTelemovel", "91" + (2345000 + num));
			row.addProperty("numEsquema", num % 3 + 1);
			row.add("numEsquemaToOpen", JsonNull.INSTANCE);
			row.addProperty("id_planoTreino", num - 990);
			row.addProperty("id_planoTreinoToOpen", m[6].isEmpty() ? null : m[6]);
			row.addProperty("ratio", "0");
			row.addProperty("countDays", "0");
			row.addProperty("codRegisto", "R" + num);
			row.addProperty("hasApp", num % 2);
			JsonArray managers = new JsonArray();
			if (!m[5].isEmpty()) {
				JsonObject manager = new JsonObject();
				manager.addProperty("fk_idAreaResponsavel", 3);
				manager.addProperty("areaResponsabilidade", "Treino");
				manager.addProperty("numFuncionario", Integer.parseInt(m[5]));
				manager.addProperty("nickname", s.employee(Integer.parseInt(m[5])).nickname);
				managers.add(manager);
			}
			row.add("managers", managers);
			members.add(row);
		}

		// Saved filters: the filter body each one stands for, as the member list's buildJsonFilter writes it.
		final Map<Integer, JsonObject> savedFilters = new HashMap<Integer, JsonObject>();
		final JsonArray savedList = new JsonArray();
		savedList.add(saved(OWN_CLIENTS, "Meus sócios", "own_clients_filter"));
		savedList.add(saved(FUNC_CLIENTS, "Sócios do clube", "func_clients_filter"));
		savedList.add(saved(3, "Sócias com 40 anos ou mais", ""));
		savedFilters.put(FUNC_CLIENTS, new JsonObject());
		JsonObject women40 = new JsonObject();
		JsonArray female = new JsonArray();
		female.add(2);
		women40.add("relacaoFiltrosSexo", female);
		JsonArray other = new JsonArray();
		JsonObject age = new JsonObject();
		age.addProperty("fk_idTiposFiltro", 10);
		age.addProperty("valor", "40");
		other.add(age);
		women40.add("otherFilter", other);
		savedFilters.put(3, women40);
		// The filter an employee's list opens with.
		final Map<Integer, Integer> predefined = new HashMap<Integer, Integer>();
		predefined.put(102, OWN_CLIENTS);

		s.route("apiDynamicFilters.php?method=getAllMobileFilters", new StubServer.Handler() {
			@Override
			public JsonElement handle(StubServer.Request r) {
				JsonObject res = new JsonObject();
				res.addProperty("successGetAllMobileFilters", 1);
				if (predefined.containsKey(r.employee.numFuncionario)) {
					res.addProperty("predefined", predefined.get(r.employee.numFuncionario));
				}
				JsonArray all = new JsonArray();
				all.add(type(1, "Responsável de treino", "relacaoFiltrosFuncionarios", "checkbox"));
				all.add(type(2, "Sexo", "relacaoFiltrosSexo", "checkbox"));
				all.add(type(10, "Idade mínima", null, "number"));
				all.add(type(43, "Ordenação", null, "order"));
				res.add("allFilters", all);
				JsonArray employees = new JsonArray();
				for (StubServer.Employee e : s.employees) {
					if (e.codCargo.equals("3")) {
						JsonObject o = new JsonObject();
						o.addProperty("numFuncionario", e.numFuncionario);
						o.addProperty("nickname", e.nickname);
						employees.add(o);
					}
				}
				res.add("relacaoFiltrosFuncionarios", employees);
				JsonArray sexes = new JsonArray();
				sexes.add(option("id", 1, "Masculino"));
				sexes.add(option("id", 2, "Feminino"));
				res.add("relacaoFiltrosSexo", sexes);
				res.add("getAllFilterByEmployeeAndTypeAux", savedList);
				JsonArray inquiries = new JsonArray();
				inquiries.add(option("idTipoQuestionario", 1, "Questionário de saúde"));
				inquiries.add(option("idTipoQuestionario", 2, "Questionário de satisfação"));
				res.add("getAllInquiryTypesByTypeOfEvaluation", inquiries);
				return res;
			}
		});

		s.route("apiUsers.php?method=getCustomersByPage", new StubServer.Handler() {
			@Override
			public JsonElement handle(StubServer.Request r) {
				JsonObject body = r.body;
				JsonObject filters = body.has("filters") ? body.getAsJsonObject("filters") : new JsonObject();
				JsonObject res = new JsonObject();
				if (body.has("idFiltros")) {
					int id = body.get("idFiltros").getAsInt();
					filters = savedFilters.get(id);
					if (id == OWN_CLIENTS) {
						filters = new JsonObject();
						JsonArray own = new JsonArray();
						own.add(r.employee.numFuncionario);
						filters.add("relacaoFiltrosFuncionarios", own);
					}
					res.add("filterDetails", filters);
				}
				JsonObject client = body.has("clientFilters") ? body.getAsJsonObject("clientFilters") : new JsonObject();
				List<JsonObject> found = new ArrayList<JsonObject>();
				for (JsonObject m : members) {
					if (client.has("nameFilter") && !strip(m.get("nome").getAsString()).toUpperCase().matches(client.get("nameFilter").getAsString())) continue;
					if (client.has("numSocio") && !m.get("numSocio").getAsString().equals(client.get("numSocio").getAsString())) continue;
					if (!inList(filters, "relacaoFiltrosFuncionarios", manager(m))) continue;
					if (!inList(filters, "relacaoFiltrosSexo", m.get("sexo").getAsString().equals("M") ? 1 : 2)) continue;
					if (!otherFilters(filters, m)) continue;
					found.add(m);
				}
				JsonObject order = body.getAsJsonObject("pageFilters").getAsJsonArray("order").get(0).getAsJsonObject();
				final String key = order.get("key").getAsString();
				Comparator<JsonObject> cmp = new Comparator<JsonObject>() {
					@Override
					public int compare(JsonObject a, JsonObject b) {
						return key.equals("numSocio") ? a.get(key).getAsInt() - b.get(key).getAsInt()
								: strip(a.get(key).getAsString()).compareTo(strip(b.get(key).getAsString()));
					}
				};
				found.sort(order.get("sortBy").getAsString().equals("2") ? cmp.reversed() : cmp);

				int offset = body.getAsJsonObject("pageFilters").get("pageOffset").getAsInt();
				int size = body.getAsJsonObject("pageFilters").get("pageSize").getAsInt();
				JsonArray page = new JsonArray();
				for (int i = offset; i < Math.min(found.size(), offset + size); i++) {
					page.add(found.get(i));
				}
				res.addProperty("successGetCustomersByPage", 1);
				JsonObject counts = new JsonObject();
				counts.addProperty("totalCustomers", found.size());
				res.add("getCustomersByPageCounts", counts);
				res.addProperty("canUpdateManagers", r.employee.codCargo.equals("3") ? 1 : 0);
				res.add("getCustomersByPage", page);
				return res;
			}
		});

		s.taskTypes = new String[] {"Contacto telefónico", "Marcação de avaliação", "Revisão do plano de treino"};
		s.route("apiTasks.php?method=getAllTaskTypeByEmployee", new StubServer.Handler() {
			@Override
			public JsonElement handle(StubServer.Request r) {
				JsonObject res = new JsonObject();
				res.addProperty("successGetAllTaskTypeByEmployee", 1);
				JsonArray types = new JsonArray();
				String[] descs = s.taskTypes;
				for (int i = 0; i < descs.length; i++) {
					JsonObject t = option("idTipoTarefa", i + 1, descs[i]);
					t.addProperty("podeCriar", 1);
					t.addProperty("podeEditar", 1);
					t.addProperty("podeEditarResponsavel", r.employee.codCargo.equals("3") ? 1 : 0);
					t.addProperty("podeCancelar", 1);
					t.addProperty("podeReabrir", 0);
					t.addProperty("showDateTime", i == 0 ? 0 : 1);
					JsonArray duracoes = new JsonArray();
					duracoes.add(15);
					duracoes.add(30);
					t.add("duracoes", duracoes);
					types.add(t);
				}
				res.add("getAllTaskTypeByEmployee", types);
				return res;
			}
		});
	}

	static String strip(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	static int manager(JsonObject member) {
		for (JsonElement m : member.getAsJsonArray("managers")) {
			if (m.getAsJsonObject().get("fk_idAreaResponsavel").getAsInt() == 3) {
				return m.getAsJsonObject().get("numFuncionario").getAsInt();
			}
		}
		return 0;
	}

	/** A table filter with ids ticked keeps only the members whose value is among them. */
	static boolean inList(JsonObject filters, String table, int value) {
		if (!filters.has(table) || filters.getAsJsonArray(table).size() == 0) {
			return true;
		}
		for (JsonElement id : filters.getAsJsonArray(table)) {
			if (id.getAsInt() == value) {
				return true;
			}
		}
		return false;
	}

	/** Free filters: type 10 is the minimum age in years. */
	static boolean otherFilters(JsonObject filters, JsonObject member) {
		if (filters.has("otherFilter")) {
			for (JsonElement f : filters.getAsJsonArray("otherFilter")) {
				JsonObject o = f.getAsJsonObject();
				if (o.get("fk_idTiposFiltro").getAsInt() == 10) {
					int years = Period.between(LocalDate.parse(member.get("dataDeNascimento").getAsString()), LocalDate.now()).getYears();
					if (years < Integer.parseInt(o.get("valor").getAsString().trim())) {
						return false;
					}
				}
			}
		}
		return true;
	}

	static JsonObject saved(int id, String desc, String tag) {
		JsonObject o = option("idFiltros", id, desc);
		o.addProperty("tag", tag);
		return o;
	}

	static JsonObject type(int id, String desc, String tableName, String widget) {
		JsonObject o = new JsonObject();
		o.addProperty("idTiposFiltro", id);
		o.addProperty("descricao", desc);
		o.addProperty("tableName", tableName);
		o.addProperty("widgetTypeTag", widget);
		return o;
	}

	/** {idKey: id, "desc"/"descricao": desc} as the callers read them. */
	static JsonObject option(String idKey, int id, String desc) {
		JsonObject o = new JsonObject();
		o.addProperty(idKey, id);
		o.addProperty(idKey.equals("id") ? "desc" : "descricao", desc);
		return o;
	}
}
