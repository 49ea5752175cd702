/*
 * Test helpers that drive the doorbell app and the REST service at url_rest_api. Each wait goes
 * through waitFor, so every helper fails the same way when the app never reaches the expected
 * state. registerOwner keeps the session cookie of its own RestClient in AppSettings, and list
 * sends that stored cookie, so list reads the data of the owner registered last. The dialog and
 * menu helpers act on whichever dialog ShadowAlertDialog recorded last, so a dialog opened later
 * hides an earlier one from them.
 */
package com.dalvivik.android.doorbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import com.dalvivik.android.doorbl.data.DataManager;
import com.dalvivik.android.doorbl.data.RestClient;
import com.dalvivik.android.doorbl.settings.AppSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared by the tests: each test starts with fresh app singletons, and waits for the app's
 * background tasks by running the main looper.
 */
public final class TestSupport {

	private TestSupport() { }

	/** The app keeps its settings and data manager in statics, which outlive one test's application. */
	public static void resetSingletons() throws Exception {
		// Fields are found by name, so renaming appSettings or dataManager makes this throw
		// NoSuchFieldException; set with a null target works only on static fields.
		for (Field field : new Field[] { AppSettings.class.getDeclaredField("appSettings"), DataManager.class.getDeclaredField("dataManager") }) {
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Fails after 10 s; a condition already true on entry skips the loop but still gets the
		// final drain below.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Running the queued main-looper tasks lets replies posted from other threads be
			// handled; the 10 ms sleep gives those threads time to post them.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Runs the tasks queued by the same step that made the condition true, before the caller
		// looks at the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// showedToast checks every toast shown so far, so a matching toast from an earlier
				// step also ends the wait.
				return ShadowToast.showedToast(text);
			}
		});
	}

	public static void waitForStart(final Activity activity, Class<?> started) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		// getNextStartedActivity removes the intent that peek only looked at, so a later
		// waitForStart waits for a newer start.
		assertEquals(started.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** Waits for the app's error dialog, past any progress dialog, and returns its title and message. */
	public static String waitForDialog() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// ProgressDialog extends AlertDialog, so this check keeps a request's spinner from
				// ending the wait.
				return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
	}

	/**
	 * Registers an owner with the REST service through the app's RestClient, stores the login as
	 * the app does, and returns the owner's doorbell ID.
	 */
	public static String registerOwner(Context context, String email) throws Exception {
		RestClient restClient = new RestClient();
		JSONObject user = new JSONObject().put("email", email).put("authMethod", "login").put("password", "secret123");
		String url = context.getString(R.string.url_rest_api) + context.getString(R.string.path_rest_users);
		JSONObject result = (JSONObject) restClient.doPost(url, user, null).getJsonElement();
		AppSettings appSettings = AppSettings.getInstance(context);
		appSettings.setAuthCookie(restClient.getSessionCookie());
		appSettings.setHasUserLogin(true);
		// doorbell.code is the eight-character id that RestService.register generates; an error
		// reply lacks doorbell, so getJSONObject throws JSONException.
		return result.getJSONObject("doorbell").getString("code");
	}

	/** Leaves a message on a doorbell as a visitor, through the app's RestClient. */
	public static void leaveMessage(Context context, String doorbellId, String name, String phoneNumber, String message) throws Exception {
		JSONObject json = new JSONObject().put("doorbell", new JSONObject().put("code", doorbellId)).put("name", name)
				.put("phoneNumber", phoneNumber).put("email", name.toLowerCase() + "@visitor.example").put("message", message);
		new RestClient().doPost(context.getString(R.string.url_rest_api) + context.getString(R.string.path_rest_messages), json, null);
	}

	/** What the REST service holds for the logged-in owner, read through the app's RestClient. */
	public static JSONArray list(Context context, int path) throws Exception {
		// Without a session RestService answers with an errors object, so the cast to JSONArray
		// throws ClassCastException.
		return (JSONArray) new RestClient().doGet(context.getString(R.string.url_rest_api) + context.getString(path),
				AppSettings.getInstance(context).getAuthCookie()).getJsonElement();
	}

	/** Long-presses a row as a person does, and returns the context menu that opens. */
	public static AlertDialog longPress(final ListView listView, int position) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return listView.getChildCount() > 0;
			}
		});
		// getChildAt counts visible children, so position starts at the first row on screen, not
		// at the adapter's first item.
		listView.showContextMenuForChild(listView.getChildAt(position));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static List<String> titles(AlertDialog menu) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			titles.add(String.valueOf(menu.getListView().getItemAtPosition(i)));
		}
		return titles;
	}

	public static void pick(AlertDialog menu, String title) {
		// indexOf gives -1 when no item has exactly this title.
		shadowOf(menu).clickOnItem(titles(menu).indexOf(title));
	}

	/** Answers the app's "Are you sure?" dialog with Yes. */
	public static void clickYes() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// Only a showing dialog with a positive button ends the wait, and a context menu
				// without buttons has none.
				return dialog != null && dialog.isShowing() && dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null;
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
