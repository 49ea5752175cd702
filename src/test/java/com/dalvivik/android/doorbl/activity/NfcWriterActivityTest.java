/*
 * Robolectric test of NfcWriterActivity that delivers a tag-discovered intent through newIntent,
 * as when a tag is touched while the screen is open, and reads the toast each touch leaves. With
 * the id field empty the activity asks for an id. With an id entered, the write to
 * ShadowNfcAdapter's mock tag fails. Last, the NDEF message the activity builds for "abcd1234"
 * goes to RingDoorbellTest.formOpenedByTag, which must give back the same id.
 */
package com.dalvivik.android.doorbl.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.widget.EditText;

import com.dalvivik.android.doorbl.R;
import com.dalvivik.android.doorbl.RingDoorbellTest;
import com.dalvivik.android.doorbl.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NfcWriterActivityTest {

	@Test
	public void writesALinkThatTheRingScreenReadsAndRefusesAnEmptyId() throws Exception {
		// Clears the app's statics before the activity is built.
		TestSupport.resetSingletons();
		ActivityController<NfcWriterActivity> controller = Robolectric.buildActivity(NfcWriterActivity.class).setup();
		Intent touched = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag());
		controller.newIntent(touched);
		assertEquals("Please enter a doorbell ID.", ShadowToast.getTextOfLatestToast());

		((EditText) controller.get().findViewById(R.id.editText_username)).setText(" abcd1234 ");
		// This tag takes no NDEF data.
		controller.newIntent(touched);
		assertEquals("Writing the tag failed. Please try again.", ShadowToast.getTextOfLatestToast());

		Parcelable[] written = { controller.get().getNdefMessage("abcd1234") };
		assertEquals("abcd1234", RingDoorbellTest.formOpenedByTag(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, written)));
	}
}
