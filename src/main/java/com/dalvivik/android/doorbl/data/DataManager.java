/*
 * Wraps the REST service behind one shared instance. Each public method builds a URL from the
 * resource paths and, where needed, turns its model object into JSON. It then passes both to
 * performAsyncOperation, which runs a DataManagerAsyncTask. The task picks the HTTP verb from the
 * Operation, sends the stored auth cookie, saves the client's session cookie back afterwards, and
 * turns failures into a list of string resource ids. On the UI thread, onPostExecute reports
 * either success with the raw JSON or those error ids, and the DataCallbackWrapper in each public
 * method maps the JSON into User, Message or Alert objects.
 */
package com.dalvivik.android.doorbl.data;

import android.content.Context;
import android.os.AsyncTask;

import com.dalvivik.android.doorbl.Constants;
import com.dalvivik.android.doorbl.R;
import com.dalvivik.android.doorbl.model.Alert;
import com.dalvivik.android.doorbl.model.Message;
import com.dalvivik.android.doorbl.model.User;
import com.dalvivik.android.doorbl.settings.AppSettings;
import com.dalvivik.android.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles all the communication between the device and the REST service.
 * 
 */
public class DataManager {

	/**
	 * Logger instance
	 */
	private final static Logger logger = Logger.getLogger(DataManager.class.getSimpleName(), 4);
	
	/**
	 * SimpleDateFormat used for parsing dates
	 */
	protected final static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	
	/**
	 * URL of REST service for users
	 */
	protected String urlUsers;
	
	/**
	 * URL of REST service for sessions
	 */
	protected String urlSessions;

	/**
	 * URL of REST service for messages
	 */
	protected String urlMessages;
	
	/**
	 * URL of REST service for alerts
	 */
	protected String urlAlerts;
	
	/**
	 * Holds all App settings
	 */
	protected AppSettings appSettings;
	
	/**
	 * List containing all messages from current session 
	 */
	protected List<Message> messages;
	
	/**
	 * The singleton
	 */
	protected static DataManager dataManager;
	
	/**
	 * Get the singleton, will instantiate it if null
	 */
	public static DataManager getInstance(Context context) {
		// The instance is created on the first call. Later calls ignore their context argument and
		// return the same instance, so the URLs and settings come from the first caller's context.
		if (dataManager == null) {
			dataManager = new DataManager(context);
		}
		return dataManager;
	}
	
	/**
	 * Enum for different types of operations that can be performed towards
	 * the REST service.
	 */
	protected enum Operation {
		/**
		 * Each value selects one HTTP verb in doInBackground: CREATE posts, READ gets, UPDATE puts
		 * and DELETE deletes. Only DELETE discards the response.
		 */
		CREATE,READ,UPDATE,DELETE;
	}
	
	protected DataManager(Context context) {
		// Each resource URL is the base API URL with the resource path appended by plain
		// concatenation, so any separator between them has to be in the resource values.
		String url = context.getString(R.string.url_rest_api);
		this.urlUsers = url + context.getString(R.string.path_rest_users);
		this.urlSessions = url + context.getString(R.string.path_rest_sessions);
		this.urlMessages = url + context.getString(R.string.path_rest_messages);
		this.urlAlerts = url + context.getString(R.string.path_rest_alerts);
		this.appSettings = AppSettings.getInstance(context);
	}
	
	/**
	 * Creates a user. Runs asynchronously.
	 * @param user
	 * @param dataCallback
	 */
	public void createUser(final User user, DataCallback<User> dataCallback) {
		try {
			// Preparing the url
			String url = this.urlUsers;
			// The wrapper's getResult override maps the raw JSON reply to a User, and a reply that
			// is not a JSON object yields null rather than an error.
			this.performAsyncOperation(url, Operation.CREATE, getJsonObject(user), new DataCallbackWrapper<JsonElementWrapper, User>(dataCallback) {
				@Override
				protected User getResult(JsonElementWrapper jsonElementWrapper) throws JSONException {
					if (jsonElementWrapper.isJsonObject()) {
						return getUser((JSONObject)jsonElementWrapper.getJsonElement());
					}
					return null;
				}
			});
		} catch (JSONException e) {
			// Only building the request body can throw here, because the request itself runs later
			// on the background task. This error is therefore reported before the method returns.
			dataCallback.onError(R.string.error_local_jsonexception);
		}
	}
	
