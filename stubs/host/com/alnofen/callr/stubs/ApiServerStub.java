/*
 * Stand-in for the REST API server behind CallrAPI, which can't be had here: a small in-memory
 * server on 127.0.0.1 that answers every CallrAPI call under /v1.0 with the JSON the app's models
 * read (snake_case keys), computed from what it was sent. It logs each call, and the reset link of a
 * password request, to standard output. Run on its own: ApiServerStub [port].
 */
package com.alnofen.callr.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ApiServerStub implements HttpHandler {

	private static final Pattern PHONE = Pattern.compile("\\+?\\d[\\d\\-\\s().]{5,}\\d");
	private static final Pattern CODE = Pattern.compile("(?i)(?:code|pin)\\D{0,3}(\\d{3,})");
	private static final int CALLS_MONTHLY = 30;

	private final HttpServer server;
	private final byte[] secret = new byte[32];
	private final Gson gson = new Gson();
	private final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
	private final Map<String, Account> tokens = new HashMap<String, Account>();
	private final Map<Integer, JsonObject> phones = new LinkedHashMap<Integer, JsonObject>();
	/** "METHOD path" of every call answered, in order. */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private int nextId = 1;
	private String lastResetLink;

	private static class Account {
		JsonObject user = new JsonObject();
		String password;
		List<Integer> phoneIds = new ArrayList<Integer>();
		/** Every event ever pushed, by calendar id and event id, so edits outlive later pushes. */
		Map<String, JsonObject> events = new HashMap<String, JsonObject>();
		/** The keys of the last push, in its order: what GET /events lists. */
		List<String> pushed = new ArrayList<String>();
	}

	private static class Answer extends Exception {
		final int status;
		final Object body;
		Answer(int status, Object body) {
			this.status = status;
			this.body = body;
		}
	}

	public ApiServerStub(int port) throws IOException {
		new SecureRandom().nextBytes(secret);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v1.0/", this);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String lastResetLink() {
		return lastResetLink;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ApiServerStub stub = new ApiServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("API stand-in listening on " + stub.url());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String[] path = exchange.getRequestURI().getPath().substring("/v1.0/".length()).split("/");
		Map<String, String> query = new HashMap<String, String>();
		if (exchange.getRequestURI().getRawQuery() != null) {
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		JsonElement body = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
		int status = 200;
		Object answer;
		synchronized (this) {
			try {
				answer = route(method, path, query, body);
			} catch (Answer e) {
				status = e.status;
				answer = e.body;
			} catch (RuntimeException e) {
				status = 400;
				answer = messages("Bad request: " + e);
			}
		}
		calls.add(method + " " + exchange.getRequestURI().getPath());
		System.out.println("API " + method + " " + exchange.getRequestURI().getPath() + " -> " + status);
		byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private Object route(String method, String[] path, Map<String, String> query, JsonElement body) throws Answer {
		String call = method + " " + path[0] + (path.length > 1 ? "/" + (path[1].matches("\\d+") ? "{id}" : path[1]) : "")
				+ (path.length > 2 ? "/" + path[2] : "");
		if (call.equals("POST accounts")) {
			return register(body.getAsJsonObject());
		}
		if (call.equals("POST accounts/login")) {
			Account account = findByEmail(string(body, "email"));
			if (account == null || !account.password.equals(string(body, "password"))) {
				throw new Answer(401, messages("Wrong username or password."));
			}
			return signIn(account);
		}
		if (call.equals("POST accounts/password")) {
			return requestReset(string(body, "email"));
		}
		if (call.equals("POST accounts/reset")) {
			return reset(body.getAsJsonObject());
		}
		Account account = tokens.get(query.get("services_token"));
		if (account == null) {
			throw new Answer(401, messages("Unknown services_token."));
		}
		if (call.equals("GET accounts/me")) {
			return account.user;
		}
		if (call.equals("PUT accounts/me")) {
			return updateUser(account, body.getAsJsonObject());
		}
		if (call.equals("POST phones")) {
			return addPhone(account, body.getAsJsonObject());
		}
		if (call.equals("GET phones")) {
			JsonArray list = new JsonArray();
			for (int id : account.phoneIds) {
				list.add(phones.get(id));
			}
			return list;
		}
		if (call.equals("POST calendars/sync/android")) {
			return push(account, body.getAsJsonArray());
		}
		if (call.equals("GET events")) {
			JsonArray list = new JsonArray();
			for (String key : account.pushed) {
				list.add(account.events.get(key));
			}
			return list;
		}
		if (call.equals("PUT events/{id}")) {
			return updateEvent(account, Integer.parseInt(path[1]), body.getAsJsonObject());
		}
		if (call.equals("GET dashboard")) {
			return dashboard(account);
		}
		if (call.startsWith(method + " phones/{id}")) {
			int id = Integer.parseInt(path[1]);
			if (!account.phoneIds.contains(id)) {
				throw new Answer(404, messages("No such phone."));
			}
			JsonObject phone = phones.get(id);
			if (call.equals("GET phones/{id}")) {
				return phone;
			}
			if (call.equals("PUT phones/{id}")) {
				phone.addProperty("number", string(body, "number"));
				phone.add("call", body.getAsJsonObject().get("call"));
				phone.add("text", body.getAsJsonObject().get("text"));
				return phone;
			}
			if (call.equals("DELETE phones/{id}")) {
				account.phoneIds.remove(Integer.valueOf(id));
				phones.remove(id);
				return arrayOf(new JsonPrimitive(true));
			}
			if (call.equals("POST phones/{id}/verify")) {
				phone.addProperty("verified", true);
				return arrayOf(new JsonPrimitive(true));
			}
		}
		throw new Answer(404, messages("No such call: " + call));
	}

	private JsonObject register(JsonObject body) throws Answer {
		String email = string(body, "email");
		if (email.isEmpty() || string(body, "password").isEmpty()) {
			throw new Answer(400, messages("Email and password are required."));
		}
		if (findByEmail(email) != null) {
			throw new Answer(400, messages("The email " + email + " is already taken."));
		}
		Account account = new Account();
		int id = nextId++;
		account.password = string(body, "password");
		account.user.addProperty("id", id);
		account.user.addProperty("email", email);
		account.user.addProperty("full_name", "");
		account.user.addProperty("security_pin", "");
		account.user.addProperty("timezone", string(body, "timezone"));
		account.user.addProperty("calls", CALLS_MONTHLY);
		account.user.addProperty("calls_monthly", CALLS_MONTHLY);
		account.user.addProperty("verified", false);
		account.user.addProperty("onboarded", false);
		accounts.put(id, account);
		return signIn(account);
	}

	private JsonObject signIn(Account account) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, account);
		account.user.addProperty("token", token);
		return account.user;
	}

	private Account findByEmail(String email) {
		for (Account account : accounts.values()) {
			if (account.user.get("email").getAsString().equalsIgnoreCase(email)) {
				return account;
			}
		}
		return null;
	}

	private Object requestReset(String email) {
		Account account = findByEmail(email);
		if (account == null) {
			return arrayOf(new JsonPrimitive(false));
		}
		String uid = account.user.get("id").getAsString();
		String timestamp = Long.toString(System.currentTimeMillis() / 1000);
		// https, as the mailed link that ResetActivity's filter takes
		lastResetLink = url().replace("http://", "https://") + "/reset/" + uid + "/" + timestamp + "/" + hmac(uid, timestamp);
		System.out.println("API reset link for " + email + ": " + lastResetLink);
		return arrayOf(new JsonPrimitive(true));
	}

	private JsonObject reset(JsonObject body) throws Answer {
		String uid = string(body, "uid");
		if (!hmac(uid, string(body, "timestamp")).equals(string(body, "hmac")) || !accounts.containsKey(Integer.valueOf(uid))) {
			throw new Answer(403, messages("This reset link is not valid."));
		}
		return signIn(accounts.get(Integer.valueOf(uid)));
	}

	private String hmac(String uid, String timestamp) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret, "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal((uid + ":" + timestamp).getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A new password (CallrUserPassword), or the profile's fields (CallrUser): full name, email, pin. */
	private JsonObject updateUser(Account account, JsonObject body) {
		if (body.has("password")) {
			account.password = body.get("password").getAsString();
		}
		for (String field : new String[] { "full_name", "email", "security_pin" }) {
			if (body.has(field)) {
				account.user.add(field, body.get(field));
			}
		}
		return account.user;
	}

	private JsonObject addPhone(Account account, JsonObject body) throws Answer {
		String number = string(body, "number");
		if (number.replaceAll("\\D", "").isEmpty()) {
			throw new Answer(400, messages("A phone number is required."));
		}
		for (int id : account.phoneIds) {
			if (phones.get(id).get("number").getAsString().replaceAll("\\D", "").equals(number.replaceAll("\\D", ""))) {
				throw new Answer(400, messages("The number " + number + " is already listed."));
			}
		}
		JsonObject phone = new JsonObject();
		int id = nextId++;
		phone.addProperty("id", id);
		phone.addProperty("number", number);
		phone.addProperty("call", body.has("call") && body.get("call").getAsBoolean());
		phone.addProperty("text", body.has("text") && body.get("text").getAsBoolean());
		phone.addProperty("verified", false);
		phones.put(id, phone);
		account.phoneIds.add(id);
		return phone;
	}

	/** Stores the posted events; phone and code are found in the description, or else the location. */
	private JsonArray push(Account account, JsonArray calendars) throws Answer {
		account.pushed.clear();
		for (JsonElement calendar : calendars) {
			JsonObject c = calendar.getAsJsonObject();
			if (!c.has("events")) {
				continue;
			}
			for (JsonElement e : c.getAsJsonArray("events")) {
				JsonObject posted = e.getAsJsonObject();
				String key = string(c, "id") + "/" + string(posted, "id");
				JsonObject event = account.events.get(key);
				if (event == null) {
					event = new JsonObject();
					event.addProperty("id", nextId++);
					String text = string(posted, "description") + " " + string(posted, "location");
					Matcher phone = PHONE.matcher(text);
					Matcher code = CODE.matcher(text);
					event.addProperty("phone", phone.find() ? phone.group().trim() : "");
					setCode(event, code.find() ? code.group(1) : "");
					event.addProperty("muted", false);
					event.addProperty("snooze", 0);
					account.events.put(key, event);
				}
				event.addProperty("title", string(posted, "title"));
				event.addProperty("calendar", string(c, "title"));
				event.addProperty("description", string(posted, "description"));
				event.addProperty("start", iso(string(posted, "start")));
				event.addProperty("end", iso(string(posted, "end")));
				account.pushed.add(key);
			}
		}
		return arrayOf(new JsonPrimitive(true));
	}

	private JsonObject updateEvent(Account account, int id, JsonObject body) throws Answer {
		for (JsonObject event : account.events.values()) {
			if (event.get("id").getAsInt() == id) {
				event.addProperty("phone", string(body, "phone"));
				setCode(event, string(body, "code"));
				event.addProperty("muted", body.has("muted") && body.get("muted").getAsBoolean());
				event.addProperty("snooze", body.has("snooze") ? body.get("snooze").getAsInt() : 0);
				return event;
			}
		}
		throw new Answer(404, messages("No such event."));
	}

	/** code_nice is the code as the user reads it: its digits in threes. */
	private static void setCode(JsonObject event, String code) {
		String digits = code.replaceAll("\\D", "");
		event.addProperty("code", digits);
		event.addProperty("code_nice", digits.replaceAll("(\\d{3})(?=\\d)", "$1 "));
	}

	private JsonObject dashboard(Account account) {
		int muted = 0, snoozed = 0, verified = 0;
		for (String key : account.pushed) {
			muted += account.events.get(key).get("muted").getAsBoolean() ? 1 : 0;
			snoozed += account.events.get(key).get("snooze").getAsInt() > 0 ? 1 : 0;
		}
		for (int id : account.phoneIds) {
			verified += phones.get(id).get("verified").getAsBoolean() ? 1 : 0;
		}
		JsonObject dashboard = new JsonObject();
		dashboard.addProperty("events", account.pushed.size());
		dashboard.addProperty("muted_events", muted);
		dashboard.addProperty("snoozed_events", snoozed);
		dashboard.addProperty("phones", account.phoneIds.size());
		dashboard.addProperty("verified_phones", verified);
		dashboard.add("calls", account.user.get("calls"));
		return dashboard;
	}

	/** "yyyy-M-d H:m:s" in UTC, as CalendarFetch writes it, to "yyyy-MM-dd'T'HH:mm:ss+00:00". */
	private static String iso(String utc) throws Answer {
		SimpleDateFormat in = new SimpleDateFormat("yyyy-M-d H:m:s");
		SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'");
		in.setTimeZone(TimeZone.getTimeZone("UTC"));
		out.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return out.format(in.parse(utc));
		} catch (ParseException e) {
			throw new Answer(400, messages("Bad date: " + utc));
		}
	}

	private static String string(JsonElement body, String field) {
		JsonElement value = body.getAsJsonObject().get(field);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	private static JsonArray messages(String message) {
		return arrayOf(new JsonPrimitive(message));
	}

	private static JsonArray arrayOf(JsonPrimitive value) {
		JsonArray array = new JsonArray();
		array.add(value);
		return array;
	}
}
