/*
 * Login screen with three routes, e-mail and password, Facebook, and Google, each of which builds
 * a User with a login type and passes it to logIn, which calls DataManager.createSession. The
 * Google route goes through the account picker and onActivityResult;
 * GetGoogleAccountTokenAsyncTask then fetches a token and profile and stores them in AppSettings
 * before its onPostExecute builds the User. The Facebook route opens a session and asks the Graph
 * API for the current user. A created session sets the wizard and login flags, starts
 * DoorblActivity and finishes this screen; failures are listed in an alert dialog.
 */
package com.dalvivik.android.doorbl.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dalvivik.android.doorbl.Constants;
import com.dalvivik.android.doorbl.R;
import com.dalvivik.android.doorbl.data.DataCallback;
import com.dalvivik.android.doorbl.data.DataManager;
import com.dalvivik.android.doorbl.data.HttpStatusException;
import com.dalvivik.android.doorbl.data.JsonElementWrapper;
import com.dalvivik.android.doorbl.data.RestClient;
import com.dalvivik.android.doorbl.model.User;
import com.dalvivik.android.doorbl.settings.AppSettings;
import com.dalvivik.android.util.Logger;
import com.dalvivik.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginStep1Activity extends Activity {
	
	private static final Logger logger = Logger.getLogger(LoginStep1Activity.class.getSimpleName(), 4);
	
	/**
	 * Request codes must differ so that onActivityResult can tell results apart: this one is for
	 * the account picker, and the next one is for the permission screen started from
	 * UserRecoverableAuthException.
	 */
	protected static final int REQUEST_CODE_GOOGLE_ACCOUNT = 100;
	protected static final int REQUEST_CODE_GOOGLE_ACCOUNT_PERMISSION = 102;
	
	protected EditText emailTextView;
	protected EditText passwordTextView;
	
	protected AppSettings appSettings;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_step1);
		
		appSettings = AppSettings.getInstance(getApplicationContext());
		
		emailTextView = (EditText) findViewById(R.id.edittext_email);
		passwordTextView = (EditText) findViewById(R.id.edittext_password);
		
		CheckBox showPassword = (CheckBox) findViewById(R.id.checkbox_show_password);
		showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// A null transformation shows the password as plain text; unchecking the box
					// puts the masking back.
					passwordTextView.setTransformationMethod(null);
				} else {
					passwordTextView.setTransformationMethod(new PasswordTransformationMethod());
				}
			}
		});
		
	}
	
    public void invokeLogInWithGoogleAccount(View view) {
    	int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
    	logger.debug("playServicesStatus:" + playServicesStatus);
		
		if (playServicesStatus != ConnectionResult.SUCCESS) {
			int REQUEST_CODE_RECOVER_PLAY_SERVICES = 101; 
            // The Play Services error dialog reports back with code 101; onActivityResult does not
            // match 101, so that result goes to the Facebook session branch.
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(playServicesStatus, LoginStep1Activity.this, REQUEST_CODE_RECOVER_PLAY_SERVICES);
            errorDialog.show();
    	} else {
			// Only "com.google" accounts are offered, and the true argument makes the picker
			// prompt even when there is a single account.
			Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" }, true, null, null, null, null);
			startActivityForResult(intent, REQUEST_CODE_GOOGLE_ACCOUNT);
    	}
		
	}
	
	protected void logIn(User user) {
		// This dialog cannot be cancelled, so it closes only in onSuccess or onError.
		final ProgressDialog progressDialog = ProgressDialog.show(LoginStep1Activity.this, null, "Logging in. Please wait...", true, false);
		
		DataManager.getInstance(getApplicationContext()).createSession(user, new DataCallback<User>() {

			@Override
			public void onSuccess(User result) {
				progressDialog.cancel();	
				Toast.makeText(getApplicationContext(), "Logged in successfully!", Toast.LENGTH_LONG).show();

				// The flags are set before DoorblActivity starts, and finish removes the login
				// screen from the back stack.
				appSettings.setRunSetupWizard(true);
				appSettings.setHasUserLogin(true);
				
				startActivity(new Intent(getApplicationContext(), DoorblActivity.class));
				finish();
			}
			
			@Override
			public void onReauthenticate() {
				
			}
			
			@Override
			public void onError(Integer ... errorCodes) {
				progressDialog.cancel();
				
				StringBuilder messageBuilder = new StringBuilder();
				messageBuilder.append("The login failed:\n\n");
				for (Integer errorCode : errorCodes) {
					// Each error code is used as a string resource ID.
					messageBuilder.append(" - " + getString(errorCode));
					messageBuilder.append("\n");
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginStep1Activity.this);
				builder.setTitle("Login failed")
			       .setMessage(messageBuilder)
			       .setCancelable(true)
			       .setNeutralButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.dismiss();
			           }
			       });
				AlertDialog alert = builder.create();
				alert.setOwnerActivity(LoginStep1Activity.this);
				alert.show();
			}
		});
	}
	
	public void invokeLogInWithFacebookAccount(View view) {
		
		// The status callback can run for several session states. Only an opened session requests
		// the Graph user, and login goes on only when that user is returned. A failed session or
		// user request is told to the user.
		Session.openActiveSession(LoginStep1Activity.this, true, new Session.StatusCallback() {
		    @Override
		    public void call(Session session, SessionState state, Exception exception) {
		    	
		    	logger.debug("session:" + session);
		    	
		    	if (session.isOpened()) {
		        	// The token is read here so it is sent together with the Graph user ID
		        	// returned later.
		        	final String token = session.getAccessToken();
		            
		            Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
						
						@Override
						public void onCompleted(GraphUser user, Response response) {
								
								if (user != null) {
									User doorblUser = new User();
									
									doorblUser.setFacebookUid(user.getId());
									doorblUser.setFacebookToken(token);
									doorblUser.setLoginType(AppSettings.ACCOUNT_TYPE_FACEBOOK);

									logIn(doorblUser);
								} else {
									toast(getString(R.string.error_facebook_token_validation_failed));
								}
								
						}
					});
		        } else if (exception != null) {
		        	toast(getString(R.string.error_facebook_token_validation_failed));
		        }
		    }
		});
	}
	
	public void invokeLogInWithUsernamePassword(View view) {
		
    	String email = StringUtil.trim(emailTextView.getText().toString());
		// The e-mail must be non-empty, at least 3 characters after trimming, and pass isEmail.
		if (StringUtil.isEmpty(email) || email.length() < 3 || StringUtil.isEmail(email) == false) {
			Toast.makeText(getApplicationContext(), "Please enter an e-mail address.", Toast.LENGTH_LONG).show();
		} else {
			
			String password = StringUtil.trim(passwordTextView.getText().toString());
			// The password is trimmed before these checks and before it is sent, so leading and
			// trailing spaces are dropped; "ab" is rejected as too short.
			if (StringUtil.isEmpty(password) || password.length() < 3) {
				Toast.makeText(getApplicationContext(), "Please enter a password.", Toast.LENGTH_LONG).show();
			} else {
				User doorblUser = new User();
				doorblUser.setLoginType(AppSettings.ACCOUNT_TYPE_LOGIN);
				doorblUser.setEmail(email);
				doorblUser.setPassword(password);
				
				logIn(doorblUser);
			}
			
		}
		
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// A successful pick or permission grant restarts the token fetch. Every other result,
		// including a cancelled Google result, is handed to the active Facebook session. A grant
		// that names no account goes on with the account picked before.
		if ((requestCode == REQUEST_CODE_GOOGLE_ACCOUNT || requestCode == REQUEST_CODE_GOOGLE_ACCOUNT_PERMISSION) && resultCode == RESULT_OK) {
			// A picker result carries the account name; a permission grant without one falls back
			// to the stored account, which the earlier pick saved below.
			String accountName = data != null && data.hasExtra(AccountManager.KEY_ACCOUNT_NAME)
					? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : appSettings.getGoogleAccount();
			logger.debug("accountName:" + accountName);
			
			appSettings.setGoogleAccount(accountName);
			
			GetGoogleAccountTokenAsyncTask getGoogleAccountTokenAsyncTask = new GetGoogleAccountTokenAsyncTask(accountName, "oauth2:https://www.googleapis.com/auth/userinfo.profile");
			getGoogleAccountTokenAsyncTask.execute();
		} else {
	        Session session = Session.getActiveSession();
	        if (session != null) {
	            session.onActivityResult(LoginStep1Activity.this, requestCode, resultCode, data);
	        }
		}
		
        
	}
	
	/**
	 * Posts to the UI thread, so callbacks that may run on another thread can call it.
	 */
	protected void toast(final String text) {
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
		
	}
	
	/**
	 * Fetches a Google token and profile for one account on a background thread and reports errors
	 * as a list of strings. doInBackground has a single try block, so the list holds at most one
	 * entry, and an empty list means success.
	 */
	protected class GetGoogleAccountTokenAsyncTask extends AsyncTask<Void, Void, List<String>> {
	    
		protected String accountName;
		protected String scope;
		protected ProgressDialog progressDialog;
		
		public GetGoogleAccountTokenAsyncTask(String accountName, String scope) {
	      this.accountName = accountName;
	      this.scope = scope;
	    }

		@Override
		protected void onPreExecute() {
			// Cancelling the dialog calls cancel(true); AsyncTask then skips onPostExecute, and a
			// cancel that lands during getToken also skips the profile fetch through the
			// isCancelled check.
			progressDialog = ProgressDialog.show(LoginStep1Activity.this, null, "Fetching Google Account info...", true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}
		
		/**
		 * Written on the background thread and read in onPostExecute to build the User.
		 */
		protected String token;
		
	    @Override
	    protected List<String> doInBackground(Void... params) {
	    	
	    	List<String> errors = new ArrayList<>();
	    	try {
	    		// Blocking call, which is why it runs in doInBackground.
	    		token = GoogleAuthUtil.getToken(getApplicationContext(), accountName, scope);
	    		logger.debug("token received");
	    		
	    		if (!isCancelled()) {
	    			appSettings.setGoogleToken(token);
					
	    			RestClient restClient = new RestClient();
		    		// The token is appended to the end of the userinfo URL resource.
		    		String url = getString(R.string.url_google_userinfo) + token;
		    		JsonElementWrapper jsonElementWrapper = restClient.doGet(url, null);
		    		// The cast assumes the response body is a JSON object.
		    		JSONObject profileJsonObject = (JSONObject) jsonElementWrapper.getJsonElement();
		    		// The name is optional, but getString("id") throws JSONException when the ID
		    		// is missing, which is reported as ERROR_NETWORK_IO.
		    		if (profileJsonObject.has("name")) {
		    			appSettings.setGoogleName(profileJsonObject.getString("name"));
		    		}

		    		appSettings.setGoogleUid(profileJsonObject.getString("id"));
		    		
		    		logger.debug("profileJsonObject:" + profileJsonObject);
		    		
		    		appSettings.setLoginType(AppSettings.ACCOUNT_TYPE_GOOGLE);
		    		
	    		}
	    		
	      	} catch (IOException e) {
	    		logger.error("Got IOException while trying to get Google auth token.", e);
	    		// Every failure except the recoverable one is reported as ERROR_NETWORK_IO.
	    		errors.add(Constants.ERROR_NETWORK_IO);
	    	} catch (UserRecoverableAuthException e) {
	    		logger.warn("Got UserRecoverableAuthException while trying to get Google auth token.", e);
	    		// Starts Google's permission screen; an OK result comes back under
	    		// REQUEST_CODE_GOOGLE_ACCOUNT_PERMISSION and restarts this task with the stored
	    		// account. The marker string tells onPostExecute not to show a dialog.
	    		startActivityForResult(e.getIntent(), REQUEST_CODE_GOOGLE_ACCOUNT_PERMISSION);
	    		errors.add("UserRecoverableAuthException");
	    	} catch (GoogleAuthException e) {
	    		errors.add(Constants.ERROR_NETWORK_IO);
	    		logger.error("Got GoogleAuthException while trying to get Google auth token.", e);
	    	} catch (JSONException e) {
				logger.error("Got JSONException while trying to get Google auth token.", e);
				errors.add(Constants.ERROR_NETWORK_IO);
			} catch (HttpStatusException e) {
				logger.error("Got HttpStatusException while trying to get Google auth token.", e);
				errors.add(Constants.ERROR_NETWORK_IO);
			}
	      
	    	return errors;
	    }
	    
	    @Override
		protected void onPostExecute(List<String> errors) {
	    	progressDialog.cancel();
	    	
	    	// The Google UID is read back from AppSettings, where doInBackground stored it.
	    	if (errors == null || errors.size() == 0) {
	    		
	    		User user = new User();
	    		user.setLoginType(AppSettings.ACCOUNT_TYPE_GOOGLE);
	    		user.setGoogleUid(appSettings.getGoogleUid());
	    		user.setGoogleToken(token);
	    		logIn(user);
	    		
	    	} else {
	    		
	    		StringBuilder messageBuilder = new StringBuilder();
				messageBuilder.append("The login failed:\n\n");
				for (String error : errors) {
					
					// The account permission screen has been started, so no dialog is shown
					if ("UserRecoverableAuthException".equals(error)) {
						return;
					}
					
					if (Constants.ERROR_NO_NETWORK.equals(error)) {
						messageBuilder.append(" - No network connection found. Please check your network connection and try again.");
					} else if (Constants.ERROR_PARSING_RESPONSE.equals(error)) {
						messageBuilder.append(" - There was an error parsing the server response. Please try again later.");
					} else if (Constants.ERROR_NETWORK_IO.equals(error)) {
						messageBuilder.append(" - There was some network error. Please try again.");
					} else if (Constants.ERROR_FORM_VALIDATION_FAILED.equals(error)) {
						// no text for this code
					} else if (Constants.ERROR_USERNAME_ALREADY_EXISTS.equals(error)) {
						messageBuilder.append(" - The username is not available. Please try another one.");
					} else if (Constants.ERROR_USERNAME_NOT_ALLOWED.equals(error)) {
						messageBuilder.append(" - The username is not available. Please try another one.");
					} else if (Constants.ERROR_EMAIL_ALREADY_EXISTS.equals(error)) {
						messageBuilder.append(" - There's already an account registered with that e-mail address. You can recover your account using the \"Forgot password\" function when logging in.");
					} else if (Constants.ERROR_FACEBOOK_TOKEN_VALIDATION_FAILED.equals(error)) {
						messageBuilder.append(" - There was a problem authenticating using the Facebook account. Please try again.");
					} else if (Constants.ERROR_FACEBOOK_USER_ALREADY_EXISTS.equals(error)) {
						messageBuilder.append(" - There's already an account registered with this Facebook account. Please log in or use another account for registration.");
					} else if (Constants.ERROR_LOGIN_INCORRECT_USERNAME_AND_OR_PASSWORD.equals(error)) {
						messageBuilder.append(" - The username/e-mail and/or password was incorrect.");
					} else {
						// Codes with no text of their own are shown raw in the message.
						messageBuilder.append(" - An unknown error occured (" + error + ").");
					}
					messageBuilder.append("\n");
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginStep1Activity.this);
				builder.setTitle("Login failed")
			       .setMessage(messageBuilder)
			       .setCancelable(true)
			       .setNeutralButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.dismiss();
			           }
			       });
				AlertDialog alert = builder.create();
				alert.setOwnerActivity(LoginStep1Activity.this);
				alert.show();
				
		    }
	    }
	 }
}