	/**
	 * Creates a message. Runs asynchronously.
	 * @param message
	 * @param dataCallback
	 */
	public void createMessage(Message message, DataCallback<Message> dataCallback) {
		try {
			// Preparing the url
			String url = this.urlMessages;
			this.performAsyncOperation(url, Operation.CREATE, getJsonObject(message), new DataCallbackWrapper<JsonElementWrapper, Message>(dataCallback) {
				@Override
				protected Message getResult(JsonElementWrapper jsonElementWrapper) throws JSONException {
					if (jsonElementWrapper != null && jsonElementWrapper.isJsonObject()) {
						return getMessage((JSONObject)jsonElementWrapper.getJsonElement());
					}
					return null;
				}
			});
		} catch (JSONException e) {
			dataCallback.onError(R.string.error_local_jsonexception);
		}
	}
	
	/**
	 * Creates a session (logins a user). Runs asynchronously.
	 * @param user
	 * @param dataCallback
	 */
	public void createSession(User user, DataCallback<User> dataCallback) {
		// Clears the message cache so the next getMessages call fetches this session's messages
		// instead of returning the previous session's list.
		this.messages = null;
		try {
			// Preparing the url
			String url = this.urlSessions;
			this.performAsyncOperation(url, Operation.CREATE, getJsonObject(user), new DataCallbackWrapper<JsonElementWrapper, User>(dataCallback) {
				@Override
				protected User getResult(JsonElementWrapper jsonElementWrapper) throws JSONException {
					if (jsonElementWrapper != null && jsonElementWrapper.isJsonObject()) {
						return getUser((JSONObject)jsonElementWrapper.getJsonElement());
					}
					return null;
				}
			});
		} catch (JSONException e) {
			dataCallback.onError(R.string.error_local_jsonexception);
		}
	}				
	
	/**
	 * Deletes a message. Runs asynchronously.
	 * @param message
	 * @param dataCallback
	 */
	public void deleteMessage(Message message, DataCallback<Message> dataCallback) {
		// The cached list is dropped before the delete is sent, so a later getMessages(false) goes
		// back to the server instead of returning a list that still holds this message.
		this.messages = null;
		try {
			// Preparing the url
			String url = this.urlMessages + message.getId();
			this.performAsyncOperation(url, Operation.DELETE, getJsonObject(message), new DataCallbackWrapper<JsonElementWrapper, Message>(dataCallback) {
				@Override
				protected Message getResult(JsonElementWrapper jsonElementWrapper) throws JSONException {
					// A DELETE leaves the task's result null, so on success this normally returns
					// null, and the null check keeps that case from throwing.
					if (jsonElementWrapper != null && jsonElementWrapper.isJsonObject()) {
						return getMessage((JSONObject)jsonElementWrapper.getJsonElement());
					}
					return null;
				}
			});
		} catch (JSONException e) {
			dataCallback.onError(R.string.error_local_jsonexception);
		}
	}
	
	/**
	 * Gets all messages (opened doorbell sessions) of current user. Fetched messages
	 * are cached in memory and the cache is returned if refresh is false.
	 * @param refresh If cache should be refreshed 
	 * @param dataCallback
	 */
	public void getMessages(boolean refresh, DataCallback<List<Message>> dataCallback) {
		// A cache hit answers synchronously on the caller's thread. An empty cached list still
		// counts as a hit; only a null cache forces a fetch.
		if (!refresh && this.messages != null) {
			dataCallback.onSuccess(this.messages);
		} else {
			// Preparing the url.
			String url = urlMessages;
			this.performAsyncOperation(url, Operation.READ, null, new DataCallbackWrapper<JsonElementWrapper, List<Message>>(dataCallback) {
				@Override
				protected List<Message> getResult(JsonElementWrapper jsonElementWrapper) throws JSONException {
					// Stores the parsed list as the new cache before returning it, so a reply that
					// is not a JSON array caches an empty list.
					messages = getMessages(jsonElementWrapper);
					return messages;
				}	
			});
		}
	}
	
