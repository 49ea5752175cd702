package com.dalvivik.android.doorbl.fragment;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListFragment;

/**
 * Same as SherlockListFragment, except that saving state sets the user-visible hint back to true.
 */
public class BugFixSherlockListFragment extends SherlockListFragment {
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// mark the fragment as visible again once its state has been saved
		setUserVisibleHint(true);
	}
}
