/*
 * Stand-in for the gym's PHP API, group-class part (apiGroupClasses.php and
 * apiGroupClassesCalendar.php): not the real API. Recurring classes, the weekly rows that override
 * them for one week, studios, profiles and streaming platforms live in memory, seeded on every reset.
 */
package gymapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;

class GroupClassesApi {

	static final DateTimeFormatter DB = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final String[] FIELDS = {"fk_idLocal", "lotacaoPreReservas", "lotacaoTotal", "lotacaoTotalOnline", "lotacaoObjetivo"};

	static void register(final StubServer s) {
		final JsonArray classes = new JsonArray(), weeks = new JsonArray(), studios = new JsonArray(),
				aggregators = new JsonArray(), profiles = new JsonArray(), platforms = new JsonArray();
		final int[] ids = {501, 901};
		s.groupClassWeeks = weeks;

		studios.add(obj("idLocalAtividades", 1, "descricao", "Estúdio 1"));
		studios.add(obj("idLocalAtividades", 2, "descricao", "Estúdio 2"));
		studios.add(obj("idLocalAtividades", 3, "descricao", "Sala de Ciclismo"));
		aggregators.add(obj("idAgrupadorPerfis", 1, "descricao", "Idade"));
		aggregators.add(obj("idAgrupadorPerfis", 2, "descricao", "Objetivo"));
		profiles.add(obj("idPerfis", 1, "descricao", "Sénior", "fk_idAgrupadorPerfis", 1));
		profiles.add(obj("idPerfis", 2, "descricao", "Jovem", "fk_idAgrupadorPerfis", 1));
		profiles.add(obj("idPerfis", 3, "descricao", "Perda de peso", "fk_idAgrupadorPerfis", 2));
		profiles.add(obj("idPerfis", 4, "descricao", "Tonificação", "fk_idAgrupadorPerfis", 2));
		platforms.add(obj("idPlataformasStream", 1, "descricao", "YouTube"));
		platforms.add(obj("idPlataformasStream", 2, "descricao", "Zoom"));
		classes.add(obj("idFuncionariosAtividadesGrupo", 10, "nome", "Pilates", "fk_idAtividadeGrupo", 1, "fk_idGinasio", 7,
				"numFuncionario", 101, "dia_semana", 2, "hora", "18:30", "duracao", 45, "fk_idLocal", 1,
				"lotacaoPreReservas", 5, "lotacaoTotal", 20, "lotacaoTotalOnline", 10, "lotacaoObjetivo", 15, "perfis", "1"));
		classes.add(obj("idFuncionariosAtividadesGrupo", 11, "nome", "Body Pump", "fk_idAtividadeGrupo", 2, "fk_idGinasio", 7,
				"numFuncionario", 101, "dia_semana", 4, "hora", "09:00", "duracao", 60, "fk_idLocal", 2,
				"lotacaoPreReservas", 4, "lotacaoTotal", 25, "lotacaoTotalOnline", 0, "lotacaoObjetivo", 20, "perfis", null));
		classes.add(obj("idFuncionariosAtividadesGrupo", 12, "nome", "Yoga", "fk_idAtividadeGrupo", 3, "fk_idGinasio", 7,
				"numFuncionario", 102, "dia_semana", 5, "hora", "19:00", "duracao", 50, "fk_idLocal", 3,
				"lotacaoPreReservas", 3, "lotacaoTotal", 15, "lotacaoTotalOnline", 5, "lotacaoObjetivo", 10, "perfis", "3,4"));
		// This week's Body Pump starts half an hour later, with room and a stream online.
		LocalDateTime pump = next(4).atTime(9, 30);
		JsonArray stream = new JsonArray();
		stream.add(obj("idRelacaoFuncionariosAtividadesGrupoPlataformaStream", 900, "link", "https://youtube.example/bodypump", "fk_idPlataformasStream", 1));
		weeks.add(obj("idFuncionariosAtividadesGrupoSemana", 500, "fk_id_funcionariosAtividadesGrupo", 11, "semana", monday(pump.toLocalDate()),
				"numFuncionario", 101, "start", DB.format(pump), "end", DB.format(pump.plusMinutes(60)), "fk_idLocal", 2,
				"lotacaoPreReservas", 4, "lotacaoTotal", 25, "lotacaoTotalOnline", 10, "lotacaoObjetivo", 20, "liveStreams", stream));

		s.route("apiGroupClasses.php?method=getAllGroupClassesMapByEmployee", r -> {
			JsonArray list = new JsonArray();
			for (JsonElement e : classes) {
				JsonObject c = e.getAsJsonObject();
				if (c.get("numFuncionario").getAsInt() == r.employee.numFuncionario && c.get("fk_idGinasio").getAsString().equals(r.param("fk_idGinasio"))) {
					list.add(obj("idFuncionariosAtividadesGrupo", c.get("idFuncionariosAtividadesGrupo"), "nome", c.get("nome"),
							"hora", c.get("hora"), "data", next(c.get("dia_semana").getAsInt()).toString()));
				}
			}
			return obj("successGetAllGroupClassesMapByEmployee", 1, "getAllGroupClassesMapByEmployee", list);
		});

		s.route("apiGroupClassesCalendar.php?method=getGroupClassesWeeklyCalendar", r -> {
			JsonArray rows = new JsonArray(), employees = new JsonArray();
			JsonObject c = find(classes, "idFuncionariosAtividadesGrupo", r.param("idFuncionariosAtividadesGrupo"));
			if (c != null && c.get("fk_idGinasio").getAsString().equals(r.param("fk_idGinasio"))) {
				JsonObject row = null;
				for (JsonElement e : weeks) {
					JsonObject w = e.getAsJsonObject();
					if (w.get("fk_id_funcionariosAtividadesGrupo").equals(c.get("idFuncionariosAtividadesGrupo")) && w.get("semana").getAsString().equals(r.param("dataInicio"))) {
						row = w.deepCopy();
					}
				}
				if (row == null) {
					// No weekly row yet: the recurring class, placed on its day of this week; it has no streams field.
					LocalDateTime start = LocalDate.parse(r.param("dataInicio")).plusDays(c.get("dia_semana").getAsInt() - 1).atTime(LocalTime.parse(c.get("hora").getAsString()));
					row = obj("idFuncionariosAtividadesGrupoSemana", 0, "numFuncionario", c.get("numFuncionario"), "start", DB.format(start),
							"end", DB.format(start.plusMinutes(c.get("duracao").getAsInt())));
					for (String f : FIELDS) {
						row.add(f, c.get(f));
					}
				}
				row.add("fk_idAtividadeGrupo", c.get("fk_idAtividadeGrupo"));
				row.add("perfis", c.get("perfis"));
				rows.add(row);
			}
			for (StubServer.Employee e : s.employees) {
				employees.add(obj("numFuncionario", e.numFuncionario, "nickname", e.nickname));
			}
			return obj("successGetGroupClassesWeeklyCalendar", 1, "getGroupClassesWeeklyCalendar", rows, "getWeekEmployeesList", employees,
					"estudios", studios, "getAggregators", aggregators, "getStreamingPlatforms", platforms, "getAllGymProfiles", profiles);
		});

		s.route("apiGroupClassesCalendar.php?method=updateWeekGroupClass", r -> {
			for (JsonElement e : r.array) {
				JsonObject d = e.getAsJsonObject().getAsJsonObject("data");
				if (e.getAsJsonObject().get("type").getAsString().equals("1")) {
					save(weekRow(weeks, ids, d), d);
				} else {
					JsonObject w = find(weeks, "idFuncionariosAtividadesGrupoSemana", d.get("idFuncionariosAtividadesGrupoSemana").getAsString());
					if (w == null) {
						return obj("successUpdateWeekGroupClass", 0, "title", "Aula de grupo", "message", "A aula desta semana já não existe.");
					}
					save(w, d);
				}
			}
			return obj("successUpdateWeekGroupClass", 1);
		});

		s.route("apiGroupClassesCalendar.php?method=manageGroupClassProfiles", r -> {
			StringBuilder perfis = new StringBuilder();
			for (JsonElement p : r.body.getAsJsonArray("profilesToAdd")) {
				perfis.append(perfis.length() > 0 ? "," : "").append(p.getAsString());
			}
			for (JsonElement id : r.body.getAsJsonArray("groupClasses")) {
				find(classes, "idFuncionariosAtividadesGrupo", id.getAsString()).add("perfis", perfis.length() > 0 ? new JsonPrimitive(perfis.toString()) : JsonNull.INSTANCE);
			}
			return obj("successManageGroupClassProfiles", 1);
		});

		s.route("apiGroupClassesCalendar.php?method=updateGroupClassLiveStreams", r -> {
			for (JsonElement e : r.array) {
				JsonObject o = e.getAsJsonObject(), w;
				if (o.has("fk_idFuncionariosAtividadesGrupoSemana")) {
					w = find(weeks, "idFuncionariosAtividadesGrupoSemana", o.get("fk_idFuncionariosAtividadesGrupoSemana").getAsString());
				} else {
					JsonObject d = o.getAsJsonObject("eventData");
					w = save(weekRow(weeks, ids, d), d);
				}
				JsonArray streams = new JsonArray();
				for (JsonElement l : o.getAsJsonArray("liveStreams")) {
					JsonObject ls = l.getAsJsonObject();
					JsonElement platform = ls.get("fk_idPlataformasStream");
					if (platform == null) {
						// A platform typed by name: the existing one of that name, or a new one.
						JsonObject p = find(platforms, "descricao", ls.get("nomePlataforma").getAsString());
						if (p == null) {
							p = obj("idPlataformasStream", platforms.size() + 1, "descricao", ls.get("nomePlataforma"));
							platforms.add(p);
						}
						platform = p.get("idPlataformasStream");
					}
					streams.add(obj("idRelacaoFuncionariosAtividadesGrupoPlataformaStream", ids[1]++, "link", ls.get("link"), "fk_idPlataformasStream", platform.getAsInt()));
				}
				w.add("liveStreams", streams);
			}
			return obj("successUpdateGroupClassLiveStreams", 1);
		});
	}

