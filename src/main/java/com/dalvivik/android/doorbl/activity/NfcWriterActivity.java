/*
 * Lets the user type a doorbell ID and writes a one-record NDEF message built from it onto the
 * next NFC tag held to the device. onCreate finds the ID field and the default adapter. onResume
 * routes every touched tag back to this running activity, onPause gives that routing up, and
 * onNewIntent hands the tag to writeTag. The field is read only when a tag arrives, so the ID in
 * the box at that moment is the one written.
 */
package com.dalvivik.android.doorbl.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.dalvivik.android.doorbl.Constants;
import com.dalvivik.android.doorbl.R;
import com.dalvivik.android.util.Logger;
import com.dalvivik.android.util.Toaster;
import com.dalvivik.util.StringUtil;

import java.io.IOException;

/**
 * Writes the link of a typed doorbell ID onto the next NFC tag touched, so that the ring screen
 * reads that ID from the tag.
 */
public class NfcWriterActivity extends SherlockActivity {
	private static final Logger logger = Logger.getLogger(NfcWriterActivity.class.getSimpleName(), 4);

	protected EditText usernameEditText;
	/**
	 * Null on a device without NFC; onResume and onPause then skip foreground dispatch, and no tag
	 * ever arrives.
	 */
	protected NfcAdapter nfcAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nfc_writer);

		usernameEditText = (EditText) findViewById(R.id.editText_username);
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A touched tag comes back to this activity through onNewIntent.
		if (nfcAdapter != null) {
			// FLAG_ACTIVITY_SINGLE_TOP makes the pending intent reach this instance instead of
			// starting a new copy, and the null filter and tech lists mean every tag type is
			// caught.
			nfcAdapter.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0,
					new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0), null, null);
		}
	}

	@Override
	protected void onPause() {
		if (nfcAdapter != null) {
			// Foreground dispatch may only be changed while the activity is in front, so it is
			// released before super.onPause().
			nfcAdapter.disableForegroundDispatch(this);
		}
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// An intent with no tag extra is ignored.
		if (tag != null) {
			writeTag(tag);
		}
	}

	/**
	 * One well-known URI record holding the doorbell's link.
	 */
	protected NdefMessage getNdefMessage(String username) {
		return new NdefMessage(new NdefRecord[] { NdefRecord.createUri(Constants.URL_USER_STARTS[0] + username) });
	}

	protected void writeTag(Tag tag) {
		// Surrounding spaces are dropped, so " ab " writes the link for "ab"; a blank field stops
		// with a toast before any tag I/O.
		String username = StringUtil.trim(usernameEditText.getText().toString());
		if (StringUtil.isEmpty(username)) {
			Toaster.toastLong(getApplicationContext(), "Please enter a doorbell ID.");
			return;
		}
		NdefMessage ndefMessage = getNdefMessage(username);
		try {
			// A tag already holding NDEF data is overwritten; a blank one is formatted with the link.
			Ndef ndef = Ndef.get(tag);
			if (ndef != null) {
				ndef.connect();
				ndef.writeNdefMessage(ndefMessage);
				ndef.close();
			} else {
				NdefFormatable ndefFormatable = NdefFormatable.get(tag);
				if (ndefFormatable == null) {
					// Thrown so that a tag without NDEF support gets the same log entry and
					// failure toast as a failed write.
					throw new IOException("The tag does not support NDEF.");
				}
				ndefFormatable.connect();
				ndefFormatable.format(ndefMessage);
				ndefFormatable.close();
			}
			Toaster.toastLong(getApplicationContext(), "The doorbell link was written to the tag.");
		} catch (IOException | FormatException e) {
			logger.error("Got " + e.getClass().getSimpleName() + " while writing the tag.", e);
			Toaster.toastLong(getApplicationContext(), "Writing the tag failed. Please try again.");
		}
	}
}
