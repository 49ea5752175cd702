/*
 * Handles push messages for the doorbell. onMessage turns the incoming extras into a Message, then
 * either starts PopupActivity or posts a status-bar notification, and can also broadcast a watch
 * alert. The popup route is taken only when the message has a phone number and the popup setting
 * is on. getMessage and getBundle use the same four "message.*" keys, so the popup gets the
 * already decoded values. onRegistered clears the upload flag in AppSettings, which makes
 * DoorblActivity upload the registration id on a later start.
 */
package com.dalvivik.android.doorbl;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;

import com.google.android.gcm.GCMBaseIntentService;
import com.dalvivik.android.doorbl.activity.DoorblActivity;
import com.dalvivik.android.doorbl.activity.PopupActivity;
import com.dalvivik.android.doorbl.model.Message;
import com.dalvivik.android.doorbl.settings.AppSettings;
import com.dalvivik.android.util.Logger;
import com.dalvivik.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	private static final Logger logger = Logger.getLogger(GCMIntentService.class.getSimpleName(), Constants.LOG_LEVEL);
	
	protected AppSettings appSettings;
	
	@Override
	protected String[] getSenderIds(Context context) {
		// The sender id comes from the same string resource that DoorblActivity passes to
		// GCMRegistrar.register, so both sides use one id.
		return new String[] {getApplicationContext().getString(R.string.gcm_sender_id)};
	}

	@Override
	protected void onError(Context context, String errorId) {
		logger.error("onError(" + errorId + ")");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		logger.error("onMessage(" + intent.getExtras() + ")");
		
		// A null extras bundle gives a null Message, and in that case nothing is shown or
		// broadcast.
		Message message = getMessage(intent.getExtras());
		if (message != null) {
			appSettings = AppSettings.getInstance(getApplicationContext());
			
			// If phone number is available in Message.
			if (!StringUtil.isEmpty(message.getPhoneNumber()) && appSettings.popUpNotificationsWithPhoneNumber()) {
				createPopup(message);
			}
			else {
				createNotification(message);
			}
			
			if (appSettings.shouldNotifyWatch()) {
				notifyWatch(message);
			}
		}
	}

	protected Message getMessage(Bundle bundle) {
		Message message = null;
		
		if (bundle != null) {
			message = new Message();
			// Each field is URL-decoded and then trimmed before it is stored in the Message.
			message.setName(StringUtil.trim(StringUtil.urlDecode(bundle.getString("message.name"))));
			message.setPhoneNumber(StringUtil.trim(StringUtil.urlDecode(bundle.getString("message.phoneNumber"))));
			message.setEmail(StringUtil.trim(StringUtil.urlDecode(bundle.getString("message.email"))));
			message.setMessage(StringUtil.trim(StringUtil.urlDecode(bundle.getString("message.message"))));
		}
		
		return message;
	}
	
	/**
	 * Writes the already decoded values back under the same keys without encoding them again, so
	 * whoever reads this bundle gets plain text.
	 */
	protected Bundle getBundle(Message message) {
		Bundle bundle = new Bundle();
		
		bundle.putString("message.name", message.getName());
		bundle.putString("message.phoneNumber", message.getPhoneNumber());
		bundle.putString("message.email", message.getEmail());
		bundle.putString("message.message", message.getMessage());
		
		return bundle;
	}
	
	protected void createPopup(Message message) {
		Intent intent = new Intent(getApplicationContext(), PopupActivity.class);
		intent.putExtras(getBundle(message));
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context
		// rather than from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	protected void createNotification(Message message) {
		AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
		
		String content = message.getName() + " is at your door.";
		
		// The message text is cut with StringUtil.substring(0, 500) before it is appended. When
		// the result is empty, the content is just "<name> is at your door.".
		String messageString = StringUtil.substring(message.getMessage(), 0, 500);
		if (!StringUtil.isEmpty(messageString)) {
			content += " A message was left: " + messageString;
		}
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle("Ding dong!")
			.setContentText(content)
			.setAutoCancel(true);
		
		if (appSettings.displayLed()) {
			// Besides the colour value, the LED blinks on for 500 ms and off for 1000 ms.
			mBuilder.setLights(0x80FF, 500, 1000);
		}
		
		if (appSettings.vibrate()) {
			mBuilder.setVibrate(new long[] { 300, 500 });
		}
		
		// Sound is only considered when night sound is allowed or it is not night. For example, at
		// 23:30 with night sound off, the else branch logs and the notification stays silent even
		// if a sound is chosen.
		if (appSettings.playNotificationSoundAtNight() || !isNowNight()) {
			if (appSettings.playNotificationSound()) {
				String notificationSound = appSettings.getNotificationSound();
				logger.debug("Notification sound set to [" + notificationSound + "]");
				if (notificationSound != null) {
					mBuilder.setSound(Uri.parse(notificationSound));
				}
			}
		} 
		else {
			logger.debug("Not playing sound now because it's night.");
		}

		Intent resultIntent = new Intent(this, DoorblActivity.class);

		// Tapping the notification opens DoorblActivity. Because setAutoCancel(true) is set, the
		// tap also dismisses it.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, 0);
		mBuilder.setContentIntent(resultPendingIntent);
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 means each new ring replaces the previous notification instead of
		// stacking.
		mNotificationManager.notify(1, mBuilder.getNotification());
	}
	
	protected boolean isNowNight() {
		Time now = new Time();
		now.setToNow();
		// Night covers 23:00 to 05:59. Hour 23 passes "> 22" and hours 0 to 5 pass "< 6", while
		// hours 22 and 6 count as day.
		return now.hour > 22 || now.hour < 6;
	}
	
	public void notifyWatch(Message message) {
		// The payload is a JSON array holding one object with a title and a body. It goes out as
		// the notificationData extra of an implicit broadcast, so any receiver registered for this
		// action gets it.
		final Intent i = new Intent("com.getpebble.action.SEND_NOTIFICATION");
		
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("title", "Ding dong!");
		data.put("body", String.format("%s is at your door.", message.getName()));
		final JSONObject jsonData = new JSONObject(data);
		final String notificationData = new JSONArray().put(jsonData).toString();

		i.putExtra("messageType", "PEBBLE_ALERT");
		i.putExtra("sender", "doorbl");
		i.putExtra("notificationData", notificationData);

		sendBroadcast(i);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		logger.debug("onRegistered(" + registrationId + ")");
		AppSettings appSettings = AppSettings.getInstance(context);
		// Marking the new id as not uploaded makes ensureCloudMessagingIsSetUp in DoorblActivity
		// create an alert for it on its next run.
		appSettings.setRegistrationIdUploaded(false);
	}

	@Override
	protected void onUnregistered(Context context, String errorId) {
		logger.error("onUnregistered(" + errorId + ")");
	}
}