	/** The class's weekly row for the week of the saved start: the stored one, or a new one when there is none. */
	static JsonObject weekRow(JsonArray weeks, int[] ids, JsonObject d) {
		JsonElement classId = new JsonPrimitive(d.get("fk_id_funcionariosAtividadesGrupo").getAsInt());
		String semana = monday(LocalDateTime.parse(d.get("dataInicio").getAsString(), DB).toLocalDate());
		for (JsonElement e : weeks) {
			JsonObject w = e.getAsJsonObject();
			if (w.get("fk_id_funcionariosAtividadesGrupo").equals(classId) && w.get("semana").getAsString().equals(semana)) {
				return w;
			}
		}
		JsonObject w = obj("idFuncionariosAtividadesGrupoSemana", ids[0]++, "fk_id_funcionariosAtividadesGrupo", classId, "semana", semana, "liveStreams", new JsonArray());
		weeks.add(w);
		return w;
	}

	/** Copies the saved values of a week's class (as the group-class editor sends them) into the stored weekly row. */
	static JsonObject save(JsonObject w, JsonObject d) {
		w.add("start", d.get("dataInicio"));
		w.add("end", d.get("dataFim"));
		w.addProperty("numFuncionario", d.get("fk_numFuncionario").getAsInt());
		for (String f : FIELDS) {
			w.addProperty(f, d.get(f).getAsInt());
		}
		return w;
	}

	/** The next date (today included) that falls on the given day of the week, 1 = Monday. */
	static LocalDate next(int diaSemana) {
		return LocalDate.now().with(TemporalAdjusters.nextOrSame(DayOfWeek.of(diaSemana)));
	}

	static String monday(LocalDate date) {
		return date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString();
	}

	static JsonObject find(JsonArray list, String key, String value) {
		for (JsonElement e : list) {
			if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	static JsonObject obj(Object... keyValues) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < keyValues.length; i += 2) {
			Object v = keyValues[i + 1];
			o.add((String) keyValues[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
					: v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(v.toString()));
		}
		return o;
	}
}
