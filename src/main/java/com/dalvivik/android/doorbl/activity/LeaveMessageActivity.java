/*
 * Lets a visitor leave a message for a doorbell. The fields are prefilled from the intent's
 * username extra and from AppSettings. On submit, the trimmed inputs are saved back to
 * AppSettings, validated, packed into a Message and sent through DataManager.createMessage. On
 * create, a background task runs while loadingRunnable spins the username field's right drawable;
 * when the task ends, the spin stops and an OK or failed icon replaces it. The send callback
 * closes the screen on success, lists errors in a dialog on failure, or clears the login flags and
 * opens LoginStep1Activity when reauthentication is needed.
 */
package com.dalvivik.android.doorbl.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.RotateDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.dalvivik.android.doorbl.Constants;
import com.dalvivik.android.doorbl.R;
import com.dalvivik.android.doorbl.data.DataCallback;
import com.dalvivik.android.doorbl.data.DataManager;
import com.dalvivik.android.doorbl.model.Message;
import com.dalvivik.android.doorbl.settings.AppSettings;
import com.dalvivik.android.util.Toaster;
import com.dalvivik.util.StringUtil;

public class LeaveMessageActivity extends Activity {
	
	protected EditText usernameEditText;
	protected EditText nameEditText;
	protected EditText phoneNumberEditText;
	protected EditText emailEditText;
	protected EditText messageEditText;
	
	protected AppSettings appSettings;
	
	/**
	 * Created while the activity is constructed on the main thread, so every runnable posted here
	 * runs on the UI thread.
	 */
	protected final Handler loadingHandler = new Handler();
	
