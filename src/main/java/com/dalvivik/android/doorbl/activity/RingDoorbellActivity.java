/*
 * Hosts a single RingDoorbellFragment and replaces its intent with each newly delivered one. The
 * fragment reads the activity's intent when it resumes, so it sees the latest tag.
 */
package com.dalvivik.android.doorbl.activity;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dalvivik.android.doorbl.fragment.RingDoorbellFragment;

/**
 * Ring screen for a visitor who has not logged in: it hosts RingDoorbellFragment alone. An NFC tag
 * holding a doorbell link opens it too.
 */
public class RingDoorbellActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			// android.R.id.content puts the fragment in the window's root view, so no layout file
			// is needed.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new RingDoorbellFragment()).commit();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The fragment reads getIntent() for NFC tags in onResume, so it must see the newest one.
		setIntent(intent);
	}
}
