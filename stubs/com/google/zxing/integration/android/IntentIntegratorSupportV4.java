// Stand-in for ZXing's IntentIntegratorSupportV4 (not served): the served IntentIntegrator for a
// support-library Fragment, so that the scan result comes back to that fragment.
package com.google.zxing.integration.android;

import android.content.Intent;
import android.support.v4.app.Fragment;

public final class IntentIntegratorSupportV4 extends IntentIntegrator {

	private final Fragment fragment;

	public IntentIntegratorSupportV4(Fragment fragment) {
		super(fragment.getActivity());
		this.fragment = fragment;
	}

	@Override
	protected void startActivityForResult(Intent intent, int code) {
		fragment.startActivityForResult(intent, code);
	}
}
