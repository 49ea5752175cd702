// Replacement for the app's own REST service, which is not to be had here: a small HTTP server on
// this machine that keeps accounts, doorbells, messages and alerts in memory and speaks the JSON
// that the app's DataManager and RestClient send and read. It also answers the Google profile
// (userinfo) request for tokens that the GoogleAuthUtil stand-in gives out. Start: see README.md.
package restservice;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Speaks plain HTTP/1.1 itself, one connection at a time: the JDK's own server sends header names
 * as "Set-cookie", and the app looks the session cookie up as "Set-Cookie".
 */
public class RestService {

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

	/** One request and the answer to it. */
	protected static class Exchange {
		String method;
		String path;
		String query;
		String cookie;
		String sessionToken;
		int status;
		String response;
	}

	protected final ServerSocket serverSocket = new ServerSocket();
	protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	protected final SecureRandom random = new SecureRandom();
	protected final List<Account> accounts = new ArrayList<Account>();
	protected final Map<String, Account> sessions = new HashMap<String, Account>();
	protected long nextId = 1;

	protected RestService(int port) throws IOException {
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress("localhost", port));
	}

	public static RestService start(int port) throws IOException {
		final RestService restService = new RestService(port);
		new Thread("RestService") {
			public void run() {
				while (!restService.serverSocket.isClosed()) {
					try {
						Socket socket = restService.serverSocket.accept();
						try {
							restService.serve(socket);
						} finally {
							socket.close();
						}
					} catch (Exception e) {
						// A closed server socket ends the loop; a broken request only its connection.
					}
				}
			}
		}.start();
		return restService;
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port);
		System.out.println("REST service replacement listening on http://localhost:" + port + "/api/");
	}

	protected void serve(Socket socket) throws IOException, JSONException {
		InputStream in = new BufferedInputStream(socket.getInputStream());
		Exchange exchange = new Exchange();
		String[] requestLine = readLine(in).split(" ");
		exchange.method = requestLine[0];
		URI uri = URI.create(requestLine[1]);
		exchange.path = uri.getPath();
		exchange.query = uri.getRawQuery();
		int contentLength = 0;
		boolean chunked = false;
		for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
			String name = line.substring(0, line.indexOf(':')).trim();
			String value = line.substring(line.indexOf(':') + 1).trim();
			if (name.equalsIgnoreCase("Content-Length")) {
				contentLength = Integer.parseInt(value);
			} else if (name.equalsIgnoreCase("Transfer-Encoding")) {
				chunked = value.equalsIgnoreCase("chunked");
			} else if (name.equalsIgnoreCase("Cookie")) {
				exchange.cookie = value;
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (chunked) {
			// Each chunk is its size in hex on a line, the bytes, then a line end; size 0 ends.
			for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
				readBytes(in, size, body);
			}
			readLine(in);
		} else {
			readBytes(in, contentLength, body);
		}
		String text = new String(body.toByteArray(), StandardCharsets.UTF_8).trim();
		handle(exchange, text.isEmpty() ? new JSONObject() : new JSONObject(text));

		byte[] bytes = exchange.response.getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 " + exchange.status + (exchange.status == 200 ? " OK" : " Error") + "\r\n"
				+ "Content-Type: application/json\r\n"
				+ (exchange.sessionToken != null ? "Set-Cookie: token=" + exchange.sessionToken + "; Path=/\r\n" : "")
				+ "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(bytes);
		out.flush();
	}

	protected String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) != -1 && c != '\n';) {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	protected void readBytes(InputStream in, int count, ByteArrayOutputStream out) throws IOException {
		for (int i = 0; i < count; i++) {
			int c = in.read();
			if (c == -1) {
				throw new IOException("The request ended early.");
			}
			out.write(c);
		}
	}

	protected void handle(Exchange exchange, JSONObject body) {
		String method = exchange.method;
		String path = exchange.path;
		String[] parts = path.replaceFirst("^/api/", "").split("/");
		String id = parts.length > 1 ? parts[1] : null;
		// The app keeps only the token of the last answer, so every answer to a logged-in request
		// hands the session's token back.
		Account account = sessions.get(getToken(exchange));
		if (account != null) {
			exchange.sessionToken = getToken(exchange);
		}
		try {
			if (path.equals("/oauth2/v1/userinfo")) {
				getProfile(exchange);
			} else if ("POST".equals(method) && "users".equals(parts[0])) {
				register(exchange, body);
			} else if ("POST".equals(method) && "sessions".equals(parts[0])) {
				logIn(exchange, body);
			} else if ("POST".equals(method) && "messages".equals(parts[0])) {
				leaveMessage(exchange, body);
			} else {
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

	protected void register(Exchange exchange, JSONObject body) throws JSONException {
		String authMethod = body.optString("authMethod");
		String email = body.optString("email", null);
		Account account = new Account();
		if ("facebook".equals(authMethod)) {
			account.facebookUid = body.optString("facebookUid", null);
			if (account.facebookUid == null || body.optString("facebookToken", null) == null) {
				sendErrors(exchange, 400, "300");
				return;
			}
			if (findFacebookAccount(account.facebookUid) != null) {
				sendErrors(exchange, 400, "301");
				return;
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

	protected void logIn(Exchange exchange, JSONObject body) {
		String authMethod = body.optString("authMethod");
		Account account;
		if ("facebook".equals(authMethod)) {
			account = findFacebookAccount(body.optString("facebookUid"));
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

	protected void startSession(Exchange exchange, Account account) {
		exchange.sessionToken = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		sessions.put(exchange.sessionToken, account);
		send(exchange, 200, account.json.toString());
	}

	protected void leaveMessage(Exchange exchange, JSONObject body) throws JSONException {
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
	protected void handleItems(Exchange exchange, String method, String id, List<JSONObject> items, JSONObject body)
			throws JSONException {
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
	protected void getProfile(Exchange exchange) throws JSONException {
		String query = exchange.query;
		String token = query != null ? query.replaceFirst("^.*access_token=", "").replaceFirst("&.*$", "") : "";
		String accountName = null;
		if (token.matches("gst\\.([0-9a-f]{2})+")) {
			byte[] bytes = new byte[(token.length() - 4) / 2];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(token.substring(4 + 2 * i, 6 + 2 * i), 16);
			}
			accountName = new String(bytes, StandardCharsets.UTF_8);
		}
		if (accountName == null || !accountName.contains("@")) {
			sendErrors(exchange, 401, "4");
		} else {
			// Only id and name, where Google's userinfo endpoint also returns fields such as email
			// and picture.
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

	protected Account findFacebookAccount(String facebookUid) {
		for (Account account : accounts) {
			if (account.facebookUid != null && account.facebookUid.equals(facebookUid)) {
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

	protected String getToken(Exchange exchange) {
		if (exchange.cookie != null) {
			for (String part : exchange.cookie.split(";")) {
				if (part.trim().startsWith("token=")) {
					return part.trim().substring("token=".length());
				}
			}
		}
		return null;
	}

	protected void sendErrors(Exchange exchange, int status, String code) {
		try {
			send(exchange, status, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code))).toString());
		} catch (JSONException e) {
			send(exchange, status, "");
		}
	}

	protected void send(Exchange exchange, int status, String body) {
		exchange.status = status;
		exchange.response = body;
	}
}
