/*
 * Checks the owner's messages list and the per-message details screen against a local RestService,
 * which each test starts on RestService.PORT and stops afterwards. setUp registers an owner, hides
 * the welcome tab so the messages list is the pager's first page, and leaves two messages whose
 * order and fields the tests check. Loading and deleting finish after the triggering call returns,
 * so every check after an action waits with TestSupport.waitFor until the adapter holds the
 * expected number of rows. The tests also recreate screens while a confirmation dialog is open,
 * and set a stale auth cookie to check that the owner is sent to LoginStep1Activity.
 */
package com.dalvivik.android.doorbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;

import com.dalvivik.android.doorbl.activity.DoorblActivity;
import com.dalvivik.android.doorbl.activity.LoginStep1Activity;
import com.dalvivik.android.doorbl.activity.MessageDetailsActivity;
import com.dalvivik.android.doorbl.settings.AppSettings;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import restservice.RestService;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	private Application app;
	private RestService restService;
	private String doorbellId;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		// One server per test; tearDown stops it so the next test can bind the same port.
		restService = RestService.start(RestService.PORT);
		doorbellId = TestSupport.registerOwner(app, "owner@home.example");
		// With the welcome tab hidden, the messages list sits at pager position 0, which
		// messagesTab depends on.
		AppSettings.getInstance(app).setShouldDisplayWelcomeTab(false);
		TestSupport.leaveMessage(app, doorbellId, "Alice", "+358401234567", "Parcel for you");
		// This second message has an empty phone number. The details test relies on that to check
		// that call and SMS are missing from its menu.
		TestSupport.leaveMessage(app, doorbellId, "Bob", "", "Back at six");
	}

	@After
	public void tearDown() throws Exception {
		// Stopping the server is required before the next test starts another one on the same
		// port.
		restService.stop();
	}

	private static ListFragment messagesTab(DoorblActivity activity) {
		// The support FragmentPagerAdapter tags each fragment "android:switcher:<pager
		// id>:<position>", so position 0 finds the messages list.
		return (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":0");
	}

	/**
	 * Returns once the adapter exists and holds exactly rows entries. A list that loads more rows
	 * than expected never matches, and the test waits.
	 */
	private static void waitForRows(final ListFragment fragment, final int rows) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return fragment.getListAdapter() != null && fragment.getListAdapter().getCount() == rows;
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static String row(ListAdapter adapter, int position, String key) {
		// Each row is a map from field name, such as "name", "phone", "message" or "date", to its
		// text.
		return ((Map<String, String>) adapter.getItem(position)).get(key);
	}

	@Test
	public void messagesTabListsRefreshesAndDeletesAfterYes() throws Exception {
		ActivityController<DoorblActivity> controller = Robolectric.buildActivity(DoorblActivity.class).setup();
		DoorblActivity activity = controller.get();
		ListFragment fragment = messagesTab(activity);
		waitForRows(fragment, 2);
		// Rows are newest first: the second message left is row 0, and the first is row 1.
		assertEquals("Bob", row(fragment.getListAdapter(), 0, "name"));
		assertEquals("+358401234567", row(fragment.getListAdapter(), 1, "phone"));
		assertEquals("Parcel for you", row(fragment.getListAdapter(), 1, "message"));
		assertTrue(row(fragment.getListAdapter(), 1, "date").length() > 0);

		TestSupport.leaveMessage(app, doorbellId, "Carol", "040 123", "");
		// Refresh reloads from the server. The third message, left after the first load, becomes
		// row 0 and the count becomes 3.
		MainScreenTest.selectMenuItem(activity, R.id.menu_refresh);
		waitForRows(fragment, 3);
		assertEquals("Carol", row(fragment.getListAdapter(), 0, "name"));

		// After the refresh the rows are Carol, Bob and Alice. Deleting row 1 removes Bob, so
		// Alice moves to row 1 and the server also lists two messages.
		TestSupport.pick(TestSupport.longPress(fragment.getListView(), 1), "Delete");
		TestSupport.clickYes();
		waitForRows(fragment, 2);
		assertEquals("Alice", row(fragment.getListAdapter(), 1, "name"));
		assertEquals(2, TestSupport.list(app, R.string.path_rest_messages).length());

		// The dialog comes back on a recreated screen; Yes with a stale login leads to logging in.
		TestSupport.pick(TestSupport.longPress(fragment.getListView(), 0), "Delete");
		// The delete dialog for row 0 is still open when the screen is recreated. Yes on the
		// restored dialog still runs the delete, and the stale cookie turns that delete into a
		// move to the login screen.
		activity = controller.recreate().get();
		AppSettings.getInstance(app).setAuthCookie("token=stale");
		TestSupport.clickYes();
		TestSupport.waitForStart(activity, LoginStep1Activity.class);
	}

	@Test
	public void tappedMessageOpensDetailsThatPageCallTextMailAndDelete() throws Exception {
		// A third message gives three rows, so the tapped middle row has both a newer and an older
		// neighbour.
		TestSupport.leaveMessage(app, doorbellId, "Carol", "040 123", "");
		DoorblActivity main = Robolectric.setupActivity(DoorblActivity.class);
		ListFragment fragment = messagesTab(main);
		waitForRows(fragment, 3);
		// Tapping row 1 starts the details screen. Its intent is then used to build that activity,
		// so the details screen receives exactly what the list sent.
		fragment.getListView().performItemClick(null, 1, 0);
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(MessageDetailsActivity.class.getName(), details.getComponent().getClassName());

		ActivityController<MessageDetailsActivity> controller = Robolectric.buildActivity(MessageDetailsActivity.class, details).setup();
		final MessageDetailsActivity activity = controller.get();
		final ViewPager viewPager = (ViewPager) activity.findViewById(R.id.viewPager);
		// The details pages load after setup returns, so the adapter may still be null at first.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return viewPager.getAdapter() != null;
			}
		});
		// Page titles are relative to the message list: the middle page reads "2 of 3", and its
		// neighbours read "Newer" and "Older", matching the newest-first order.
		assertEquals("2 of 3", viewPager.getAdapter().getPageTitle(1));
		assertEquals("Newer", viewPager.getAdapter().getPageTitle(0));
		assertEquals("Older", viewPager.getAdapter().getPageTitle(2));
		assertEquals("Bob", activity.getMessage(viewPager.getCurrentItem()).getName());

		// Bob left no phone number: no call or SMS, only e-mail and delete.
		MainScreenTest.selectMenuItem(activity, R.id.menu_send_mail);
		// E-mail goes through a chooser that wraps a mailto intent, with the reply subject
		// percent-encoded and an empty body.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("mailto:bob@visitor.example?subject=Re:%20Ding%20dong!&body=",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().toString());
		// Both items are missing while the shown message has no phone number.
		assertNull(MainScreenTest.optionsMenu(activity).findItem(R.id.menu_call));
		assertNull(MainScreenTest.optionsMenu(activity).findItem(R.id.menu_send_sms));

		viewPager.setCurrentItem(2);
		// Page 2, the oldest message, has a phone number. Idling the main looper lets the page
		// change settle before the next menu is built from it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		MainScreenTest.selectMenuItem(activity, R.id.menu_call);
		assertEquals("tel:+358401234567", shadowOf(activity).getNextStartedActivity().getData().toString());
		MainScreenTest.selectMenuItem(activity, R.id.menu_send_sms);
		assertEquals("sms:+358401234567", shadowOf(activity).getNextStartedActivity().getData().toString());

		// Deleting the last page moves to the one before; deleting the only one left closes.
		MainScreenTest.selectMenuItem(activity, R.id.menu_delete);
		TestSupport.clickYes();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return viewPager.getAdapter().getCount() == 2;
			}
		});
		assertEquals(1, viewPager.getCurrentItem());
		assertEquals(2, TestSupport.list(app, R.string.path_rest_messages).length());

		// Recreated with the dialog open, the screen loads its pages again; a stale login on
		// deleting leads to logging in.
		MainScreenTest.selectMenuItem(activity, R.id.menu_delete);
		// The dialog was open when the screen was recreated, and the recreated screen loads its
		// pages again, so the test waits for an adapter before opening the delete dialog again.
		final MessageDetailsActivity recreated = controller.recreate().get();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewPager) recreated.findViewById(R.id.viewPager)).getAdapter() != null;
			}
		});
		MainScreenTest.selectMenuItem(recreated, R.id.menu_delete);
		AppSettings.getInstance(app).setAuthCookie("token=stale");
		TestSupport.clickYes();
		TestSupport.waitForStart(recreated, LoginStep1Activity.class);
	}

	@Test
	public void aStaleLoginSendsTheOwnerToLogInAgain() throws Exception {
		// The cookie is made stale before the main screen starts. Its first load then shows the
		// reauthenticate toast, finishes the screen, clears the login flag and starts login step
		// 1.
		AppSettings.getInstance(app).setAuthCookie("token=stale");
		DoorblActivity activity = Robolectric.setupActivity(DoorblActivity.class);
		TestSupport.waitForStart(activity, LoginStep1Activity.class);
		assertEquals("You have to reauthenticate.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertEquals(false, AppSettings.getInstance(app).hasUserLogin());
	}
}
