/*
 * Registers a user in one of three ways: e-mail and password, Facebook, or a Google account. The
 * e-mail path checks its input and calls DataManager.createUser straight away. The Facebook and
 * Google paths first store the login type, account id, token and e-mail in AppSettings, and then
 * invokeFinishRegistration builds the User from those settings. The Google path runs: Play
 * Services check, account picker, onActivityResult, then a background task that fetches the token
 * and profile, and finally invokeFinishRegistration. A recoverable auth error opens a permission
 * screen whose result enters onActivityResult again. Every success sets the setup-wizard and login
 * flags, opens DoorblActivity and finishes this screen.
 */
package com.dalvivik.android.doorbl.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.Facebook;
import com.facebook.model.GraphUser;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dalvivik.android.doorbl.R;
import com.dalvivik.android.doorbl.data.DataCallback;
import com.dalvivik.android.doorbl.data.DataManager;
import com.dalvivik.android.doorbl.data.HttpStatusException;
import com.dalvivik.android.doorbl.data.JsonElementWrapper;
import com.dalvivik.android.doorbl.data.RestClient;
import com.dalvivik.android.doorbl.model.User;
import com.dalvivik.android.doorbl.settings.AppSettings;
import com.dalvivik.android.util.Logger;
import com.dalvivik.android.util.Toaster;
import com.dalvivik.util.StringUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterStep1Activity extends Activity {
    private static final Logger logger = Logger.getLogger(RegisterStep1Activity.class.getSimpleName(), 4);

    /**
     * Request codes that onActivityResult uses to tell the picker result apart from the
     * permission-grant result.
     */
    protected static final int REQUEST_CODE_GOOGLE_ACCOUNT = 100;
    protected static final int REQUEST_CODE_FACEBOOK = 101;
    protected static final int REQUEST_CODE_GOOGLE_ACCOUNT_PERMISSION = 102;

    /**
     * Holds the state passed between the registration steps; invokeFinishRegistration reads
     * everything back from here.
     */
    protected AppSettings appSettings;

    protected Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    protected EditText emailEditText;
    protected EditText passwordEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_step1);

        appSettings = AppSettings.getInstance(getApplicationContext());

        emailEditText = (EditText) findViewById(R.id.edittext_email);
        // Prefills any e-mail stored by an earlier attempt.
        emailEditText.setText(appSettings.getEmail());

        passwordEditText = (EditText) findViewById(R.id.edittext_password);

        CheckBox showPassCheckbox = (CheckBox) findViewById(R.id.checkbox_show_password);
        // Toggles the password field between visible and masked text as the box is checked.
        showPassCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
    }

    public void invokeRegisterWithCustomLogin(View view) {
        String email = emailEditText.getText().toString();

        if (!StringUtil.isEmail(email)) {
            toast("Please enter a valid e-mail.");
        } else {
            // Trimmed only after validation, then stored and read back into the User below.
            email = email.trim();
            appSettings.setEmail(email);

            String password = passwordEditText.getText().toString();

            // The password is checked in trimmed form but sent as typed.
            if (!isValidPassword(password)) {
                Toaster.toastLong(getApplicationContext(), "Please enter a valid password (8+ characters)");
            } else {
                // The login type is stored first because the User below takes it from the
                // settings.
                appSettings.setLoginType(AppSettings.ACCOUNT_TYPE_LOGIN);

                User user = new User();
                user.setLoginType(appSettings.getLoginType());
                user.setPassword(password);
                user.setEmail(appSettings.getEmail());

                // Indeterminate and not cancelable, so it stays until onSuccess or onError closes
                // it.
                final ProgressDialog progressDialog = ProgressDialog.show(this, null, "Registering. Please wait...", true, false);

                DataManager dataManager = DataManager.getInstance(getApplicationContext());
                dataManager.createUser(user, new DataCallback<User>() {
                    @Override
                    public void onSuccess(User result) {
                        progressDialog.cancel();

                        Toast.makeText(getApplicationContext(), "Registration was successful!", Toast.LENGTH_LONG).show();

                        appSettings.setRunSetupWizard(true);
                        appSettings.setHasUserLogin(true);

                        startActivity(new Intent(getApplicationContext(), DoorblActivity.class));
                        finish();
                    }

                    @Override
                    public void onReauthenticate() {
                    }

                    @Override
                    public void onError(Integer... errorResourceIds) {
                        progressDialog.cancel();

                        // Each error resource id becomes one " - " line under the header; two ids
                        // give the header followed by two lines.
                        StringBuilder message = new StringBuilder();
                        message.append("The registration failed:\n\n");

                        for (Integer errorResourceId : errorResourceIds) {
                            message.append(" - " + getString(errorResourceId));
                            message.append("\n");
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(RegisterStep1Activity.this);

                        builder.setTitle("Registration failed").setMessage(message).setCancelable(true)
                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialogInterface, final int i) {
                                        dialogInterface.dismiss();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.setOwnerActivity(RegisterStep1Activity.this);
                        alert.show();
                    }
                });
            }
        }
    }

    /**
     * Needs a non-empty password of at least 8 characters after trimming: "  abcdefg  " trims to 7
     * and is rejected.
     */
    protected boolean isValidPassword(String password) {
        return !StringUtil.isEmpty(password) && StringUtil.trim(password).length() >= 8;
    }

    public void invokeRegisterWithFacebookAccount(View view) {
        // The true argument allows the Facebook login UI; the callback may run again as the
        // session state changes, and only an opened session fetches the user.
        Session.openActiveSession(this, true, new Session.StatusCallback() {

            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (session.isOpened()) {
                    Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            // A null user (failed request) ends the flow with a message.
                            if (user != null) {
                                logger.debug("user:" + user);
                                appSettings.setLoginType(AppSettings.ACCOUNT_TYPE_FACEBOOK);
                                appSettings.setFacebookUserinfo(user.getId(), user.getUsername(), (String) user.getProperty("email"), user.getName());
                                appSettings.setFacebookAccess(session.getAccessToken());
                                // The e-mail comes from the Facebook details stored just above, so
                                // that line must run first.
                                appSettings.setEmail(appSettings.getFacebookEmail());
                                
                                invokeFinishRegistration();
                            } else {
                                toast(getString(R.string.error_facebook_token_validation_failed));
                            }
                        }
                    });
                } else if (exception != null) {
                    // A session that is not open and has no exception (still opening, for example)
                    // shows nothing.
                    toast(getString(R.string.error_facebook_token_validation_failed));
                }
            }
        });
    }

    public void invokeRegisterWithGoogleAccount(View view) {
        int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());

        logger.debug("playServicesStatus:" + playServicesStatus);

        if (playServicesStatus != ConnectionResult.SUCCESS) {
            // Play Services' own dialog explains the problem, and registration stops here.
            GooglePlayServicesUtil.getErrorDialog(playServicesStatus, this, 101).show();
        } else {
            // Invoke the Google account picker.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] { GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE }, true, null, null,
                    null, null);

            // The chosen account comes back through onActivityResult with
            // REQUEST_CODE_GOOGLE_ACCOUNT.
            startActivityForResult(intent, REQUEST_CODE_GOOGLE_ACCOUNT);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker result and the permission-grant result are handled the same way; a cancelled
        // result does nothing here.
        if ((requestCode == REQUEST_CODE_GOOGLE_ACCOUNT || requestCode == REQUEST_CODE_GOOGLE_ACCOUNT_PERMISSION) && resultCode == RESULT_OK) {
            // A grant that names no account goes on with the account picked before.
            String accountName = data != null && data.hasExtra(AccountManager.KEY_ACCOUNT_NAME)
                    ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : appSettings.getGoogleAccount();

            logger.debug("accountName:" + accountName);

            // The Google account doubles as the registration e-mail.
            appSettings.setGoogleAccount(accountName);
            appSettings.setEmail(accountName);

            GetGoogleAccountTokenAsyncTask getGoogleAccountTokenAsyncTask = new GetGoogleAccountTokenAsyncTask(accountName,
                    "oauth2:https://www.googleapis.com/auth/userinfo.profile");
            // Token and profile are fetched on a background thread; onPostExecute continues on the
            // UI thread.
            getGoogleAccountTokenAsyncTask.execute();
        }

        // Every result is also passed to any active Facebook session, which needs it to finish its
        // own login flow.
        Session activeSession = Session.getActiveSession();

        if (activeSession != null) {
            activeSession.onActivityResult(this, requestCode, resultCode, data);
        }

        if (data != null) {
            logger.debug("extras:" + data.getExtras());
        }
    }
    
    /**
     * Builds the User only from AppSettings: a Google login type adds the Google e-mail, id and
     * token, and any other type adds the Facebook id and token. It is reached from the Facebook
     * user callback and from the Google task.
     */
    public void invokeFinishRegistration() {
        User user = new User();
        user.setLoginType(appSettings.getLoginType());
        user.setEmail(appSettings.getEmail());
        
        if (appSettings.getLoginType() == AppSettings.ACCOUNT_TYPE_GOOGLE) {
            user.setGoogleEmail(appSettings.getGoogleAccount());
            user.setGoogleUid(appSettings.getGoogleUid());
            user.setGoogleToken(appSettings.getGoogleToken());
        } else {
            user.setFacebookUid(appSettings.getFacebookUid());
            user.setFacebookToken(appSettings.getFacebookToken());
        }

        final ProgressDialog progressDialog = ProgressDialog.show(RegisterStep1Activity.this, null, "Registering. Please wait...", true, false);

        DataManager dataManager = DataManager.getInstance(getApplicationContext());
        dataManager.createUser(user, new DataCallback<User>() {
            @Override
            public void onSuccess(User result) {
                progressDialog.cancel();

                Toast.makeText(getApplicationContext(), "Registration was successful!", Toast.LENGTH_LONG).show();

                appSettings.setRunSetupWizard(true);
                appSettings.setHasUserLogin(true);

                startActivity(new Intent(getApplicationContext(), DoorblActivity.class));
                finish();
            }

            @Override
            public void onReauthenticate() {
            }

            @Override
            public void onError(Integer... errorResourceIds) {
                progressDialog.cancel();

                StringBuilder message = new StringBuilder();
                message.append("The registration failed:\n\n");

                for (Integer errorResourceId : errorResourceIds) {
                    message.append(" - " + getString(errorResourceId));
                    message.append("\n");
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterStep1Activity.this);

                builder.setTitle("Registration failed").setMessage(message).setCancelable(true)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                                dialogInterface.dismiss();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.setOwnerActivity(RegisterStep1Activity.this);
                alert.show();
            }
        });
    }

    /**
     * Posts to the UI thread so the background task can call it from doInBackground.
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
     * Returns true only when both the token and the profile id were obtained; every failure ends
     * in a toast, a log entry or the permission screen, and returns false.
     */
    protected class GetGoogleAccountTokenAsyncTask extends AsyncTask<Void, Void, Boolean> {
        protected ProgressDialog progressDialog;
        protected String accountName;
        protected String scope;

        public GetGoogleAccountTokenAsyncTask(String accountName, String scope) {
            this.accountName = accountName;
            this.scope = scope;
        }

        @Override
        protected void onPreExecute() {
            // Cancelable: dismissing the dialog cancels the task with interruption.
            progressDialog = ProgressDialog.show(RegisterStep1Activity.this, null, "Fetching Google Account info...", true, true,
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                        }
                    });
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Blocking call, which is why it runs in doInBackground.
                String token = GoogleAuthUtil.getToken(getApplicationContext(), accountName, scope);

                logger.debug("Got token.");

                // Checked after the slow token call, so a cancel stops the task before it writes
                // settings or makes the profile request.
                if (isCancelled()) {
                    return false;
                }

                appSettings.setGoogleToken(token);

                RestClient restClient = new RestClient();

                // The token is appended to the userinfo URL resource.
                JsonElementWrapper jsonElementWrapper = restClient
                        .doGet(getString(R.string.url_google_userinfo) + token, null);

                appSettings.setLoginType(AppSettings.ACCOUNT_TYPE_GOOGLE);

                JSONObject profileJsonObject = (JSONObject) jsonElementWrapper.getJsonElement();

                // The name is optional, but a missing "id" makes getString throw JSONException,
                // which is handled below.
                if (profileJsonObject.has("name")) {
                    appSettings.setGoogleName(profileJsonObject.getString("name"));
                }

                appSettings.setGoogleUid(profileJsonObject.getString("id"));

                return true;
            } catch (IOException e) {
                toast("There was a network problem trying to get Google Account authentication. Please try again.");
            } catch (UserRecoverableAuthException e) {
                // Opens the consent screen; its result comes back as
                // REQUEST_CODE_GOOGLE_ACCOUNT_PERMISSION and starts a new task, while this one
                // returns false.
                startActivityForResult(e.getIntent(), REQUEST_CODE_GOOGLE_ACCOUNT_PERMISSION);
            } catch (GoogleAuthException e) {
                toast("There was a network problem trying to get Google Account authentication. Please try again.");
                logger.error("Got GoogleAuthException while trying to get auth token.", e);
            } catch (JSONException e) {
                toast("There was a network problem trying to get Google Account information. Please try again.");
            } catch (HttpStatusException e) {
                logger.error("Got HttpStatusException while fetching alerts.", e);
                toast("There was a network problem trying to get Google Account information. Please try again.");
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The dialog is closed on both outcomes; only success goes on to registration.
            progressDialog.cancel();

            if (success) {
                invokeFinishRegistration();
            }
        }
    }
}
