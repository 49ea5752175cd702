/*
 * Lets the user pick a doorbell username by scanning a QR code, tapping an NFC tag, or typing it
 * in a dialog, and then opens LeaveMessageActivity with that name. Each route ends in
 * startLeaveMessageActivity, which also stores the name so the typing dialog can offer it next
 * time. onResume picks which NFC views to show, turns on foreground dispatch while NFC is on, and
 * checks the host activity's intent for a tag. URLs from scans and tags go through
 * getUsernameFromUrl, and NFC URI payloads are rebuilt with getPrefix.
 */
package com.dalvivik.android.doorbl.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentIntegratorSupportV4;
import com.google.zxing.integration.android.IntentResult;
import com.dalvivik.android.doorbl.Constants;
import com.dalvivik.android.doorbl.R;
import com.dalvivik.android.doorbl.activity.LeaveMessageActivity;
import com.dalvivik.android.doorbl.settings.AppSettings;
import com.dalvivik.android.util.Logger;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class RingDoorbellFragment extends BugFixSherlockFragment implements View.OnClickListener, TargetDialogFragment.Target {
	
	/**
	 * Shared by all instances; the second argument is passed to Logger as given.
	 */
	private static final Logger logger = Logger.getLogger(RingDoorbellFragment.class.getSimpleName(), 4);
	protected AppSettings appSettings;
	/**
	 * Set only as a side effect of isNfcEnabled, so it stays null on devices without NFC and both
	 * dispatch methods then do nothing.
	 */
	protected NfcAdapter nfcAdapter;
	/**
	 * Reopens the host activity's own class.
	 */
	protected PendingIntent pendingIntent;
	

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialize stuff
		appSettings = AppSettings.getInstance(getActivity());
		// FLAG_ACTIVITY_SINGLE_TOP sends tag intents to the activity instance already on top
		// instead of stacking a new copy of it.
		pendingIntent = PendingIntent.getActivity(getActivity(), 0,  
				new Intent(getActivity(), getActivity().getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ring_doorbell, container, false);
		// Disable the ZXing part if the device doesn't support it
		if (!hasSupportForZxing()) {
			view.findViewById(R.id.button_scan).setVisibility(View.GONE);
			view.findViewById(R.id.textview_scan_not_supported).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.button_scan).setOnClickListener(this);
		}
		// Set onClick method to the other buttons
		view.findViewById(R.id.button_enter_username).setOnClickListener(this);
		return view;
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		logger.debug("onStart()");
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		logger.debug("onResume()");
		// Check for NFC support
		View view = getView();
		// The three branches are exclusive: no NFC hardware, hardware present but switched off
		// (offers a settings button), or ready. isNfcEnabled must run before
		// enableForegroundDispatch because it is what fills nfcAdapter.
		if (!hasNfcSupport()) {
			view.findViewById(R.id.textview_nfc_supported).setVisibility(View.GONE);
			view.findViewById(R.id.textview_nfc_not_supported).setVisibility(View.VISIBLE);
			view.findViewById(R.id.textview_nfc_disabled).setVisibility(View.GONE);
			view.findViewById(R.id.button_nfc_settings).setVisibility(View.GONE);
		} else if (!isNfcEnabled()) {
			view.findViewById(R.id.textview_nfc_supported).setVisibility(View.GONE);
			view.findViewById(R.id.textview_nfc_not_supported).setVisibility(View.GONE);
			view.findViewById(R.id.textview_nfc_disabled).setVisibility(View.VISIBLE);
			View nfcSettingsView = view.findViewById(R.id.button_nfc_settings);
			nfcSettingsView.setVisibility(View.VISIBLE);
			nfcSettingsView.setOnClickListener(this);
		} else {
			view.findViewById(R.id.textview_nfc_supported).setVisibility(View.VISIBLE);
			view.findViewById(R.id.textview_nfc_not_supported).setVisibility(View.GONE);
			view.findViewById(R.id.textview_nfc_disabled).setVisibility(View.GONE);
			view.findViewById(R.id.button_nfc_settings).setVisibility(View.GONE);
			// Dispatch is switched on each time the fragment resumes and switched off in onPause,
			// so this fragment only captures tags while it is in the foreground.
			enableForegroundDispatch();
		}
		// Runs on every resume, including after returning from LeaveMessageActivity. That is why a
		// handled NDEF intent has its action cleared.
		checkForNfcIntent(getActivity().getIntent());
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	protected void enableForegroundDispatch() {
		logger.debug("enableForegroundDispatch()");
		if (nfcAdapter != null) {
			logger.debug("nfcAdapter:" + nfcAdapter);
			// With null filters and null tech lists, every discovered tag is delivered to the host
			// activity while it is in the foreground.
			nfcAdapter.enableForegroundDispatch(getActivity(), pendingIntent, null, null);
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	protected void disableForegroundDispatch() {
		logger.debug("disableForegroundDispatch()");
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(getActivity());
		}
	}

	@Override
	public void onPause() {
		// Foreground dispatch has to be switched off before the activity finishes pausing, so this
		// call comes before super.onPause().
		disableForegroundDispatch();
		super.onPause();
	}
	
	protected void startLeaveMessageActivity(final String username) {
		// Save username
		appSettings.setLastUsername(username);
		// Start LeaveMessageActivity
		startActivity(new Intent(getActivity(), LeaveMessageActivity.class)
		.putExtra(Constants.BUNDLE_USERNAME, username));
	}

	// Check for support for scanning with ZXing
	protected boolean hasSupportForZxing() {
		PackageManager pm = getActivity().getPackageManager();
		// All three must hold: landscape support or no portrait support, a touchscreen, and
		// something that handles market URIs. A portrait-only touch device without a market app
		// gives false, and the scan button is hidden.
		return (pm.hasSystemFeature(PackageManager.FEATURE_SCREEN_LANDSCAPE)
				|| !pm.hasSystemFeature(PackageManager.FEATURE_SCREEN_PORTRAIT))
				&& pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) && isMarketUrisHandled();
	}
	
	// Check if market uris can be handled
	protected boolean isMarketUrisHandled() {
		// The package id is a placeholder. Only whether some activity resolves the market scheme
		// matters.
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=dummy"));
		List<ResolveInfo> resolveInfos = getActivity().getPackageManager().queryIntentActivities(marketIntent, 0);
		return resolveInfos.size() > 0;
	}

	protected boolean hasNfcSupport() {
		return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	protected boolean isNfcEnabled() {
		NfcManager manager = (NfcManager) getActivity().getSystemService(Context.NFC_SERVICE);
		if (manager != null) {
			nfcAdapter = manager.getDefaultAdapter();
			// Reports false when the manager or the default adapter is missing, not only when NFC
			// is switched off.
			return (nfcAdapter != null && nfcAdapter.isEnabled()); 
		}
		return false;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// Gives null for results that do not belong to a scan request, so any other activity
		// result is ignored.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	    if (result != null) {
			logger.debug("result:" + result);
			String url = result.getContents();
	    	// Get username from the url
    		String username = getUsernameFromUrl(url);
    		if (username != null && username.length() > 0) {
    			if (validateCode(username)) {
    				startLeaveMessageActivity(username);
    			}
    		} else {
    			// Shown for a null, unmatched or bare-prefix scan. The message quotes only the
    			// first accepted URL start.
    			Toast.makeText(getActivity(), "No valid " + Constants.URL_USER_STARTS[0] + " url scanned.", Toast.LENGTH_LONG).show();
    		}
	    }
	}

	// Validate code and show info to the user if not successful
	protected boolean validateCode(final String code) {
		// Only null and empty are rejected. Callers already check length, so on their paths this
		// returns true.
		if (code == null || code.length() == 0) {
			Toast.makeText(getActivity(), "No doorbell ID found.", Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	protected String getUsernameFromUrl(final String url) {
		if (url != null) {
			String trimmedUrl = url.trim();
			for (String s : Constants.URL_USER_STARTS) {
				// Entries are tried in order and the first match wins. A URL equal to the prefix
				// alone is skipped. Example: an entry of 5 characters and a trimmed URL of 12
				// gives the last 7 characters, trimmed again.
				if (trimmedUrl.startsWith(s) && trimmedUrl.length() > s.length()) {
					return trimmedUrl.substring(s.length()).trim();
				}
			}
		}
		return null;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void checkForNfcIntent(final Intent intent) {
		logger.debug("checkForNfcIntent()");
		// Only NDEF_DISCOVERED can yield a username. Tech and tag discoveries just produce a
		// toast, and any other action, such as a normal launch, does nothing.
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			logger.debug("ACTION_NDEF_DISCOVERED");
			Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
					NfcAdapter.EXTRA_NDEF_MESSAGES);
			if (rawMsgs != null) {
				NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
				String urlFound = null;
				for (int i = 0; i < rawMsgs.length; i++) {
					msgs[i] = (NdefMessage)rawMsgs[i];
					// Find the URI(s) in this message
					NdefRecord[] records = msgs[i].getRecords();
					for (NdefRecord ndefRecord : records) {
						// A well-known URI record keeps a one-byte prefix code in front of the
						// rest of the URI. A payload of a single byte holds no URI text and is
						// skipped.
						if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_URI)) {
							byte[] payloadBytes = ndefRecord.getPayload();
							if (payloadBytes.length > 1) {
								byte prefixCode = payloadBytes[0];
								urlFound = getPrefix(prefixCode) + new String(payloadBytes, 1, payloadBytes.length - 1);
								break;
							}
						} else if (ndefRecord.getTnf() == NdefRecord.TNF_ABSOLUTE_URI) {
							// For absolute-URI records the URI is stored in the type field, not
							// the payload.
							urlFound = new String(ndefRecord.getType());
							break;
						}
					}
					// The first URI found in any record of any message is used, and the remaining
					// messages are not read.
					if (urlFound != null) {
						break;
					}
				}
				if (urlFound != null) {
					String username = getUsernameFromUrl(urlFound);
					if (username != null && username.length() > 0) {
						if (validateCode(username)) {
							// Clearing the action stops the next onResume, which reads the same
							// activity intent, from opening the message screen again.
							intent.setAction(null); // To avoid using the same intent twice
							startLeaveMessageActivity(username);
						}
					} else {
						String message = "Unable to recognize username from the url found. (Url: " + urlFound + ")";
						Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
					}
				} else {
					String message = "Unable to recognize username. (Didn't find any supported NDEF message types.)";
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
				}
			} else {
				String message = "Unable to recognize username. (Didn't find any NDEF messages.)";
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}
		} else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
			String message = "Unable to recognize username. (Unsupported tech discovered.)";
			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
		} else if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
			String message = "Unable to recognize username. (Unsupported tag discovered.)";
			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
		}
	}

	// Maps the NFC URI record prefix code to its URI prefix
	protected String getPrefix(final byte prefixCode) {
		String prefix = "";
		// Only codes 0x00 to 0x04 are mapped. Any other code falls through to the empty prefix, so
		// the rest of the payload is used unchanged.
		switch (prefixCode) {
		case 0x00:
			prefix = "";
			break;
		case 0x01:
			prefix = "http://www.";
			break;
		case 0x02:
			prefix = "https://www.";
			break;
		case 0x03:
			prefix = "http://";
			break;
		case 0x04:
			prefix = "https://";
			break;
		}
		return prefix;
	}
	
	public void invokeScanButton() {
		// The support-v4 integrator delivers the scan result to this fragment's onActivityResult.
		// The message is the prompt used when no scanner app is installed.
		IntentIntegrator integrator = new IntentIntegratorSupportV4(this);
		integrator.setMessage("This requires Barcode Scanner. Would you like to install it from Play Store?");
		integrator.initiateScan();
	}
	
	public void invokeNfcSettings() {
        startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
	}
	
	public void invokeEnterUsername() {
		// Shown through a TargetDialogFragment, which comes back after a rotation.
		TargetDialogFragment.show(this, null);
	}

	/**
	 * The "Enter username" dialog; item is not used.
	 */
	@Override
	public Dialog createDialog(Serializable item) {
    	// Prefilled with the last stored username, so confirming right away reuses the previous
    	// doorbell.
    	final EditText editText = new EditText(getActivity());
    	editText.setSingleLine();
    	editText.setTextColor(Color.BLACK);
    	editText.setHint("Username");
    	editText.setText(appSettings.getLastUsername());

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
	    .setTitle("Enter username")
	    .setMessage("Enter username. http://bell.example/")
	    .setView(editText)
	    .setCancelable(true)
	    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
				String username = editText.getText().toString();
	        	// The text is trimmed before checking. Blank input closes the dialog without a
	        	// message.
	        	if (username != null) {
	        		username = username.trim();
		        	if (username.length() > 0 && validateCode(username)) {
						startLeaveMessageActivity(username);
		        	}
	        	}
	        }
	    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            // Do nothing.
	        }
	    });
		return alertDialog.create();
	}

	@Override
	public void onClick(final View v) {
		// Only the scan, NFC settings and enter-username buttons are wired to this listener, and
		// the scan button only when scanning is supported.
		switch (v.getId()) {
		case R.id.button_scan:
			invokeScanButton();
			break;
		case R.id.button_nfc_settings:
			invokeNfcSettings();
			break;
		case R.id.button_enter_username:
			invokeEnterUsername();
			break;
		}
	}

}
