/*
 * Sends HTTP requests with a caller-supplied Cookie header and turns the response into a
 * JsonElementWrapper or an HttpStatusException. Each public method opens a connection through
 * getHttpUrlConnection, writes a JSON body for POST and PUT, hands the response headers to
 * parseAuthInfo, and only then checks the status code and reads the body through getString and
 * getJsonObject or getJsonElementWrapper. The one piece of shared state is sessionCookie, which
 * every request overwrites, so getSessionCookie reports the auth cookie of the most recent
 * response.
 */
package com.dalvivik.android.doorbl.data;

import com.dalvivik.android.doorbl.Constants;
import com.dalvivik.android.util.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RestClient {

	private static final Logger logger = Logger.getLogger(RestClient.class.getSimpleName(), 4);

	/**
	 * Set only by parseAuthInfo, which runs after every request and writes null when the response
	 * carries no auth cookie.
	 */
	protected String sessionCookie;

	/**
	 * status code 401 = Unauthorized
	 * status code 409 = Conflict
	 */
	public JsonElementWrapper doPost(String url, JSONObject json, String authCookie) throws IOException, JSONException, HttpStatusException {

		// Returns the parsed body on 200, null on 409, and throws HttpStatusException otherwise;
		// for 401 and 400 the exception carries the parsed error body.
		logger.debug("POST [" + url + "] with json [" + json + "].");

		HttpURLConnection urlConnection = getHttpUrlConnection(url, "POST");
		urlConnection.setDoOutput(true);
		// A chunk length of 0 asks HttpURLConnection for its default chunk size, so the body is
		// streamed without a Content-Length known in advance.
		urlConnection.setChunkedStreamingMode(0);

		urlConnection.setRequestProperty("Content-Type", "application/json");
		urlConnection.addRequestProperty("Cookie", authCookie);
		
		OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
		// With a null json the request still goes out with the JSON content type and an empty
		// body.
		if (json != null) {
			out.write(json.toString().getBytes("UTF-8"));
		}

		out.flush();
		out.close();

		// getOutputStream already opened the connection, so HttpURLConnection ignores this call;
		// the response is fetched by getHeaderFields and getResponseCode below.
		urlConnection.connect();

		// Runs before any status check, so even a 401 or 409 response updates the stored session
		// cookie, or clears it.
		parseAuthInfo(urlConnection.getHeaderFields());

		JsonElementWrapper jsonElementWrapper;
		// getResponseCode reads the status once and returns the cached value on each later call in
		// this method.
		if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			throw new HttpStatusException(urlConnection.getResponseCode(),
					                      new JsonElementWrapper(getJsonObject(getString(urlConnection.getErrorStream()))));
		} else if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_CONFLICT) {
			logger.warn("Got response status code 409 back. Object probably already exists.");

			// Callers must expect a null return here, unlike every other successful path.
			jsonElementWrapper = null;
		} else {
			switch(urlConnection.getResponseCode()) {
			case HttpURLConnection.HTTP_OK:
				// Goes through the JSONObject overload, so an empty 200 body yields a wrapper
				// whose element is null but whose tag is JSON_OBJECT, and a top-level array throws
				// JSONException.
				jsonElementWrapper = new JsonElementWrapper(getJsonObject(getString(urlConnection.getInputStream())));
				break;
			case HttpURLConnection.HTTP_BAD_REQUEST:
				throw new HttpStatusException(urlConnection.getResponseCode(), new JsonElementWrapper(getJsonObject(getString(urlConnection.getErrorStream()))));
			// Any other status, including other 2xx codes such as 201, throws without reading a
			// body.
			default:
				throw new HttpStatusException(urlConnection.getResponseCode());
			}
		}

		return jsonElementWrapper;
	}
	
	/**
	 * Unlike doPost, json is written without a null check, only 200 succeeds, and no error body is
	 * read.
	 */
	public JsonElementWrapper doPut(String url, JSONObject json, String authCookie) throws IOException, JSONException, HttpStatusException {
		logger.debug("PUT [" + url + "] with json [" + json + "].");

		HttpURLConnection urlConnection = getHttpUrlConnection(url, "PUT");
		urlConnection.setDoOutput(true);
		urlConnection.setChunkedStreamingMode(0);

		urlConnection.setRequestProperty("Content-Type", "application/json");
		urlConnection.addRequestProperty("Cookie", authCookie);

		OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
		out.write(json.toString().getBytes("UTF-8"));

		out.flush();
		out.close();

		urlConnection.connect();

		parseAuthInfo(urlConnection.getHeaderFields());

		int responseCode = urlConnection.getResponseCode();
		if (responseCode == HttpURLConnection.HTTP_OK) {
			return new JsonElementWrapper(getJsonObject(getString(urlConnection.getInputStream())));
		} else {
			throw new HttpStatusException(responseCode);
		}
	}

	public JsonElementWrapper doGet(String url, String authCookie) throws IOException, JSONException, HttpStatusException {
		logger.debug("GET [" + url + "].");

		HttpURLConnection urlConnection = getHttpUrlConnection(url, "GET");
		urlConnection.addRequestProperty("Cookie", authCookie);

		urlConnection.connect();

		parseAuthInfo(urlConnection.getHeaderFields());

		int responseCode = urlConnection.getResponseCode();
		if (responseCode == HttpURLConnection.HTTP_OK) {
			// Parses through JSONTokener rather than getJsonObject, so a top-level array is
			// accepted here as well as an object.
			return getJsonElementWrapper(urlConnection.getInputStream());
		} else {
			throw new HttpStatusException(responseCode);
		}
	}

	protected JsonElementWrapper getJsonElementWrapper(InputStream in) throws JSONException, IOException {
		// nextValue reads the first JSON value: "[1,2]" gives a JSONArray and tag JSON_ARRAY,
		// "null" gives JSONObject.NULL and tag JSON_NULL, and an empty body throws JSONException.
		JSONTokener tokenizer = new JSONTokener(getString(in));
		return new JsonElementWrapper(tokenizer.nextValue());
	}
	
	public void doDelete(String url, String authCookie) throws IOException, HttpStatusException {
		logger.debug("DELETE [" + url + "].");

		HttpURLConnection urlConnection = getHttpUrlConnection(url, "DELETE");
		urlConnection.addRequestProperty("Cookie", authCookie);
		
		urlConnection.connect();

		parseAuthInfo(urlConnection.getHeaderFields());

		int responseCode = urlConnection.getResponseCode();
		// Only 200 counts as success, so a 204 reply throws; the response body is never read.
		if (responseCode != HttpURLConnection.HTTP_OK) {
			throw new HttpStatusException(responseCode);
		}
	}

	protected HttpURLConnection getHttpUrlConnection(String url, String requestMethod) throws MalformedURLException, IOException {
		// openConnection does not connect yet, so request method and headers can still be set by
		// the callers; a malformed url throws MalformedURLException here.
		HttpURLConnection urlConnection = (HttpURLConnection)new URL(url).openConnection();
		urlConnection.setRequestMethod(requestMethod); // sets GET, POST, PUT, HEAD, OPTIONS, DELETE, TRACE

		return urlConnection;
	}

	protected String getString(InputStream in) throws IOException, JSONException {
		StringBuilder response = new StringBuilder();
		// Decodes with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line = null;
		while ((line = reader.readLine()) != null) {
			// readLine drops line terminators and lines are joined with nothing between them, so a
			// body "{\n\"a\":1\n}" becomes {"a":1}, which still parses as JSON.
			response.append(line);
		}

		// Logs the whole response body at debug level.
		logger.debug("response:" + response);
		return response.toString();
	}
	
	protected JSONObject getJsonObject(String jsonInString) throws IOException, JSONException {
		// Null and empty input both give null rather than an exception; text that is not an
		// object, such as "[1]", throws JSONException.
		if (jsonInString != null && jsonInString.length() > 0) {
			return new JSONObject(jsonInString);
		} else {
			return null;
		}
	}
	
	protected JSONArray getJsonArray(String jsonInString) throws IOException, JSONException {
		// Same contract as getJsonObject, but the text must hold a top-level array.
		if (jsonInString != null && jsonInString.length() > 0) {
			return new JSONArray(jsonInString);
		} else {
			return null;
		}
	}

	// stores the first "token=" cookie of the response as session cookie, or null if there is none
	protected void parseAuthInfo(Map<String,List<String>> response) {
		String sessionCookie = null;
		if (response != null) {
			List<String> cookies = response.get("Set-Cookie");
			if (cookies != null) {
				for (String curCookie : cookies) {
					if (curCookie != null) {
						if (curCookie.startsWith(Constants.AUTH_COOKIE_NAME + "=")) {
							// Keeps only the name=value part before the first semicolon, so
							// "<name>=abc; Path=/; HttpOnly" becomes "<name>=abc", which is the
							// form a Cookie request header takes.
							sessionCookie = curCookie.split(";")[0];
							logger.debug("Parsed auth cookie.");
							break;
						}
					}
				}
			}
		}

		// Assigned even when nothing matched, so a response without the auth cookie clears the one
		// stored by the previous request.
		this.sessionCookie = sessionCookie;
	}

	public String getSessionCookie() {
		// Returns the cookie found in the latest response handled by this client, or null.
		return sessionCookie;
	}
}
