/*
 * Shows a dialog that another fragment builds. show stores the item in the arguments and the
 * caller as the target fragment. onCreateDialog then asks that target to build the dialog from the
 * stored item. Because arguments and target are both restored, the dialog comes back after a
 * rotation.
 */
package com.dalvivik.android.doorbl.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.io.Serializable;

/**
 * A dialog fragment that the framework can re-create after a rotation: it has a public empty
 * constructor, and its target fragment, which the framework restores as well, builds the dialog.
 */
public class TargetDialogFragment extends DialogFragment {

	/**
	 * Builds the dialog about item, where the dialog is about one. A re-created dialog gets a
	 * copy of the item from the saved state.
	 */
	public interface Target {
		Dialog createDialog(Serializable item);
	}

	public static void show(Fragment target, Serializable item) {
		TargetDialogFragment dialogFragment = new TargetDialogFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable("item", item);
		dialogFragment.setArguments(arguments);
		dialogFragment.setTargetFragment(target, 0);
		// The target must be attached, since its fragment manager shows the dialog; every dialog
		// shown this way uses the tag "dialog".
		dialogFragment.show(target.getFragmentManager(), "dialog");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The target fragment must implement Target, or this cast throws ClassCastException when
		// the dialog is created.
		return ((Target) getTargetFragment()).createDialog(getArguments().getSerializable("item"));
	}
}
