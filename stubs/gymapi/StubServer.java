/*
 * Stand-in for the gym's PHP API, which cannot be had here: a small HTTP server on loopback
 * (127.0.0.1, a free port) for the tests and the start command. It holds a little seeded data in
 * memory, checks the login and the access token, and serves the endpoints the app calls; each
 * area registers its own routes (UsersApi, GroupClassesApi, TrainingPlanApi). Not the real API.
 */
package gymapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StubServer {

	public static final int GYM_ID = 7;
	public static final String GYM_NAME = "Blive Lisboa";
	public static final int GYM2_ID = 8;
	public static final String GYM2_NAME = "Blive Porto";
	static final String LOGIN = "apiUsers.php?method=loginUserEmployee";

	public interface Handler {
		JsonElement handle(Request r) throws Exception;
	}

	public static class Request {
		public Map<String, String> query = new HashMap<String, String>();
		public JsonObject body;
		/** The body when it is a JSON array (the group-class editor posts its saves as arrays), or null. */
		public JsonArray array;
		public Employee employee;

		/** A query parameter, else a plain value of the JSON body, else null. */
		public String param(String name) {
			if (query.containsKey(name)) {
				return query.get(name);
			}
			if (body != null && body.has(name) && body.get(name).isJsonPrimitive()) {
				return body.get(name).getAsString();
			}
			return null;
		}
	}

	public static class Employee {
		public int numFuncionario;
		public String username, password, nickname, codCargo;
		public List<String> modules;
		public boolean newInquiry;

		Employee(int numFuncionario, String username, String nickname, String codCargo, boolean newInquiry, String... modules) {
			this.numFuncionario = numFuncionario;
			this.username = username;
			this.password = "treino123";
			this.nickname = nickname;
			this.codCargo = codCargo;
			this.newInquiry = newInquiry;
			this.modules = Arrays.asList(modules);
		}
	}

	private static StubServer instance;

	private final HttpServer http;
	private final Map<String, Handler> routes = new HashMap<String, Handler>();
	private final Map<String, Employee> tokens = new HashMap<String, Employee>();
	public final List<Employee> employees = new ArrayList<Employee>();
	/** The group classes' weekly rows, as stored now. */
	public JsonArray groupClassWeeks;
	/** The task types' names, as every employee gets them now. */
	public String[] taskTypes;

	/** Starts the server once; every call points the app (system property blive.baseUrl) at it. */
	public static synchronized StubServer start() {
		try {
			if (instance == null) {
				instance = new StubServer();
				instance.reset();
				instance.http.start();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		System.setProperty("blive.baseUrl", "http://127.0.0.1:" + instance.http.getAddress().getPort() + "/");
		return instance;
	}

	private StubServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::serve);
	}

	/** Seeds every area afresh and forgets every token. */
	public synchronized void reset() {
		routes.clear();
		tokens.clear();
		employees.clear();
		employees.add(new Employee(101, "ana", "Ana Costa", "3", false, "2", "5"));
		employees.add(new Employee(102, "rui", "Rui Lopes", "3", true, "2"));
		employees.add(new Employee(103, "eva", "Eva Matos", "4", false, "1"));
		UsersApi.register(this);
		GroupClassesApi.register(this);
		TrainingPlanApi.register(this);
	}

	public synchronized void route(String path, Handler handler) {
		routes.put(path, handler);
	}

	/** Every token issued so far stops being valid. */
	public synchronized void expireTokens() {
		tokens.clear();
	}

	public Employee employee(int numFuncionario) {
		for (Employee e : employees) {
			if (e.numFuncionario == numFuncionario) {
				return e;
			}
		}
		return null;
	}

	private synchronized JsonElement answer(String path, Request r, String token) throws Exception {
		if (path.equals(LOGIN)) {
			return login(r);
		}
		Handler handler = routes.get(path);
		if (handler == null) {
			return null;
		}
		r.employee = tokens.get(token);
		if (r.employee == null) {
			JsonObject status = new JsonObject();
			status.addProperty("status", 401);
			return status;
		}
		return handler.handle(r);
	}

	private JsonObject login(Request r) {
		JsonObject res = new JsonObject();
		for (Employee e : employees) {
			if (e.username.equals(r.param("username")) && e.password.equals(r.param("password"))) {
				String token = UUID.randomUUID().toString();
				tokens.put(token, e);
				res.addProperty("successLoginUserEmployee", 1);
				res.addProperty("accessToken", token);
				res.addProperty("numFuncionario", e.numFuncionario);
				res.addProperty("nickname", e.nickname);
				res.addProperty("cod_cargo", e.codCargo);
				res.addProperty("newInquiry", e.newInquiry ? 1 : 0);
				res.add("modulos", new Gson().toJsonTree(e.modules));
				JsonArray gyms = new JsonArray();
				gyms.add(gym(GYM_ID, GYM_NAME));
				gyms.add(gym(GYM2_ID, GYM2_NAME));
				res.add("gyms", gyms);
				return res;
			}
		}
		res.addProperty("successLoginUserEmployee", 0);
		res.addProperty("title", "Autenticação");
		res.addProperty("message", "Utilizador ou palavra-passe inválidos.");
		return res;
	}

	private static JsonObject gym(int id, String name) {
		JsonObject gym = new JsonObject();
		gym.addProperty("idGinasio", id);
		gym.addProperty("nome", name);
		return gym;
	}

	private void serve(HttpExchange exchange) throws IOException {
		Request r = new Request();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] kv = pair.split("=", 2);
				r.query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int code = 200;
		String text;
		try {
			if (body.trim().startsWith("{")) {
				r.body = JsonParser.parseString(body).getAsJsonObject();
			} else if (body.trim().startsWith("[")) {
				r.array = JsonParser.parseString(body).getAsJsonArray();
			}
			String path = exchange.getRequestURI().getPath().substring(1) + "?method=" + r.query.get("method");
			String token = exchange.getRequestHeaders().getFirst("Authorization");
			JsonElement answer = answer(path, r, token == null ? null : token.replace("Bearer ", ""));
			if (answer == null) {
				code = 404;
				text = "{}";
			} else {
				text = answer.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			text = "{}";
		}
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
