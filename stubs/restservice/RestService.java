// Replacement for the app's own REST service, which is not to be had here: a small HTTP server on
// this machine that keeps accounts, doorbells, messages and alerts in memory and speaks the JSON
// that the app's DataManager and RestClient send and read. It also answers the Google profile
// (userinfo) request for tokens that the GoogleAuthUtil stand-in gives out. Start: see README.md.
package restservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestService implements HttpHandler {

	/** The port that the app's url_rest_api string names. */
	public static final int PORT = 18080;

	protected static final String CODE_CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789";

	protected static class Account {
		JSONObject json = new JSONObject();
		String password;
		String facebookUid;
		String googleUid;
		List<JSONObject> messages = new ArrayList<JSONObject>();
		List<JSONObject> alerts = new ArrayList<JSONObject>();
	}

	protected final HttpServer server;
	protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	protected final SecureRandom random = new SecureRandom();
	protected final List<Account> accounts = new ArrayList<Account>();
	protected final Map<String, Account> sessions = new HashMap<String, Account>();
	protected long nextId = 1;

	protected RestService(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this);
	}

	public static RestService start(int port) throws IOException {
		RestService restService = new RestService(port);
		restService.server.start();
		return restService;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port);
		System.out.println("REST service replacement listening on http://localhost:" + port + "/api/");
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String[] parts = path.replaceFirst("^/api/", "").split("/");
		String id = parts.length > 1 ? parts[1] : null;
		try {
			JSONObject body = readBody(exchange.getRequestBody());
			if (path.equals("/oauth2/v1/userinfo")) {
				getProfile(exchange);
			} else if ("POST".equals(method) && "users".equals(parts[0])) {
				register(exchange, body);
			} else if ("POST".equals(method) && "sessions".equals(parts[0])) {
				logIn(exchange, body);
			} else if ("POST".equals(method) && "messages".equals(parts[0])) {
				leaveMessage(exchange, body);
			} else {
				Account account = sessions.get(getToken(exchange));
				if (account == null) {
					sendErrors(exchange, 401, "4");
				} else if ("messages".equals(parts[0])) {
					handleItems(exchange, method, id, account.messages, body);
				} else if ("alerts".equals(parts[0])) {
					handleItems(exchange, method, id, account.alerts, body);
				} else {
					send(exchange, 404, "");
				}
			}
		} catch (JSONException e) {
			sendErrors(exchange, 400, "2");
		}
	}

	protected void register(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
		String authMethod = body.optString("authMethod");
		String email = body.optString("email", null);
		Account account = new Account();
		if ("facebook".equals(authMethod)) {
			account.facebookUid = body.optString("facebookUid", null);
			if (account.facebookUid == null || body.optString("facebookToken", null) == null) {
				sendErrors(exchange, 400, "300");
				return;
			}
			for (Account other : accounts) {
				if (account.facebookUid.equals(other.facebookUid)) {
					sendErrors(exchange, 400, "301");
					return;
				}
			}
		} else if ("google".equals(authMethod)) {
			account.googleUid = body.optString("googleUid", null);
			if (account.googleUid == null || findGoogleAccount(account.googleUid) != null) {
				sendErrors(exchange, 400, "203");
				return;
			}
		} else {
			account.password = body.optString("password", null);
			if (email == null || account.password == null) {
				sendErrors(exchange, 400, "106");
				return;
			}
		}
		if (email != null && findAccount(email) != null) {
			sendErrors(exchange, 400, "203");
			return;
		}
		StringBuilder code = new StringBuilder();
		while (code.length() < 8) {
			code.append(CODE_CHARACTERS.charAt(random.nextInt(CODE_CHARACTERS.length())));
		}
		account.json.put("id", nextId++).put("email", email).put("doorbell", new JSONObject().put("code", code));
		if (email != null) {
			account.alerts.add(new JSONObject().put("id", nextId++).put("alertType", 1).put("email", email)
					.put("active", true).put("canBeDeleted", false));
		}
		accounts.add(account);
		System.out.println("Registered " + (email != null ? email : authMethod + " account") + " with doorbell ID " + code);
		startSession(exchange, account);
	}

	protected void logIn(HttpExchange exchange, JSONObject body) throws IOException {
		String authMethod = body.optString("authMethod");
		Account account;
		if ("facebook".equals(authMethod)) {
			account = null;
			for (Account other : accounts) {
				if (other.facebookUid != null && other.facebookUid.equals(body.optString("facebookUid"))) {
					account = other;
				}
			}
		} else if ("google".equals(authMethod)) {
			account = findGoogleAccount(body.optString("googleUid"));
		} else {
			account = findAccount(body.optString("email"));
			if (account == null || account.password == null || !account.password.equals(body.optString("password"))) {
				sendErrors(exchange, 400, "302");
				return;
			}
		}
		if (account == null) {
			sendErrors(exchange, 400, "205");
		} else {
			startSession(exchange, account);
		}
	}

	protected void startSession(HttpExchange exchange, Account account) throws IOException {
		String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		sessions.put(token, account);
		exchange.getResponseHeaders().add("Set-Cookie", "token=" + token + "; Path=/");
		send(exchange, 200, account.json.toString());
	}

	protected void leaveMessage(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
		JSONObject doorbell = body.optJSONObject("doorbell");
		String code = doorbell != null ? doorbell.optString("code") : "";
		Account owner = null;
		for (Account account : accounts) {
			if (account.json.getJSONObject("doorbell").getString("code").equals(code)) {
				owner = account;
			}
		}
		if (owner == null) {
			sendErrors(exchange, 400, "205");
		} else if (body.optString("phoneNumber").trim().isEmpty() && body.optString("message").trim().isEmpty()) {
			sendErrors(exchange, 400, "204");
		} else {
			JSONObject message = new JSONObject().put("id", nextId++).put("createdDate", dateFormat.format(new Date()));
			for (String key : new String[] { "name", "phoneNumber", "email", "message" }) {
				message.put(key, body.opt(key));
			}
			owner.messages.add(message);
			send(exchange, 200, message.toString());
		}
	}

	/**
	 * GET lists newest first; POST adds (an alert's registration id only once: 409); PUT sets
	 * active; DELETE removes what may be deleted.
	 */
	protected void handleItems(HttpExchange exchange, String method, String id, List<JSONObject> items, JSONObject body)
			throws IOException, JSONException {
		if ("GET".equals(method)) {
			JSONArray array = new JSONArray();
			for (int i = items.size() - 1; i >= 0; i--) {
				array.put(items.get(i));
			}
			send(exchange, 200, array.toString());
		} else if ("POST".equals(method)) {
			String registrationId = body.optString("gcmRegistraitonId");
			for (JSONObject item : items) {
				if (registrationId.equals(item.optString("gcmRegistraitonId", null))) {
					send(exchange, 409, "");
					return;
				}
			}
			JSONObject alert = new JSONObject().put("id", nextId++).put("alertType", body.optInt("alertType", 2))
					.put("deviceName", body.opt("deviceName")).put("gcmRegistraitonId", body.opt("gcmRegistraitonId"))
					.put("active", body.optBoolean("active", true)).put("canBeDeleted", true);
			items.add(alert);
			send(exchange, 200, alert.toString());
		} else {
			JSONObject item = null;
			for (JSONObject candidate : items) {
				if (String.valueOf(candidate.getLong("id")).equals(id)) {
					item = candidate;
				}
			}
			if (item == null) {
				send(exchange, 404, "");
			} else if ("PUT".equals(method)) {
				item.put("active", body.getBoolean("active"));
				send(exchange, 200, item.toString());
			} else if ("DELETE".equals(method) && item.optBoolean("canBeDeleted", true)) {
				items.remove(item);
				send(exchange, 200, "");
			} else {
				send(exchange, 403, "");
			}
		}
	}

	/**
	 * The token names the account in hex after GoogleAuthUtil's prefix; any other token is refused.
	 */
	protected void getProfile(HttpExchange exchange) throws IOException, JSONException {
		String query = exchange.getRequestURI().getQuery();
		String token = query != null ? query.replaceFirst("^.*access_token=", "").replaceFirst("&.*$", "") : "";
		String accountName = null;
		if (token.startsWith("gst.") && token.matches("gst\\.([0-9a-f]{2})+")) {
			byte[] bytes = new byte[(token.length() - 4) / 2];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(token.substring(4 + 2 * i, 6 + 2 * i), 16);
			}
			accountName = new String(bytes, "UTF-8");
		}
		if (accountName == null || !accountName.contains("@")) {
			sendErrors(exchange, 401, "4");
		} else {
			send(exchange, 200, new JSONObject().put("id", String.valueOf(accountName.hashCode() & 0x7fffffff))
					.put("name", accountName.substring(0, accountName.indexOf('@'))).toString());
		}
	}

	protected Account findAccount(String email) {
		for (Account account : accounts) {
			if (email != null && email.equalsIgnoreCase(account.json.optString("email", null))) {
				return account;
			}
		}
		return null;
	}

	protected Account findGoogleAccount(String googleUid) {
		for (Account account : accounts) {
			if (account.googleUid != null && account.googleUid.equals(googleUid)) {
				return account;
			}
		}
		return null;
	}

	protected String getToken(HttpExchange exchange) {
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String cookie : cookies) {
				for (String part : cookie.split(";")) {
					if (part.trim().startsWith("token=")) {
						return part.trim().substring("token=".length());
					}
				}
			}
		}
		return null;
	}

	protected JSONObject readBody(InputStream in) throws IOException, JSONException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		String text = out.toString("UTF-8").trim();
		return text.isEmpty() ? new JSONObject() : new JSONObject(text);
	}

	protected void sendErrors(HttpExchange exchange, int status, String code) throws IOException {
		try {
			send(exchange, status, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code))).toString());
		} catch (JSONException e) {
			send(exchange, status, "");
		}
	}

	protected void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
