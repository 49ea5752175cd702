/*
 * Robolectric tests of registration and login for e-mail, Facebook and Google accounts, each run
 * against a RestService started locally before every test. A test types into the screen's fields
 * and calls its invoke methods directly. It then waits through TestSupport for the toast, dialog
 * or started DoorblActivity that the background request produces, and checks the signed-in state
 * in AppSettings. Singletons are reset first, so nothing from one test carries into the next.
 */
package com.dalvivik.android.doorbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.dalvivik.android.doorbl.activity.DoorblActivity;
import com.dalvivik.android.doorbl.activity.LoginStep1Activity;
import com.dalvivik.android.doorbl.activity.RegisterStep1Activity;
import com.dalvivik.android.doorbl.settings.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import restservice.RestService;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private Application app;
	private AppSettings appSettings;
	private RestService restService;

	@Before
	public void setUp() throws Exception {
		// Runs before AppSettings.getInstance, so the instance taken here is a fresh one.
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		appSettings = AppSettings.getInstance(app);
		// Started per test because some tests stop it to produce network failures.
		restService = RestService.start(RestService.PORT);
	}

	@After
	public void tearDown() throws Exception {
		restService.stop();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void registerWithEmailValidatesThenCreatesTheAccountOnce() throws Exception {
		RegisterStep1Activity activity = Robolectric.setupActivity(RegisterStep1Activity.class);
		type(activity, R.id.edittext_email, "not-an-address");
		activity.invokeRegisterWithCustomLogin(null);
		assertEquals("Please enter a valid e-mail.", ShadowToast.getTextOfLatestToast());
		// The spaces around the address must be trimmed, since the stored e-mail checked below has
		// none.
		type(activity, R.id.edittext_email, " owner@home.example ");
		type(activity, R.id.edittext_password, "short");
		activity.invokeRegisterWithCustomLogin(null);
		assertEquals("Please enter a valid password (8+ characters)", ShadowToast.getTextOfLatestToast());

		type(activity, R.id.edittext_password, "secret123");
		activity.invokeRegisterWithCustomLogin(null);
		TestSupport.waitForStart(activity, DoorblActivity.class);
		assertTrue(appSettings.hasUserLogin());
		assertEquals("owner@home.example", appSettings.getEmail());

		// Only the password is typed on this second screen, so the e-mail must come prefilled from
		// the first registration; the server then refuses it as a duplicate.
		RegisterStep1Activity again = Robolectric.setupActivity(RegisterStep1Activity.class);
		type(again, R.id.edittext_password, "secret123");
		again.invokeRegisterWithCustomLogin(null);
		// waitForDialog gives title|message, and each server error sits on its own " - " line.
		assertEquals("Registration failed|The registration failed:\n\n - " + app.getString(R.string.error_email_already_exists) + "\n",
				TestSupport.waitForDialog());
	}

	@Test
	public void logInWithEmailValidatesAndReportsAWrongPassword() throws Exception {
		TestSupport.registerOwner(app, "owner@home.example");
		// Only the signed-in flag is cleared; the account stays on the server for the login
		// attempts below.
		appSettings.setHasUserLogin(false);
		LoginStep1Activity activity = Robolectric.setupActivity(LoginStep1Activity.class);
		// An address without @ is refused on the spot, so the toast can be read without waiting.
		type(activity, R.id.edittext_email, "owner");
		activity.invokeLogInWithUsernamePassword(null);
		assertEquals("Please enter an e-mail address.", ShadowToast.getTextOfLatestToast());
		type(activity, R.id.edittext_email, "owner@home.example");
		// A password of spaces only counts as missing.
		type(activity, R.id.edittext_password, "  ");
		activity.invokeLogInWithUsernamePassword(null);
		assertEquals("Please enter a password.", ShadowToast.getTextOfLatestToast());

		type(activity, R.id.edittext_password, "wrong-one");
		activity.invokeLogInWithUsernamePassword(null);
		assertEquals("Login failed|The login failed:\n\n - " + app.getString(R.string.error_incorrect_email_password) + "\n",
				TestSupport.waitForDialog());

		type(activity, R.id.edittext_password, "secret123");
		activity.invokeLogInWithUsernamePassword(null);
		TestSupport.waitForStart(activity, DoorblActivity.class);
		assertTrue(appSettings.hasUserLogin());
	}

	@Test
	public void facebookAccountRegistersOnceAndThenLogsIn() throws Exception {
		// No Facebook account exists yet, so the login is refused with the user-does-not-exist
		// error.
		LoginStep1Activity unknown = Robolectric.setupActivity(LoginStep1Activity.class);
		unknown.invokeLogInWithFacebookAccount(null);
		assertEquals("Login failed|The login failed:\n\n - " + app.getString(R.string.error_user_does_not_exist) + "\n",
				TestSupport.waitForDialog());

		RegisterStep1Activity register = Robolectric.setupActivity(RegisterStep1Activity.class);
		// The Facebook sign-in here yields a fixed profile, whose user name, e-mail and name are
		// checked below.
		register.invokeRegisterWithFacebookAccount(null);
		TestSupport.waitForStart(register, DoorblActivity.class);
		assertEquals(AppSettings.ACCOUNT_TYPE_FACEBOOK, appSettings.getLoginType());
		assertEquals("stand.in", appSettings.getFacebookUsername());
		assertEquals("stand.in@facebook.example", appSettings.getEmail());
		assertEquals("Stand In", appSettings.getName());

		RegisterStep1Activity again = Robolectric.setupActivity(RegisterStep1Activity.class);
		again.invokeRegisterWithFacebookAccount(null);
		assertEquals("Registration failed|The registration failed:\n\n - " + app.getString(R.string.error_facebook_user_already_exists) + "\n",
				TestSupport.waitForDialog());

		LoginStep1Activity login = Robolectric.setupActivity(LoginStep1Activity.class);
		login.invokeLogInWithFacebookAccount(null);
		TestSupport.waitForStart(login, DoorblActivity.class);
	}

	/** Plays the host's account chooser: answers the app's request with an account name. */
	private static void chooseAccount(Activity activity, int resultCode) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The expected component comes from the platform's own chooser intent, so only the target
		// screen is compared, not the extras.
		assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, true, null, null, null, null).getComponent(),
				chooser.getComponent());
		// The account name is attached even for RESULT_CANCELED, so the cancel test shows that the
		// result code, not the extra, decides.
		shadowOf(activity).receiveResult(chooser, resultCode, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "owner@gmail.example"));
	}

	@Test
	public void googleAccountRegistersAndThenLogsIn() throws Exception {
		RegisterStep1Activity register = Robolectric.setupActivity(RegisterStep1Activity.class);
		register.invokeRegisterWithGoogleAccount(null);
		chooseAccount(register, Activity.RESULT_OK);
		TestSupport.waitForStart(register, DoorblActivity.class);
		assertEquals(AppSettings.ACCOUNT_TYPE_GOOGLE, appSettings.getLoginType());
		// The name is the account name up to the @, the part before "@gmail.example".
		assertEquals("owner", appSettings.getName());
		String uid = appSettings.getGoogleUid();

		// After sign-out, logging in with the same chosen account must give back the uid stored at
		// registration.
		appSettings.signOut();
		LoginStep1Activity login = Robolectric.setupActivity(LoginStep1Activity.class);
		login.invokeLogInWithGoogleAccount(null);
		chooseAccount(login, Activity.RESULT_OK);
		TestSupport.waitForStart(login, DoorblActivity.class);
		assertEquals(uid, appSettings.getGoogleUid());

		// The permission screen may answer without the account name: the one picked before is used.
		LoginStep1Activity granted = Robolectric.setupActivity(LoginStep1Activity.class);
		granted.onActivityResult(102, Activity.RESULT_OK, null);
		TestSupport.waitForStart(granted, DoorblActivity.class);
	}

	@Test
	public void googleProfileFailureIsReportedAndACancelledChooserChangesNothing() throws Exception {
		RegisterStep1Activity register = Robolectric.setupActivity(RegisterStep1Activity.class);
		register.invokeRegisterWithGoogleAccount(null);
		chooseAccount(register, Activity.RESULT_CANCELED);
		// A cancelled chooser stores no account and starts nothing further.
		assertNull(appSettings.getGoogleAccount());
		assertNull(shadowOf(register).getNextStartedActivity());

		// With the server down, the registration step after the chooser fails with a network
		// toast; the same failure on login below is shown as a dialog instead.
		restService.stop();
		register.invokeRegisterWithGoogleAccount(null);
		chooseAccount(register, Activity.RESULT_OK);
		TestSupport.waitForToast("There was a network problem trying to get Google Account authentication. Please try again.");

		LoginStep1Activity login = Robolectric.setupActivity(LoginStep1Activity.class);
		login.invokeLogInWithGoogleAccount(null);
		chooseAccount(login, Activity.RESULT_OK);
		assertEquals("Login failed|The login failed:\n\n - There was some network error. Please try again.\n", TestSupport.waitForDialog());
		// Restarted so that tearDown has a running service to stop.
		restService = RestService.start(RestService.PORT);
	}
}
