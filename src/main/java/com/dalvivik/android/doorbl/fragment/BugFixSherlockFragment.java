package com.dalvivik.android.doorbl.fragment;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Same as SherlockFragment, except that saving state sets the user-visible hint back to true.
 */
public class BugFixSherlockFragment extends SherlockFragment {
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// mark the fragment as visible again once its state has been saved
		setUserVisibleHint(true);
	}
}
