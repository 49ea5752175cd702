package com.dalvivik.android.doorbl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.dalvivik.android.doorbl.activity.LeaveMessageActivity;
import com.dalvivik.android.doorbl.activity.RingDoorbellActivity;
import com.dalvivik.android.doorbl.settings.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingDoorbellTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
	}

	/** The doorbell ID of the leave-message form that the activity opened, or null for none. */
	public static String formOpenedBy(Activity activity) {
		// Removes the next started intent, so repeated calls see each start only once.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		// Anything started other than the form fails the test here instead of returning an ID.
		assertEquals(LeaveMessageActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra(Constants.BUNDLE_USERNAME);
	}

	/**
	 * Builds a ResolveInfo naming the package and a main activity in it, enough for the shadow
	 * package manager to report a handler for an intent.
	 */
	private static ResolveInfo app(String packageName) {
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.activityInfo = new ActivityInfo();
		resolveInfo.activityInfo.packageName = packageName;
		resolveInfo.activityInfo.name = packageName + ".Main";
		return resolveInfo;
	}

	@Test
	public void typedIdOpensTheFormPrefilledWithTheLastOne() {
		// The last ID used prefills the dialog's text field.
		AppSettings.getInstance(app).setLastUsername("last0001");
		ActivityController<RingDoorbellActivity> controller = Robolectric.buildActivity(RingDoorbellActivity.class).setup();
		RingDoorbellActivity activity = controller.get();
		activity.findViewById(R.id.button_enter_username).performClick();
		// Idling the main looper lets the dialog show before getLatestAlertDialog reads it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText editText = (EditText) shadowOf(dialog).getView();
		assertEquals("last0001", editText.getText().toString());

		// Input that is only spaces opens no form.
		editText.setText("   ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(formOpenedBy(activity));

		activity.findViewById(R.id.button_enter_username).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The dialog comes back when the screen is recreated, as on a rotation.
		activity = controller.recreate().get();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(" abcd1234 ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("abcd1234", formOpenedBy(activity));
		assertEquals("abcd1234", AppSettings.getInstance(app).getLastUsername());
	}

	@Test
	public void qrCodeIsScannedThroughTheBarcodeScannerWhereTheDeviceCanScan() {
		// The default shadow has no scanner app and no device features, so the scan button is
		// hidden and the not-supported text is shown.
		RingDoorbellActivity withoutScanner = Robolectric.setupActivity(RingDoorbellActivity.class);
		assertEquals(View.GONE, withoutScanner.findViewById(R.id.button_scan).getVisibility());
		assertEquals(View.VISIBLE, withoutScanner.findViewById(R.id.textview_scan_not_supported).getVisibility());

		ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
		// The landscape and touchscreen features and handlers for a market link and the SCAN
		// intent are all registered before the next activity is set up, and that activity shows
		// the scan button.
		packageManager.setSystemFeature(PackageManager.FEATURE_SCREEN_LANDSCAPE, true);
		packageManager.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
		packageManager.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=dummy")), app("market.example"));
		packageManager.addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), app("com.google.zxing.client.android"));

		RingDoorbellActivity activity = Robolectric.setupActivity(RingDoorbellActivity.class);
		activity.findViewById(R.id.button_scan).performClick();
		Intent scan = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

		// A scan of another host shows a toast and opens no form.
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "http://other.example/abcd1234"));
		assertEquals("No valid http://ringer.example/ url scanned.", ShadowToast.getTextOfLatestToast());
		assertNull(formOpenedBy(activity));

		activity.findViewById(R.id.button_scan).performClick();
		scan = shadowOf(activity).getNextStartedActivity();
		// Surrounding spaces and a missing scheme are accepted.
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", " www.ringer.example/abcd1234 "));
		assertEquals("abcd1234", formOpenedBy(activity));
	}

	private static Intent tag(String action, NdefRecord... records) {
		// Wraps the records in one NdefMessage under EXTRA_NDEF_MESSAGES, the way NFC dispatch
		// delivers a tag.
		return new Intent(action).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { new NdefMessage(records) });
	}

	public static String formOpenedByTag(Intent intent) {
		// The tag intent is the activity's launch intent, so setting up the activity is enough to
		// handle the tag.
		return formOpenedBy(Robolectric.buildActivity(RingDoorbellActivity.class, intent).setup().get());
	}

	@Test
	public void nfcTagWithADoorbellLinkOpensTheForm() {
		assertEquals("abcd1234", formOpenedByTag(tag(NfcAdapter.ACTION_NDEF_DISCOVERED, NdefRecord.createUri("http://www.ringer.example/abcd1234"))));
		// The first record is plain text and cannot be used. The absolute-URI record after it
		// still yields the ID, so records are checked past an unusable one.
		assertEquals("abcd1234", formOpenedByTag(tag(NfcAdapter.ACTION_NDEF_DISCOVERED,
				new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/plain".getBytes(), new byte[0], "x".getBytes()),
				new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI, "ringer.example/abcd1234".getBytes(), new byte[0], new byte[0]))));

		// Each failure case gets its own toast: a link to another host, a tag with only a text
		// record, an intent with no NDEF messages and a tech-discovered action.
		assertNull(formOpenedByTag(tag(NfcAdapter.ACTION_NDEF_DISCOVERED, NdefRecord.createUri("http://other.example/abcd1234"))));
		assertEquals("Unable to recognize username from the url found. (Url: http://other.example/abcd1234)", ShadowToast.getTextOfLatestToast());
		assertNull(formOpenedByTag(tag(NfcAdapter.ACTION_NDEF_DISCOVERED, NdefRecord.createMime("text/plain", "abcd1234".getBytes()))));
		assertEquals("Unable to recognize username. (Didn't find any supported NDEF message types.)", ShadowToast.getTextOfLatestToast());
		assertNull(formOpenedByTag(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)));
		assertEquals("Unable to recognize username. (Didn't find any NDEF messages.)", ShadowToast.getTextOfLatestToast());
		assertNull(formOpenedByTag(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)));
		assertEquals("Unable to recognize username. (Unsupported tech discovered.)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nfcStatusFollowsTheAdapter() {
		RingDoorbellActivity activity = Robolectric.setupActivity(RingDoorbellActivity.class);
		// With no NFC feature by default, the not-supported text is shown.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textview_nfc_not_supported).getVisibility());

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		// When the hardware exists but is turned off, the disabled text is shown and the settings
		// button opens the wireless settings.
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
		activity = Robolectric.setupActivity(RingDoorbellActivity.class);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textview_nfc_disabled).getVisibility());
		activity.findViewById(R.id.button_nfc_settings).performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// With the adapter turned on, the supported text is shown and the settings button is
		// hidden.
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		activity = Robolectric.setupActivity(RingDoorbellActivity.class);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textview_nfc_supported).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.button_nfc_settings).getVisibility());
	}
}
