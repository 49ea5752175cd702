/*
 * Feeds incoming rings straight to GCMIntentService and checks what the app does with each one. A
 * ring with a phone number opens PopupActivity while popups are on; any other ring posts
 * notification 1. A ring with a phone number also sends a watch broadcast. The ring helper
 * overrides isNowNight, so each test chooses night or day instead of depending on the clock.
 * Sound, LED and vibration are steered through the default shared preferences that AppSettings
 * reads, and setUp fixes the sound path the notification is expected to carry.
 */
package com.dalvivik.android.doorbl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dalvivik.android.doorbl.activity.DoorblActivity;
import com.dalvivik.android.doorbl.activity.PopupActivity;
import com.dalvivik.android.doorbl.settings.AppSettings;
import com.google.android.gcm.GCMBaseIntentService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RingArrivesTest {

	private Application app;
	private AppSettings appSettings;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		appSettings = AppSettings.getInstance(app);
		// Gives every ring a known sound path, and the assertions compare notification.sound
		// against it as a Uri.
		appSettings.setDefaultNotificationSound("/sdcard/Notifications/doorbell1.mp3");
	}

	/** Hands a ring to the app's service as the cloud-messaging library does; night or day as given. */
	private void ring(String phoneNumber, String message, final boolean night) {
		// The extras arrive URL-encoded. The popup asserts show "Alice+Smith%21" decoded to "Alice
		// Smith!" and "%2B358401234567" decoded to "+358401234567".
		Intent intent = new Intent(GCMBaseIntentService.ACTION_MESSAGE).putExtra("message.name", "Alice+Smith%21")
				.putExtra("message.phoneNumber", phoneNumber).putExtra("message.email", "").putExtra("message.message", message);
		// An anonymous subclass fixes the night check to the value the test passes in.
		GCMIntentService service = new GCMIntentService() {
			@Override
			protected boolean isNowNight() {
				return night;
			}
		};
		// handleIntent runs the service's work on the test thread, so the popup, notification and
		// broadcast are all in place when ring returns.
		IntentServiceController.of(service, intent).create().handleIntent();
	}

	private Notification notification() {
		// Returns null when the service posted no notification under id 1.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	@Test
	public void ringWithAPhoneNumberOpensThePopupElseANotificationAndTheWatchIsTold() throws Exception {
		// A phone number with popups on starts the popup and posts no notification.
		ring("%2B358401234567", "", false);
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals("Alice Smith!", popup.getStringExtra("message.name"));
		assertEquals("+358401234567", popup.getStringExtra("message.phoneNumber"));
		assertNull(notification());

		// The first broadcast is the watch notification. Its data is a JSON array whose first
		// object carries the title and body.
		Intent watch = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.getpebble.action.SEND_NOTIFICATION", watch.getAction());
		JSONArray watchData = new JSONArray(watch.getStringExtra("notificationData"));
		assertEquals("Ding dong!", watchData.getJSONObject(0).getString("title"));
		assertEquals("Alice Smith! is at your door.", watchData.getJSONObject(0).getString("body"));

		// The loop stops at 600 characters, after 200 repetitions. Trimming leaves 599 characters,
		// and the expected notification text keeps only the first 500 of them after the fixed
		// prefix.
		StringBuilder longMessage = new StringBuilder();
		while (longMessage.length() < 600) {
			longMessage.append("la ");
		}
		ring("", longMessage.toString(), false);
		Notification notification = notification();
		assertEquals("Ding dong!", shadowOf(notification).getContentTitle());
		assertEquals("Alice Smith! is at your door. A message was left: " + longMessage.toString().trim().substring(0, 500),
				shadowOf(notification).getContentText());
		assertEquals(Uri.parse("/sdcard/Notifications/doorbell1.mp3"), notification.sound);
		assertEquals(0x80FF, notification.ledARGB);
		// With vibration off by default, no vibrate pattern is set.
		assertNull(notification.vibrate);
		// Tapping the notification opens DoorblActivity.
		assertEquals(DoorblActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void notificationFollowsTheNightSoundLedAndVibrationSettings() {
		// With popups off, a ring with a number gets a notification instead. At night with night
		// sound off, that notification has no sound.
		appSettings.setPopUpNotificationsWithPhoneNumber(false);
		ring("%2B358401234567", "", true);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(notification().sound);

		// With night sound on, the sound returns. With the LED off, ledARGB is 0. With vibration
		// on, the pattern is the pair asserted below.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("play_notification_sound_at_night", true)
				.putBoolean("blink_led", false).putBoolean("vibrate", true).commit();
		ring("", "Hello", true);
		assertEquals(Uri.parse("/sdcard/Notifications/doorbell1.mp3"), notification().sound);
		assertEquals(0, notification().ledARGB);
		assertArrayEquals(new long[] { 300, 500 }, notification().vibrate);

		// Turning the general sound off silences a daytime ring as well.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("play_notification_sound", false).commit();
		ring("", "Hello", false);
		assertNull(notification().sound);
	}

	@Test
	public void popupShowsTheVisitorPlaysTheSoundAndCallsOrIgnores() {
		// Sound at night on, so that the hour of the run does not matter.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("play_notification_sound_at_night", true).commit();
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Records each player's shadow when it is created, so players.get(0) is the popup's ring
		// sound.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Robolectric's shadow player needs media info for a data source before it can be prepared
		// and started; without it the state would never reach STARTED.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("/sdcard/Notifications/doorbell1.mp3")), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent intent = new Intent(app, PopupActivity.class).putExtra("message.name", "Alice").putExtra("message.phoneNumber", "+358401234567");
		PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals("Alice", ((TextView) popup.findViewById(R.id.textView_name)).getText().toString());
		assertEquals("Phone number: +358401234567", ((TextView) popup.findViewById(R.id.textView_phoneNumber)).getText().toString());
		// With no e-mail the e-mail header is hidden. With no message the text reads "No message"
		// in italic.
		assertEquals(View.GONE, popup.findViewById(R.id.textView_emailHeader).getVisibility());
		TextView message = (TextView) popup.findViewById(R.id.textView_message);
		assertEquals("No message", message.getText().toString());
		assertEquals(Typeface.ITALIC, message.getTypeface().getStyle());

		// Called directly with a null view, as the tests do with every button handler here.
		popup.invokeCallButton(null);
		assertEquals("tel:+358401234567", shadowOf(popup).getNextStartedActivity().getData().toString());
		popup.invokeIgnoreButton(null);
		assertTrue(popup.isFinishing());

		PopupActivity again = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
		// This button turns the popup setting off and finishes the screen. The next ring with a
		// number then posts a notification instead of opening a popup.
		again.invokeIgnoreAndDisablePopupButton(null);
		assertTrue(again.isFinishing());
		assertFalse(appSettings.popUpNotificationsWithPhoneNumber());
		// Clears intents queued by the earlier starts, so the null check below sees only what the
		// next ring starts.
		shadowOf(app).clearNextStartedActivities();
		ring("%2B358401234567", "", false);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("Ding dong!", shadowOf(notification()).getContentTitle());
	}
}
