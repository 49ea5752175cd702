/*
 * Checks where StartActivity sends the user based on two AppSettings flags, and that the setup
 * wizard's steps lead to login, registration or the ring screen. startedBy removes and returns the
 * next started activity's class name, so each assertion sees only the screen started by the call
 * just before it. setUp resets the singletons, so each test starts with neither the wizard flag
 * nor the login flag set.
 */
package com.dalvivik.android.doorbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.dalvivik.android.doorbl.activity.DoorblActivity;
import com.dalvivik.android.doorbl.activity.LoginStep1Activity;
import com.dalvivik.android.doorbl.activity.RegisterStep1Activity;
import com.dalvivik.android.doorbl.activity.RingDoorbellActivity;
import com.dalvivik.android.doorbl.activity.StartActivity;
import com.dalvivik.android.doorbl.activity.WizardStep1Activity;
import com.dalvivik.android.doorbl.activity.WizardStep2Activity;
import com.dalvivik.android.doorbl.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartAndWizardTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
	}

	private String startedBy(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void startRoutesToWizardThenRingScreenThenMainScreen() {
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		// With neither flag set, start opens the wizard and finishes itself.
		assertEquals(WizardStep1Activity.class.getName(), startedBy(start));
		assertTrue(start.isFinishing());
		// With the wizard run but no login, start opens the ring screen; with both flags set, it
		// opens the main screen.
		AppSettings.getInstance(app).setRunSetupWizard(true);
		assertEquals(RingDoorbellActivity.class.getName(), startedBy(Robolectric.setupActivity(StartActivity.class)));
		AppSettings.getInstance(app).setHasUserLogin(true);
		assertEquals(DoorblActivity.class.getName(), startedBy(Robolectric.setupActivity(StartActivity.class)));
	}

	@Test
	public void wizardLeadsToLogInRegisterAndRingScreen() {
		WizardStep1Activity step1 = Robolectric.setupActivity(WizardStep1Activity.class);
		step1.invokeGetStartedClick(null);
		assertEquals(WizardStep2Activity.class.getName(), startedBy(step1));
		assertTrue(step1.isFinishing());

		// The shadow's line number is read when step 2 is set up and stored as the owner's phone
		// number.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+358401234567");
		WizardStep2Activity step2 = Robolectric.setupActivity(WizardStep2Activity.class);
		assertEquals("+358401234567", AppSettings.getInstance(app).getPhoneNumber());
		step2.invokeLogIn(null);
		assertEquals(LoginStep1Activity.class.getName(), startedBy(step2));
		step2.invokeRegister(null);
		assertEquals(RegisterStep1Activity.class.getName(), startedBy(step2));
		// After these three choices the wizard counts as run, the flag that routes a later start
		// past it.
		step2.invokeRingTheDoorBell(null);
		assertEquals(RingDoorbellActivity.class.getName(), startedBy(step2));
		assertTrue(AppSettings.getInstance(app).hasRunSetupWizard());
	}
}