	/**
	 * Returns a list of all alerts for the current user.
	 * @param dataCallback 
	 */
	public void getAlerts(DataCallback<List<Alert>> dataCallback) {
		// Preparing the url.
		String url = urlAlerts;
		this.performAsyncOperation(url, Operation.READ, null, new DataCallbackWrapper<JsonElementWrapper, List<Alert>>(dataCallback) {
			@Override
			protected List<Alert> getResult(JsonElementWrapper jsonElementWrapper) throws JSONException {
				// Alerts are never cached, so every call goes to the server.
				return getAlerts(jsonElementWrapper);
			}
		});
	}
	
	/**
	 * Creates an alert for a user
	 * @param alert
	 * @param dataCallback 
	 */
	public void createAlert(Alert alert, DataCallback<Alert> dataCallback) {
		try {
			// Preparing the url
			String url = this.urlAlerts;
			this.performAsyncOperation(url, Operation.CREATE, getJsonObject(alert), new DataCallbackWrapper<JsonElementWrapper, Alert>(dataCallback) {
				@Override
				protected Alert getResult(JsonElementWrapper jsonElementWrapper) throws JSONException {
					if (jsonElementWrapper != null && jsonElementWrapper.isJsonObject()) {
						return getAlert((JSONObject)jsonElementWrapper.getJsonElement());
					}
					return null;
				}
			});
		} catch (JSONException e) {
			dataCallback.onError(R.string.error_local_jsonexception);
		}
	}
	
	/**
	 * Updates an alert
	 * @param alert
	 * @param dataCallback 
	 */
	public void updateAlert(Alert alert, DataCallback<Alert> dataCallback) {
		try {
			// Preparing the url
			String url = this.urlAlerts + alert.getId();
			this.performAsyncOperation(url, Operation.UPDATE, getJsonObject(alert), new DataCallbackWrapper<JsonElementWrapper, Alert>(dataCallback) {
				@Override
				protected Alert getResult(JsonElementWrapper jsonElementWrapper) throws JSONException {
					if (jsonElementWrapper != null && jsonElementWrapper.isJsonObject()) {
						return getAlert((JSONObject)jsonElementWrapper.getJsonElement());
					}
					return null;
				}
			});
		} catch (JSONException e) {
			dataCallback.onError(R.string.error_local_jsonexception);
		}
	}
	
	/**
	 * Deletes an alert
	 * @param alert
	 * @param dataCallback 
	 */
	public void deleteAlert(Alert alert, DataCallback<Alert> dataCallback) {
		try {
			// Preparing the url
			String url = this.urlAlerts + alert.getId();
			// The alert body is built and passed along, but the DELETE branch in doInBackground
			// sends only the URL and cookie.
			this.performAsyncOperation(url, Operation.DELETE, getJsonObject(alert), new DataCallbackWrapper<JsonElementWrapper, Alert>(dataCallback) {
				@Override
				protected Alert getResult(JsonElementWrapper jsonElementWrapper) throws JSONException {
					if (jsonElementWrapper != null && jsonElementWrapper.isJsonObject()) {
						return getAlert((JSONObject)jsonElementWrapper.getJsonElement());
					}
					return null;
				}
			});
		} catch (JSONException e) {
			dataCallback.onError(R.string.error_local_jsonexception);
		}
	}
	
	protected void performAsyncOperation(final String url,final Operation operation, final JSONObject jsonObject, DataCallback<JsonElementWrapper> dataCallback) {
		// Returns at once, and the callback fires later from onPostExecute. A new task is created
		// for each call because an AsyncTask instance can execute only once.
		new DataManagerAsyncTask(url, operation, jsonObject, dataCallback).execute();
	}
	
	/**
	 * Runs one request on a background thread and collects failures as string resource ids in
	 * errors. onPostExecute turns these into either onSuccess or onError, followed by
	 * onReauthenticate after an HTTP 401.
	 */
	protected class DataManagerAsyncTask extends AsyncTask<Void,Void,JsonElementWrapper> {
		
		protected String url;
		
		protected Operation operation;
		
		protected JSONObject jsonObject;
		
