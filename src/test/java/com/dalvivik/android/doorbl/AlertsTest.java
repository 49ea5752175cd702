/*
 * Robolectric tests of the Notifications tab of DoorblActivity and of device registration for
 * cloud messaging, run against a local RestService with one registered owner. Alerts are created
 * through DataManager, the tab is opened by paging the ViewPager, and rows are read from the list
 * adapter as "name: state". Long presses open a menu whose choices go to the server. The tests
 * poll until the rows or the server's stored alerts show the result.
 */
package com.dalvivik.android.doorbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;

import com.dalvivik.android.doorbl.activity.DoorblActivity;
import com.dalvivik.android.doorbl.activity.LoginStep1Activity;
import com.dalvivik.android.doorbl.data.DataCallback;
import com.dalvivik.android.doorbl.data.DataManager;
import com.dalvivik.android.doorbl.model.Alert;
import com.dalvivik.android.doorbl.settings.AppSettings;
import com.google.android.gcm.GCMRegistrar;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import restservice.RestService;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

	private Application app;
	private AppSettings appSettings;
	private RestService restService;
	/**
	 * Filled by createDeviceAlert's success callback at index attempt; a slot stays null when
	 * success brings no alert.
	 */
	private final Alert[] created = new Alert[2];

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		appSettings = AppSettings.getInstance(app);
		restService = RestService.start(RestService.PORT);
		TestSupport.registerOwner(app, "owner@home.example");
		appSettings.setShouldDisplayWelcomeTab(false);
	}

	@After
	public void tearDown() throws Exception {
		restService.stop();
	}

	/** Turns the main screen to the Notifications tab and waits for its rows. */
	private static ListFragment notificationsTab(DoorblActivity activity, final int rows) throws Exception {
		((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
		// finds the page at position 1 just selected.
		final ListFragment fragment = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":1");
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// While the request runs, the adapter may be null or hold an older list, so both
				// the adapter and its count are checked.
				return fragment.getListAdapter() != null && fragment.getListAdapter().getCount() == rows;
			}
		});
		return fragment;
	}

	@SuppressWarnings("unchecked")
	private static String row(ListFragment fragment, int position) {
		Map<String, String> row = (Map<String, String>) fragment.getListAdapter().getItem(position);
		// For example, an active device alert reads as the device name, ": ", then "Active".
		return row.get("emailOrDeviceName") + ": " + row.get("active");
	}

	private void createDeviceAlert(final int attempt) throws Exception {
		Alert alert = new Alert();
		alert.setAlertType(2);
		alert.setGcmRegistrationId("registration-1");
		alert.setActive(true);
		alert.setDeviceName("Pixel 7");
		// An array, because the anonymous callback can only capture final locals but must set the
		// flag.
		final boolean[] done = new boolean[1];
		DataManager.getInstance(app).createAlert(alert, new DataCallback<Alert>() {
			public void onSuccess(Alert result) {
				created[attempt] = result;
				done[0] = true;
			}

			// onError and onReauthenticate leave done false, so a create that fails makes waitFor
			// time out instead of failing at once.
			public void onError(Integer... messages) {
			}

			public void onReauthenticate() {
			}
		});
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
	}

	private void waitForRow(final ListFragment fragment, final int position, final String row) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return row.equals(row(fragment, position));
			}
		});
	}

	@Test
	public void notificationsTabListsAlertsAndActivatesDeactivatesAndDeletes() throws Exception {
		createDeviceAlert(0);
		assertEquals("Pixel 7", created[0].getDeviceName());
		// The same registration id again is answered 409, which the app takes as already there.
		createDeviceAlert(1);
		// The wait ended, so onSuccess ran, and it got null: an alert that is already there counts
		// as success with no new object.
		assertNull(created[1]);

		// Two rows, the device alert first and the owner's e-mail alert second.
		ListFragment fragment = notificationsTab(Robolectric.setupActivity(DoorblActivity.class), 2);
		assertEquals("Pixel 7: Active", row(fragment, 0));
		assertEquals("owner@home.example: Active", row(fragment, 1));

		// The e-mail alert can only be deactivated.
		AlertDialog menu = TestSupport.longPress(fragment.getListView(), 1);
		// titles lists the menu's item labels in order.
		assertEquals(Arrays.asList("Deactivate"), TestSupport.titles(menu));
		menu.dismiss();

		TestSupport.pick(TestSupport.longPress(fragment.getListView(), 0), "Deactivate");
		waitForRow(fragment, 0, "Pixel 7: Deactivated");
		// The change is checked in the server's stored alerts too, not only on the row.
		assertFalse(TestSupport.list(app, R.string.path_rest_alerts).getJSONObject(0).getBoolean("active"));

		menu = TestSupport.longPress(fragment.getListView(), 0);
		assertEquals(Arrays.asList("Activate", "Delete"), TestSupport.titles(menu));
		TestSupport.pick(menu, "Activate");
		waitForRow(fragment, 0, "Pixel 7: Active");

		TestSupport.pick(TestSupport.longPress(fragment.getListView(), 0), "Delete");
		// Delete asks for confirmation first, and clickYes answers it.
		TestSupport.clickYes();
		waitForRow(fragment, 0, "owner@home.example: Active");
		// Only the e-mail alert is left on the server.
		assertEquals(1, TestSupport.list(app, R.string.path_rest_alerts).length());
	}

	@Test
	public void answersAfterTheScreenClosedAndAStaleLoginOnDeleteAreHandled() throws Exception {
		createDeviceAlert(0);
		// The list arrives after the screen has closed.
		ActivityController<DoorblActivity> closed = Robolectric.buildActivity(DoorblActivity.class).setup();
		final ListFragment gone = (ListFragment) closed.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":1");
		// Destroyed before the list answer arrives; the wait shows the late answer still reaches
		// the detached fragment without an exception.
		closed.pause().stop().destroy();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return gone.getListAdapter() != null;
			}
		});

		// So does the answer to an activation.
		ActivityController<DoorblActivity> controller = Robolectric.buildActivity(DoorblActivity.class).setup();
		final ListFragment fragment = notificationsTab(controller.get(), 2);
		TestSupport.pick(TestSupport.longPress(fragment.getListView(), 0), "Deactivate");
		waitForRow(fragment, 0, "Pixel 7: Deactivated");
		TestSupport.pick(TestSupport.longPress(fragment.getListView(), 0), "Activate");
		// Handling the activation's answer replaces the adapter, so a new instance after destroy
		// proves that answer was applied.
		final ListAdapter shown = fragment.getListAdapter();
		controller.pause().stop().destroy();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return fragment.getListAdapter() != shown;
			}
		});

		DoorblActivity activity = Robolectric.setupActivity(DoorblActivity.class);
		TestSupport.pick(TestSupport.longPress(notificationsTab(activity, 2).getListView(), 0), "Delete");
		// A stale cookie makes the delete request fail authentication, which must send the app to
		// the login screen.
		appSettings.setAuthCookie("token=stale");
		TestSupport.clickYes();
		TestSupport.waitForStart(activity, LoginStep1Activity.class);
	}

	@Test
	public void firstStartRegistersForCloudMessagingAndALaterStartUploadsTheDevice() throws Exception {
		Robolectric.setupActivity(DoorblActivity.class);
		// The first start asks for a registration id by starting a service; handling its intent
		// here stores the id.
		Intent registration = shadowOf(app).getNextStartedService();
		assertNotNull(registration);
		Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
		assertTrue(GCMRegistrar.getRegistrationId(app).length() > 0);
		// The id is stored but not yet uploaded; uploading happens on the next start.
		assertFalse(appSettings.isRegistrationIdUploaded());

		Robolectric.setupActivity(DoorblActivity.class);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return appSettings.isRegistrationIdUploaded();
			}
		});
		JSONArray alerts = TestSupport.list(app, R.string.path_rest_alerts);
		assertEquals(2, alerts.getJSONObject(0).getInt("alertType"));
		// The new device alert comes first in the server's list and carries the stored
		// registration id.
		assertEquals(GCMRegistrar.getRegistrationId(app), alerts.getJSONObject(0).getString("gcmRegistraitonId"));

		// A third start lists the uploaded device as an active row named by getDeviceName().
		assertEquals(DoorblActivity.getDeviceName() + ": Active", row(notificationsTab(Robolectric.setupActivity(DoorblActivity.class), 2), 0));
	}

	@Test
	public void deviceNameJoinsManufacturerAndModelOnce() {
		ShadowBuild.setManufacturer("samsung");
		ShadowBuild.setModel("GT-I9300");
		// The manufacturer is capitalised and put before the model.
		assertEquals("Samsung GT-I9300", DoorblActivity.getDeviceName());
		ShadowBuild.setManufacturer("Nexus");
		ShadowBuild.setModel("Nexus 4");
		// A model that already starts with the manufacturer is used alone.
		assertEquals("Nexus 4", DoorblActivity.getDeviceName());
		ShadowBuild.setModel("");
		ShadowBuild.setManufacturer("");
		// With both empty, the name falls back to the Android release.
		assertEquals("Android " + Build.VERSION.RELEASE, DoorblActivity.getDeviceName());
	}
}
