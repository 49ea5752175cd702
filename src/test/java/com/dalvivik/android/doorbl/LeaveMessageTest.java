/*
 * Robolectric tests of the visitor's leave-message form against a registered doorbell. They check
 * the prefill from AppSettings, the order of field validation, the spinning ID check and what the
 * server receives. form opens the screen with the doorbell ID in its intent, and send changes one
 * field, presses send and returns the latest toast. Validation toasts appear at once, while server
 * outcomes are awaited through TestSupport.
 */
package com.dalvivik.android.doorbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.widget.EditText;

import com.dalvivik.android.doorbl.activity.LeaveMessageActivity;
import com.dalvivik.android.doorbl.settings.AppSettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.json.JSONObject;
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
public class LeaveMessageTest {

	private Application app;
	private RestService restService;
	private String doorbellId;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		restService = RestService.start(RestService.PORT);
		// registerOwner returns the doorbell ID of the new account, which the form targets.
		doorbellId = TestSupport.registerOwner(app, "owner@home.example");
	}

	@After
	public void tearDown() throws Exception {
		restService.stop();
	}

	private static LeaveMessageActivity form(String doorbellId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LeaveMessageActivity.class).putExtra(Constants.BUNDLE_USERNAME, doorbellId);
		// setup() runs the whole create, start and resume sequence, so the fields are filled when
		// it returns.
		return Robolectric.buildActivity(LeaveMessageActivity.class, intent).setup().get();
	}

	private static String text(LeaveMessageActivity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	private static String send(LeaveMessageActivity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
		activity.invokeLeaveMessageButton(null);
		// Returns the last toast shown, which may come from an earlier call if this one showed
		// none.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void formIsPrefilledValidatedAndSentToTheOwner() throws Exception {
		AppSettings appSettings = AppSettings.getInstance(app);
		appSettings.setName("Alice");
		appSettings.setPhoneNumber("+358401234567");
		appSettings.setEmail("owner@home.example");
		appSettings.setLastMessage("Parcel for you");
		final LeaveMessageActivity activity = form(doorbellId);
		assertEquals(doorbellId, text(activity, R.id.editText_username));
		assertEquals("Alice", text(activity, R.id.editText_name));
		assertEquals("owner@home.example", text(activity, R.id.editText_email));
		assertEquals("Parcel for you", text(activity, R.id.editText_message));

		// The ID check spins, then shows its result icon.
		final EditText username = (EditText) activity.findViewById(R.id.editText_username);
		// Index 2 is the right-hand drawable, where the ID check shows its spinner and then its
		// result.
		assertTrue(username.getCompoundDrawables()[2] instanceof RotateDrawable);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !(username.getCompoundDrawables()[2] instanceof RotateDrawable);
			}
		});
		Drawable icon = username.getCompoundDrawables()[2];
		assertEquals(R.drawable.ic_action_loading_ok, shadowOf(icon).getCreatedFromResId());
		// A compound drawable is only drawn with bounds, so the result icon must have been sized.
		assertTrue(icon.getBounds().width() > 0);

		// Each step breaks one field, checks its message, then repairs it, so the next message
		// comes from the next check in order.
		assertEquals("Please enter a doorbell ID.", send(activity, R.id.editText_username, " "));
		((EditText) activity.findViewById(R.id.editText_username)).setText(doorbellId);
		assertEquals("Please enter your name.", send(activity, R.id.editText_name, ""));
		((EditText) activity.findViewById(R.id.editText_name)).setText("Alice");
		((EditText) activity.findViewById(R.id.editText_message)).setText("");
		// With the message cleared, a phone number becomes required.
		assertEquals("Please enter either your phone number or a message.", send(activity, R.id.editText_phonenumber, ""));
		assertEquals("Please enter a valid phone number.", send(activity, R.id.editText_phonenumber, "call me"));
		((EditText) activity.findViewById(R.id.editText_phonenumber)).setText("+358401234567");
		assertEquals("Please enter a valid e-mail address.", send(activity, R.id.editText_email, "alice@"));

		((EditText) activity.findViewById(R.id.editText_email)).setText("alice@visitor.example");
		activity.invokeLeaveMessageButton(null);
		TestSupport.waitForToast("Message sent.");
		// A sent message closes the form.
		assertTrue(activity.isFinishing());
		// The message stored on the server keeps the typed values.
		JSONObject left = TestSupport.list(app, R.string.path_rest_messages).getJSONObject(0);
		assertEquals("Alice", left.getString("name"));
		assertEquals("+358401234567", left.getString("phoneNumber"));
		assertEquals("alice@visitor.example", left.getString("email"));
	}

	@Test
	public void aFailedAnswerThatNamesNoErrorIsShownAsAnError() throws Exception {
		restService.stop();
		// Takes over the freed port, so the app's requests reach this server.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", RestService.PORT), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// A 400 answer with a two-byte body, "{}", which names no error code.
				exchange.sendResponseHeaders(400, 2);
				exchange.getResponseBody().write("{}".getBytes("UTF-8"));
				exchange.close();
			}
		});
		server.start();
		try {
			AppSettings.getInstance(app).setName("Alice");
			send(form(doorbellId), R.id.editText_message, "Hello");
			// A failure without error codes falls back to the unknown-error text.
			assertEquals("Sending failed|Message sending failed:\n\n - " + app.getString(R.string.error_unknown_error) + "\n", TestSupport.waitForDialog());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void anUnknownDoorbellIdShowsTheServersError() throws Exception {
		AppSettings.getInstance(app).setName("Alice");
		// This ID was never registered, so the server's refusal is shown as a dialog.
		LeaveMessageActivity activity = form("nobody00");
		send(activity, R.id.editText_message, "Hello");
		assertEquals("Sending failed|Message sending failed:\n\n - " + app.getString(R.string.error_user_does_not_exist) + "\n", TestSupport.waitForDialog());
	}
}