		/**
		 * Resource ids of user-facing messages, kept in the order they were found. An empty list
		 * makes onPostExecute report success.
		 */
		protected List<Integer> errors;
		
		protected DataCallback<JsonElementWrapper> dataCallback;
		
		/**
		 * Set only when the server answers with HTTP 401.
		 */
		protected boolean mustReAuthenticate;
		
		public DataManagerAsyncTask(String url, Operation operation, JSONObject jsonObject, DataCallback<JsonElementWrapper> dataCallback) {
			this.url = url;
			this.operation = operation;
			this.jsonObject = jsonObject;
			this.dataCallback = dataCallback;
			this.errors = new ArrayList<Integer>();
			this.mustReAuthenticate = false;
		}
		
		@Override
		protected JsonElementWrapper doInBackground(Void... params) {
			JsonElementWrapper result = null;
			// A fresh client is made for each request, and its session cookie is read in the
			// finally block below.
			RestClient restClient = new RestClient();
			try {
				switch(this.operation) {
					case CREATE:
						result = restClient.doPost(url, jsonObject, appSettings.getAuthCookie());
						break;
					case READ:
						result = restClient.doGet(url, appSettings.getAuthCookie());
						break;
					case UPDATE:
						result = restClient.doPut(url, jsonObject, appSettings.getAuthCookie());
						break;
					case DELETE:
						// No response body is kept for a delete, so result stays null and
						// onSuccess receives null.
						restClient.doDelete(url, appSettings.getAuthCookie());
						break;
				}
			} catch (IOException e) {
				DataManager.logger.error("Got IOException while doing operation [" + operation + "]. More details logged to debug. Returning error code.", e);
				DataManager.logger.debug("url:" + url);
				// Network failures map to a single generic network error id, and result stays
				// null.
				errors.add(R.string.error_network_io);
			} catch (JSONException e) {
				DataManager.logger.error("Got JSONException while doing operation [" + operation + "]. More details logged to debug. Returning error code.", e);
				DataManager.logger.debug("url:" + url);
				errors.add(R.string.error_parsing_server_response);
			} catch (HttpStatusException e) {
				DataManager.logger.error("Got HttpStatusException (" + e.getStatusCode() + ") while doing operation [" + operation + "]. More details logged to debug. Returning error code.", e);
				DataManager.logger.debug("url:" + url + ",incoming jsonObject:" + (e.getJsonElementWrapper() != null ? e.getJsonElementWrapper().getJsonElement() : null));
				// A 401 still goes through the error mapping below, so the caller gets onError
				// followed by onReauthenticate.
				if (e.getStatusCode().intValue() == HttpURLConnection.HTTP_UNAUTHORIZED) {
					mustReAuthenticate = true;
				}
				JsonElementWrapper jsonElementWrapper = e.getJsonElementWrapper();
				if (jsonElementWrapper != null) {
					// Only a JSON object body is inspected for codes. A missing, null, array or
					// other body is reported as one unknown error.
					if (jsonElementWrapper != null && !jsonElementWrapper.isNull() && jsonElementWrapper.isJsonObject()) {
						JSONObject jsonObj = (JSONObject)jsonElementWrapper.getJsonElement();
						// An object body without an "errors" key is reported as an unknown error.
						if (jsonObj.has("errors")) {
							try {
								JSONArray errorsArray = jsonObj.getJSONArray("errors");
								if (errorsArray.length() > 0) {
									// Each entry adds at most one id, in entry order. For a body
									// {"errors":[{"code":A},{"code":B}]}, where A is a known code
									// and B is not, errors gets A's message and then the
									// unknown-error id. An entry holding the ignored
									// form-validation code adds nothing, so a body with only that
									// code leaves errors empty and the task reports success with a
									// null result.
									for (int i=0;i<errorsArray.length();i++) {
										String error = errorsArray.getJSONObject(i).getString("code");
										if (Constants.ERROR_NO_NETWORK.equals(error)) {
											this.errors.add(R.string.error_no_network_connection);
										} else if (Constants.ERROR_PARSING_RESPONSE.equals(error)) {
											this.errors.add(R.string.error_parsing_server_response);
										} else if (Constants.ERROR_NETWORK_IO.equals(error)) {
											this.errors.add(R.string.error_network_io);
										} else if (Constants.ERROR_FORM_VALIDATION_FAILED.equals(error)) {
											// Error code 106 is ignored
										} else if (Constants.ERROR_USERNAME_ALREADY_EXISTS.equals(error)) {
											this.errors.add(R.string.error_username_already_exists);
										} else if (Constants.ERROR_USERNAME_NOT_ALLOWED.equals(error)) {
											this.errors.add(R.string.error_username_not_allowed);
										} else if (Constants.ERROR_EMAIL_ALREADY_EXISTS.equals(error)) {
											this.errors.add(R.string.error_email_already_exists);
										} else if (Constants.ERROR_FACEBOOK_TOKEN_VALIDATION_FAILED.equals(error)) {
											this.errors.add(R.string.error_facebook_token_validation_failed);
										} else if (Constants.ERROR_FACEBOOK_USER_ALREADY_EXISTS.equals(error)) {
											this.errors.add(R.string.error_facebook_user_already_exists);
										} else if (Constants.ERROR_USER_DOES_NOT_EXIST.equals(error)) {
											this.errors.add(R.string.error_user_does_not_exist);
										} else if (Constants.ERROR_LOGIN_INCORRECT_USERNAME_AND_OR_PASSWORD.equals(error)) {
											this.errors.add(R.string.error_incorrect_email_password);
										} else {
											this.errors.add(R.string.error_unknown_error);
										}
									}
								} else {
									// An empty errors array still yields one unknown error, so the
									// request is not reported as a success.
									this.errors.add(R.string.error_unknown_error);
								}
							} catch (JSONException e1) {
								// An entry without a code string stops the loop. Ids already added
								// for earlier entries stay in the list alongside this parsing
								// error.
								this.errors.add(R.string.error_parsing_server_response);
							}
						} else {
							this.errors.add(R.string.error_unknown_error);
						}
					} else {
						this.errors.add(R.string.error_unknown_error);
					}
				} else {
					this.errors.add(R.string.error_unknown_error);
				}
			} finally {
				// Runs after a success and after every caught failure. It stores whatever session
				// cookie the client holds, so the next request sends the cookie from this one.
				appSettings.setAuthCookie(restClient.getSessionCookie());
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(JsonElementWrapper result) {
			// Runs on the UI thread after doInBackground. Whether errors is empty decides the
			// branch, not whether result is null.
			if (this.errors.isEmpty()) {
				this.dataCallback.onSuccess(result);
			} else {
				this.dataCallback.onError(this.errors.toArray(new Integer[0]));
			}
			// Fires after onSuccess or onError, never in place of them.
			if (this.mustReAuthenticate) {
				this.dataCallback.onReauthenticate();
			}
		}
		
	}
	/**
	 * Sends the email plus the credentials of one login type: Google and Facebook send their
	 * tokens and ids, and any other login type sends the password.
	 */
	protected JSONObject getJsonObject(User user) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("email", user.getEmail());
		// Login type 3 is Google, 2 is Facebook
		if ((user.getLoginType() == AppSettings.ACCOUNT_TYPE_GOOGLE)) {
			jsonObject.put("authMethod", "google");
			jsonObject.put("googleEmail", user.getGoogleEmail());
			jsonObject.put("googleToken", user.getGoogleToken());
			jsonObject.put("googleUid", user.getGoogleUid());
		} else if ((user.getLoginType() == AppSettings.ACCOUNT_TYPE_FACEBOOK)) {
			jsonObject.put("authMethod", "facebook");
			jsonObject.put("facebookToken", user.getFacebookToken());
			jsonObject.put("facebookUid", user.getFacebookUid());
		} else {
			jsonObject.put("authMethod", "login");
			jsonObject.put("password", user.getPassword());
		}
		return jsonObject;
	}
	