	/**
	 * Set in onCreate and nulled in onPostExecute; loadingRunnable checks it for null, so a spin
	 * step that is still queued does nothing once the task has finished.
	 */
	protected RotateDrawable rotateDrawable;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leave_message);
		
		String username = getIntent().getStringExtra(Constants.BUNDLE_USERNAME);
		
		appSettings = AppSettings.getInstance(getApplicationContext());
		
		usernameEditText = (EditText) findViewById(R.id.editText_username);
		usernameEditText.setText(username);
		
		nameEditText = (EditText) findViewById(R.id.editText_name);
		nameEditText.setText(appSettings.getName());
		
		phoneNumberEditText = (EditText) findViewById(R.id.editText_phonenumber);
		phoneNumberEditText.setText(appSettings.getPhoneNumber());
		
		emailEditText = (EditText) findViewById(R.id.editText_email);
		emailEditText.setText(appSettings.getEmail());
		
		messageEditText = (EditText) findViewById(R.id.editText_message);
		messageEditText.setText(appSettings.getLastMessage());
		
		// The right-hand drawable of the username field is spun while loading
		rotateDrawable = (RotateDrawable)usernameEditText.getCompoundDrawables()[2];
		// The first spin step comes after 500 ms, and each step then reposts itself every 1500 ms.
		loadingHandler.postDelayed(loadingRunnable, 500L);
		new VerifyUsernameAsyncTask().execute(username);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only replaces the stored intent; onCreate does not run again, so the username field
		// keeps the value it was given on creation.
		setIntent(intent);
	}
	
	protected final Runnable loadingRunnable = new Runnable() {
		@Override
		public void run() {
			if (rotateDrawable != null) {
				// Drawable levels run from 0 to 10000, and the RotateDrawable maps its level to an
				// angle; each step adds 2500, a quarter of that range.
				rotateDrawable.setLevel(rotateDrawable.getLevel() + 2500);
				loadingHandler.postDelayed(loadingRunnable, 1500L);
			}
		}
	};
	
	public void invokeLeaveMessageButton(View view) {
        // Values are stored in AppSettings before any validation, so even rejected input is
        // prefilled next time; the e-mail is the only field not stored.
        String doorbellCode = StringUtil.trim(usernameEditText.getText().toString());
        appSettings.setLastUsername(doorbellCode);
        String name = StringUtil.trim(nameEditText.getText().toString());
        appSettings.setName(name);
        String phoneNumber = StringUtil.trim(phoneNumberEditText.getText().toString());
        appSettings.setPhoneNumber(phoneNumber);
        String email = StringUtil.trim(emailEditText.getText().toString());
        String message = StringUtil.trim(messageEditText.getText().toString());
        appSettings.setLastMessage(message);
        
        // Checks run in a fixed order and stop at the first failure: doorbell ID, then name, then
        // phone or message, then e-mail.
        if (StringUtil.isEmpty(doorbellCode)) {
			Toast.makeText(getApplicationContext(), "Please enter a doorbell ID.", Toast.LENGTH_LONG).show();
		} else if (StringUtil.isEmpty(name)) {
			Toast.makeText(getApplicationContext(), "Please enter your name.", Toast.LENGTH_LONG).show();
		} else {
			// The phone number is optional when a message is given; a given number must pass
			// isGlobalPhoneNumber and have at least 2 characters, so "5" is rejected by the length
			// check.
			if (StringUtil.isEmpty(phoneNumber)) {
				if (StringUtil.isEmpty(message)) {
					Toast.makeText(getApplicationContext(), "Please enter either your phone number or a message.", Toast.LENGTH_LONG).show();
					return;
				}
			} else if (PhoneNumberUtils.isGlobalPhoneNumber(phoneNumber) == false
					|| (phoneNumber != null && phoneNumber.length() < 2)) {
				Toast.makeText(getApplicationContext(), "Please enter a valid phone number.", Toast.LENGTH_LONG).show();
				return;
			}
	        // The e-mail is optional, but a non-empty one must pass StringUtil.isEmail.
	        if (!StringUtil.isEmpty(email) && StringUtil.isEmail(email) == false) {
	            Toast.makeText(getApplicationContext(), "Please enter a valid e-mail address.", Toast.LENGTH_LONG).show();
	        } else {
	            Message msg = new Message();
	            msg.setDoorbellCode(doorbellCode);
	            msg.setName(name);
	            msg.setPhoneNumber(phoneNumber);
	            msg.setEmail(email);
	            msg.setMessage(message);
	
	            // The dialog cannot be cancelled, so it stays until one of the callbacks dismisses
	            // it.
	            final ProgressDialog progressDialog = ProgressDialog.show(LeaveMessageActivity.this, null, "Sending message. Please wait...", true, false);
	
	            DataManager.getInstance(getApplicationContext()).createMessage(msg, new DataCallback<Message>() {
	
					@Override
					public void onSuccess(Message result) {
						progressDialog.dismiss();
						Toaster.toastLong(getApplicationContext(), "Message sent.");
						finish();
					}
	
					@Override
					public void onError(Integer ... errorCodes) {
						progressDialog.dismiss();
						
						StringBuilder messageBuilder = new StringBuilder();
						messageBuilder.append("Message sending failed:\n\n");
						for (Integer errorCode : errorCodes) {
							// Each error code is used as a string resource ID, one line per code.
							messageBuilder.append(" - " + getString(errorCode));
							messageBuilder.append("\n");
						}
						
						AlertDialog.Builder builder = new AlertDialog.Builder(LeaveMessageActivity.this);
						builder.setTitle("Sending failed")
					       .setMessage(messageBuilder)
					       .setCancelable(true)
					       .setNeutralButton("OK", new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.dismiss();
					           }
					       });
						AlertDialog alert = builder.create();
						alert.setOwnerActivity(LeaveMessageActivity.this);
						alert.show();
					}
	
					@Override
					public void onReauthenticate() {
						// Both flags are cleared before the login screen opens; this activity is
						// not finished, so it stays on the back stack beneath it.
						appSettings.setHasUserLogin(false);
						appSettings.setRunSetupWizard(false);
						
						startActivity(new Intent(getApplicationContext(), LoginStep1Activity.class));
						Toaster.toastLong(getApplicationContext(), "You have to reauthenticate.");
					}
				});
	
	        }
        }
	}
	
	/**
	 * Sleeps 3 seconds on a background thread and reports true, or false if the sleep throws, for
	 * example when interrupted.
	 */
	protected class VerifyUsernameAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			
			boolean result;
			try {
				Thread.sleep(3000L);
				result = true;
			} catch (Exception e) {
				result = false;
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			// Removing the queued callback stops the spin; nulling the field also stops any step
			// that is already running from reposting itself.
			loadingHandler.removeCallbacks(loadingRunnable);
			rotateDrawable = null;
			
			if (result) {
				// Replacing the compound drawables leaves only the result icon on the right, so
				// the rotating drawable no longer shows.
				usernameEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_loading_ok), null);
			} else {
				usernameEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_loading_failed), null);
			}
			
		}
		
	}
	
}
