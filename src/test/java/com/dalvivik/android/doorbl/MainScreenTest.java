/*
 * Drives the main tabbed screen and the settings screen under Robolectric. Results are read back
 * through the AppSettings singleton, which each test shares with the activities it starts. setUp
 * clears the singletons and marks the owner as logged in, so every test begins from fresh settings
 * with a signed-in session. The helpers read the pager's tab titles and build or select
 * options-menu items the way the action bar would; MessagesTest reuses the menu helpers. The tests
 * cover toggling the welcome tab, the menu's navigation and sign-out, the settings write-through,
 * the ad threshold and the one-time copy of bundled ringtones.
 */
package com.dalvivik.android.doorbl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalvivik.android.doorbl.activity.DoorblActivity;
import com.dalvivik.android.doorbl.activity.NfcWriterActivity;
import com.dalvivik.android.doorbl.activity.SettingsActivity;
import com.dalvivik.android.doorbl.activity.StartActivity;
import com.dalvivik.android.doorbl.settings.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private Application app;
	private AppSettings appSettings;

	@Before
	public void setUp() throws Exception {
		// Must run before getInstance, so that the settings object handed out is new for this test
		// and carries no values or counters from an earlier one.
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		appSettings = AppSettings.getInstance(app);
		// The sign-out test later expects this flag to be cleared, so it has to start out true.
		appSettings.setHasUserLogin(true);
	}

	/**
	 * Asks the pager's adapter for each position in order. With the welcome tab on, index 0 is
	 * "Welcome" and the count is 4; with it off, the count is 3.
	 */
	private static String[] titles(DoorblActivity activity) {
		PagerAdapter adapter = ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter();
		String[] titles = new String[adapter.getCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = adapter.getPageTitle(i).toString();
		}
		return titles;
	}

	/** The options menu as the action bar builds it before showing it. */
	static RoboMenu optionsMenu(android.app.Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		// The menu is created and then prepared, in the action bar's order, so items the activity
		// adds or adjusts in either step appear as they would on screen.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Selects an options-menu item as the action bar does. */
	static void selectMenuItem(android.app.Activity activity, int itemId) {
		// A new menu is built for every selection, so the chosen item reflects the activity's
		// current state, such as the message page being shown.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(activity).findItem(itemId));
	}

	@Test
	public void welcomeCheckBoxTurnsTheTabOffForTheNextStartAndOnAgain() {
		ActivityController<DoorblActivity> controller = Robolectric.buildActivity(DoorblActivity.class).setup();
		DoorblActivity activity = controller.get();
		assertArrayEquals(new String[] { "Welcome", "Messages", "Notifications", "Ring doorbell" }, titles(activity));

		View checkBox = activity.findViewById(R.id.checkBoxDisplayThisTabOnStartup);
		// The first click turns the setting off and shows a toast. A newly set-up activity then
		// builds without the welcome tab, leaving three titles.
		checkBox.performClick();
		assertFalse(appSettings.shouldDisplayWelcomeTab());
		assertEquals("This tab will not be displayed the next time you start the app.", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new String[] { "Messages", "Notifications", "Ring doorbell" }, titles(Robolectric.setupActivity(DoorblActivity.class)));

		// A second click on the same box turns the setting back on, so each click toggles it.
		checkBox.performClick();
		assertTrue(appSettings.shouldDisplayWelcomeTab());

		// Turned off again and recreated, as on a rotation, the screen keeps its tabs and the check
		// box starts from the saved value.
		checkBox.performClick();
		activity = controller.recreate().get();
		assertEquals("Welcome", titles(activity)[0]);
		// This click turns the setting on, which shows the recreated box was restored unchecked
		// from the saved value. A box that still showed checked would have turned the setting off
		// instead.
		activity.findViewById(R.id.checkBoxDisplayThisTabOnStartup).performClick();
		assertTrue(appSettings.shouldDisplayWelcomeTab());
	}

	@Test
	public void menuOpensSettingsAndNfcWriterAndSignsOut() {
		DoorblActivity activity = Robolectric.setupActivity(DoorblActivity.class);
		assertNotNull(optionsMenu(activity).findItem(R.id.menu_settings));

		selectMenuItem(activity, R.id.menu_settings);
		// getNextStartedActivity removes the intent it returns, so each assertion sees only the
		// activity started by the selection just before it.
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		selectMenuItem(activity, R.id.menu_nfc_writer);
		assertEquals(NfcWriterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Sign-out has three effects checked below: the login flag is cleared, this screen
		// finishes and StartActivity is started.
		selectMenuItem(activity, R.id.menu_sign_out);
		assertFalse(appSettings.hasUserLogin());
		assertTrue(activity.isFinishing());
		assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsScreenWritesWhatAppSettingsReads() {
		SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
		// Vibration is off by default.
		assertFalse(appSettings.vibrate());
		CheckBoxPreference vibrate = (CheckBoxPreference) activity.findPreference("vibrate");
		// No save step follows: the new value is visible through AppSettings as soon as the
		// preference changes.
		vibrate.setChecked(true);
		assertTrue(appSettings.vibrate());
		assertNotNull(activity.findPreference("notification_sound"));
	}

	@Test
	public void adsShowFromTheFourthStart() {
		// Starts one to three keep the ad hidden; the fourth start in the same test shows it, with
		// the text "Advertisement".
		for (int run = 1; run <= 3; run++) {
			assertEquals(View.GONE, Robolectric.setupActivity(DoorblActivity.class).findViewById(R.id.adView).getVisibility());
		}
		TextView adView = (TextView) Robolectric.setupActivity(DoorblActivity.class).findViewById(R.id.adView);
		assertEquals(View.VISIBLE, adView.getVisibility());
		assertEquals("Advertisement", adView.getText().toString());
	}

	@Test
	public void bundledRingtonesAreCopiedOnceAndTheFirstBecomesTheDefault() throws Exception {
		// The public notifications folder on external storage, where the copies are expected to
		// appear.
		final File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
		Robolectric.setupActivity(DoorblActivity.class);
		// The copy finishes after setupActivity returns, so the test polls until a default sound
		// is set rather than asserting right away.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return appSettings.getNotificationSound() != null;
			}
		});
		// The first of the four bundled files becomes the default sound, stored as its full path
		// in the folder.
		assertEquals(new File(folder, "doorbell1.mp3").toString(), appSettings.getNotificationSound());
		for (String name : new String[] { "doorbell1.mp3", "doorbell2.mp3", "doorbell3.mp3", "knock1.mp3" }) {
			assertTrue(name, new File(folder, name).length() > 0);
		}

		// A later start leaves the copies as they are.
		FileOutputStream out = new FileOutputStream(new File(folder, "knock1.mp3"));
		out.write(1);
		out.close();
		Robolectric.setupActivity(DoorblActivity.class);
		// When nothing should happen there is no signal to wait for, so a fixed pause gives any
		// copy time to run before the length is checked.
		Thread.sleep(500);
		assertEquals(1, new File(folder, "knock1.mp3").length());
	}
}