	/**
	 * The doorbell is identified by its code, nested as an object under the doorbell key rather
	 * than sent as a flat field.
	 */
	protected JSONObject getJsonObject(Message message) throws JSONException {
		// Prepare a JSONObject (for the doorbell) that will be used in the outgoing message object
		JSONObject doorbellObject = new JSONObject();
		doorbellObject.put("code", message.getDoorbellCode());
		// Prepare a JSONObject
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("doorbell", doorbellObject);
		jsonObject.put("name", message.getName());
		jsonObject.put("phoneNumber", message.getPhoneNumber());
		jsonObject.put("email", message.getEmail());
		jsonObject.put("message", message.getMessage());
		return jsonObject;
	}
	
	/**
	 * Also used for update and delete, so for those calls the id travels in the body as well as in
	 * the URL.
	 */
	protected JSONObject getJsonObject(Alert alert) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", alert.getId());
		jsonObject.put("alertType", alert.getAlertType());
		jsonObject.put("email", alert.getEmail());
		jsonObject.put("active", alert.isActive());
		jsonObject.put("deviceName", alert.getDeviceName());
		jsonObject.put("gcmRegistraitonId", alert.getGcmRegistrationId());
		return jsonObject;
	}
	
	protected User getUser(JSONObject jsonObject) throws JSONException {
		return new User();
	}
	
