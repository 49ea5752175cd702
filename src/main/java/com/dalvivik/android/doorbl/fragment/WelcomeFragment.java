package com.dalvivik.android.doorbl.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalvivik.android.doorbl.R;
import com.dalvivik.android.doorbl.settings.AppSettings;
import com.dalvivik.android.util.Logger;

/**
 * Lets the user choose whether this tab is shown the next time the app starts.
 */
public class WelcomeFragment extends BugFixSherlockFragment implements View.OnClickListener {
	
	private static final Logger logger = Logger.getLogger(WelcomeFragment.class.getSimpleName(), 4);

	protected AppSettings appSettings;
	/**
	 * Read back from settings on every creation, so a click saves the opposite of the saved value.
	 */
	protected boolean displayTabOnStartup = true;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate()");
		// Initialize stuff
		appSettings = AppSettings.getInstance(getActivity());
		displayTabOnStartup = appSettings.shouldDisplayWelcomeTab();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		logger.debug("onCreateView()");
		View view = inflater.inflate(R.layout.fragment_welcome, container, false);
		return view;
	}
	

	@Override
	public void onViewCreated (final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		logger.debug("onViewCreated()");
		// Initialize viewable objects
		view.findViewById(R.id.checkBoxDisplayThisTabOnStartup).setOnClickListener(this);
	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		logger.debug("onAttach()");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		logger.debug("onDetach()");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		logger.debug("onDestroy()");
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		logger.debug("onDestroyView()");
	}

	@Override
	public void onClick(final View v) {
		// The field is flipped rather than reading the checkbox state. It starts from the saved
		// value, which the checkbox shows.
		displayTabOnStartup = !displayTabOnStartup; // Inverts the current value
		// Display message to the user
		if (displayTabOnStartup) {
			Toast.makeText(getActivity(), "This tab will be displayed the next time you start the app.", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(getActivity(), "This tab will not be displayed the next time you start the app.", Toast.LENGTH_LONG).show();
		}
		// Save preference to settings
		appSettings.setShouldDisplayWelcomeTab(displayTabOnStartup);
	}

}