	protected List<Message> getMessages(JsonElementWrapper jsonElementWrapper) throws JSONException {
		List<Message> messages = new ArrayList<Message>();
		// A reply that is not a JSON array yields an empty list rather than an error. An array
		// element that is not an object throws JSONException, which fails the whole list.
		if (jsonElementWrapper.isJsonArray()) {
			JSONArray jsonArray = (JSONArray)jsonElementWrapper.getJsonElement();
			for (int i=0;i<jsonArray.length();i++) {
				messages.add(getMessage(jsonArray.getJSONObject(i)));
			}
		}
		return messages;
	}
	
	protected Message getMessage(JSONObject jsonObject) throws JSONException {
		Message message = new Message();		
		// Every field is optional: a missing key leaves the matching setter uncalled.
		if (jsonObject.has("id")) {
			message.setId(jsonObject.getLong("id"));
		}
		if (jsonObject.has("createdDate")) {
			try {
				// The shared pattern expects a numeric zone offset such as +0200 right after the
				// seconds. Text that fails to parse leaves the date unset without failing the
				// message.
				message.setCreatedDate(simpleDateFormat.parse(jsonObject.getString("createdDate")));
			} catch (ParseException e) {
				
			}
		}
		if (jsonObject.has("name")) {
			message.setName(jsonObject.getString("name"));
		}
		if (jsonObject.has("phoneNumber")) {
			message.setPhoneNumber(jsonObject.getString("phoneNumber"));
		}
		if (jsonObject.has("email")) {
			message.setEmail(jsonObject.getString("email"));
		}
		if (jsonObject.has("message")) {
			message.setMessage(jsonObject.getString("message"));
		}	
		return message;
	}
	
	protected List<Alert> getAlerts(JsonElementWrapper jsonElementWrapper) throws JSONException {
		List<Alert> alerts = new ArrayList<Alert>();
		// As with messages, a reply that is not an array gives an empty list, and a non-object
		// element throws.
		if (jsonElementWrapper.isJsonArray()) {
			JSONArray jsonArray = (JSONArray)jsonElementWrapper.getJsonElement();
			for (int i=0;i<jsonArray.length();i++) {
				alerts.add(getAlert(jsonArray.getJSONObject(i)));
			}
		}
		return alerts;
	}

	protected Alert getAlert(JSONObject jsonObject) throws JSONException {
		Alert alert = new Alert();
		// A missing key leaves the matching setter uncalled. canBeDeleted is read here but never
		// written by getJsonObject(alert).
		if (jsonObject.has("id")) {
			alert.setId(jsonObject.getLong("id"));
		}
		if (jsonObject.has("alertType")) {
			alert.setAlertType(jsonObject.getInt("alertType"));
		}
		if (jsonObject.has("email")) {
			alert.setEmail(jsonObject.getString("email"));
		}
		if (jsonObject.has("deviceName")) {
			alert.setDeviceName(jsonObject.getString("deviceName"));
		}
		if (jsonObject.has("canBeDeleted")) {
			alert.setCanBeDeleted(jsonObject.getBoolean("canBeDeleted"));
		}
		if (jsonObject.has("active")) {
			alert.setActive(jsonObject.getBoolean("active"));
		}
		return alert;
	}
}
