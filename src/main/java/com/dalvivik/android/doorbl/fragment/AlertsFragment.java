/*
 * Lists the user's alerts and lets the user activate, deactivate or delete one through a
 * long-press context menu. refreshAlerts asks DataManager for the list when the fragment is
 * created and when the refresh menu item is chosen, and each successful callback builds a fresh
 * SimpleAdapter from getData, which also stores the list in the alerts field. The context menu
 * handlers read that field by row position, so the rows and the field must come from the same list
 * in the same order. Each DataManager callback handles success, error and a reauthentication case
 * that clears the login settings and opens LoginStep1Activity.
 */
package com.dalvivik.android.doorbl.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dalvivik.android.doorbl.R;
import com.dalvivik.android.doorbl.activity.LoginStep1Activity;
import com.dalvivik.android.doorbl.data.DataCallback;
import com.dalvivik.android.doorbl.data.DataManager;
import com.dalvivik.android.doorbl.model.Alert;
import com.dalvivik.android.doorbl.settings.AppSettings;
import com.dalvivik.android.util.Logger;
import com.dalvivik.android.util.Toaster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlertsFragment extends BugFixSherlockListFragment implements TargetDialogFragment.Target {
	
	private static final Logger logger = Logger.getLogger(AlertsFragment.class.getSimpleName(), 4);

	protected AppSettings appSettings;
	/**
	 * Assigned only in getData, so it is null until the first successful load and is replaced by
	 * every refresh.
	 */
	protected List<Alert> alerts;
	
	/**
	 * Map keys shared by getData and each SimpleAdapter's from-array; a value reaches a row view
	 * only when the key written in getData matches the one listed in the adapter.
	 */
	protected String LIST_ITEM_ID            = "id";
	protected String LIST_ITEM_EMAIL_OR_DEVICE_NAME  = "emailOrDeviceName";
	protected String LIST_ITEM_ACTIVE         = "active";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger.debug("onCreate()");
		
		appSettings = AppSettings.getInstance(getActivity());
		// Starts loading already in onCreate, where getActivity() is set, which refreshAlerts
		// needs for the application context.
		refreshAlerts();
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only delegates; BugFixSherlockListFragment then marks the fragment visible again.
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list view exists by now; a long press on a row then calls onCreateContextMenu.
		registerForContextMenu(getListView());
	}
	
	protected void refreshAlerts() {
		// The application context does not depend on getActivity(), so the adapter and the toasts in
		// the callbacks still work once the fragment is detached.
		final Context applicationContext = getActivity().getApplicationContext();
		DataManager dataManager = DataManager.getInstance(applicationContext);
		// Each call starts a new request, and whichever onSuccess runs last sets the list that is
		// shown.
		dataManager.getAlerts(new DataCallback<List<Alert>>() {
			@Override
			public void onSuccess(List<Alert> alerts) {
				// getData also stores the received list in the alerts field, keeping the context
				// menu in step with the rows.
				setListAdapter(new SimpleAdapter(applicationContext,
						getData(alerts),
						R.layout.listitem_alert,
						new String[] {LIST_ITEM_EMAIL_OR_DEVICE_NAME, LIST_ITEM_ACTIVE},
						new int[] {R.id.textView_emailOrDeviceName, R.id.textView_active}));
			}
			
			@Override
			public void onError(Integer... errorResourceIds) {
				// The error resource ids are ignored and a fixed message is shown.
				Toaster.toastLong(applicationContext, "Failed to load notifications.");
			}
			
			@Override
			public void onReauthenticate() {
				// The settings change even when the fragment is detached and no login screen is
				// started.
				appSettings.setHasUserLogin(false);
				appSettings.setRunSetupWizard(false);
				
				FragmentActivity activity = getActivity();
				if (activity != null) {
					startActivity(new Intent(activity.getApplicationContext(), LoginStep1Activity.class));
					activity.finish();
					Toaster.toastLong(applicationContext, "You have to reauthenticate.");
				}
			}
		});
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		logger.debug("onCreateOptionsMenu()");
		inflater.inflate(R.menu.fragment_alerts, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		logger.debug("onOptionsItemSelected()");
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			refreshAlerts();
			return true;
		default:
			return false;
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getActivity().getMenuInflater().inflate(R.menu.context_fragment_alerts, menu);
		// The menu position is the row index, which matches the index in alerts because the rows
		// were built from that list in order.
		Alert selectedAlert = alerts.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		
		// show only the activate or the deactivate menu item, depending on the alert's state
		if (selectedAlert.isActive()) {
			menu.removeItem(R.id.menu_activate);
		} else {
			menu.removeItem(R.id.menu_deactivate);
		}
		
		// remove delete menu item if the alert cannot be deleted
		if (!selectedAlert.isCanBeDeleted()) {
			menu.removeItem(R.id.menu_delete);
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Returning false lets the item reach another fragment in the same activity when this one
		// is not marked visible.
		if (!getUserVisibleHint()) {
			return false;
		}
		
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final int position = info.position;
		// position is captured for the callbacks, which later write the server's copy back at that
		// index in the alerts field.
		final Alert selectedAlert = alerts.get(position);
		switch (item.getItemId()) {
		case R.id.menu_deactivate:
			// The context is taken now, while the activity is attached, because the callbacks may
			// run after it is gone.
			final Context deactivateApplicationContext = getActivity().getApplicationContext();
			// The flag is set on the listed object itself before the request, so updateAlert sends
			// the new state. A failed request sets it back.
			selectedAlert.setActive(false);
			Toaster.toastLong(deactivateApplicationContext, "Deactivating...");
			
			DataManager.getInstance(deactivateApplicationContext).updateAlert(selectedAlert,
					new DataCallback<Alert>() {
						@Override
						public void onSuccess(Alert alert) {
							// Replaces the locally changed object with the one the server
							// returned, then rebuilds the adapter so the row shows "Deactivated".
							alerts.set(position, alert);
							setListAdapter(new SimpleAdapter(deactivateApplicationContext,
									getData(alerts),
									R.layout.listitem_alert,
									new String[] {LIST_ITEM_EMAIL_OR_DEVICE_NAME, LIST_ITEM_ACTIVE},
									new int[] {R.id.textView_emailOrDeviceName, R.id.textView_active}));
						}
						
						@Override
						public void onError(Integer... errorResourceIds) {
							selectedAlert.setActive(true);
							Toaster.toastLong(deactivateApplicationContext, "Failed to deactivate notification. Please try again later.");
						}
						
						@Override
						public void onReauthenticate() {
							appSettings.setHasUserLogin(false);
							appSettings.setRunSetupWizard(false);
							
							FragmentActivity activity = getActivity();
							if (activity != null) {
								startActivity(new Intent(activity.getApplicationContext(), LoginStep1Activity.class));
								activity.finish();
								Toaster.toastLong(deactivateApplicationContext, "You have to reauthenticate.");
							}
						}
			});
			return true;
		case R.id.menu_activate:
			final Context activateApplicationContext = getActivity().getApplicationContext();
			// Mirrors the deactivate case with the flags reversed: an inactive alert is set
			// active, sent, and set inactive again if the request fails.
			selectedAlert.setActive(true);
			Toaster.toastLong(activateApplicationContext, "Activating...");
			
			DataManager.getInstance(activateApplicationContext).updateAlert(selectedAlert,
					new DataCallback<Alert>() {
						@Override
						public void onSuccess(Alert alert) {
							// On success the row is rebuilt from the server's copy and shows
							// "Active".
							alerts.set(position, alert);
							setListAdapter(new SimpleAdapter(activateApplicationContext,
									getData(alerts),
									R.layout.listitem_alert,
									new String[] {LIST_ITEM_EMAIL_OR_DEVICE_NAME, LIST_ITEM_ACTIVE},
									new int[] {R.id.textView_emailOrDeviceName, R.id.textView_active}));
						}
						
						@Override
						public void onError(Integer... errorResourceIds) {
							selectedAlert.setActive(false);
							Toaster.toastLong(activateApplicationContext, "Failed to activate notification. Please try again later.");
						}
						
						@Override
						public void onReauthenticate() {
							appSettings.setHasUserLogin(false);
							appSettings.setRunSetupWizard(false);
							
							FragmentActivity activity = getActivity();
							if (activity != null) {
								startActivity(new Intent(activity.getApplicationContext(), LoginStep1Activity.class));
								activity.finish();
								Toaster.toastLong(activateApplicationContext, "You have to reauthenticate.");
							}
						}
					});
			return true;
		case R.id.menu_delete:
			// Deletion starts only from the Yes button. The dialog is a TargetDialogFragment, so it
			// comes back after a rotation.
			TargetDialogFragment.show(this, selectedAlert);
			return true;
		default:
			return false;
		}
	}

	/**
	 * The delete dialog for the alert given as item.
	 */
	@Override
	public Dialog createDialog(Serializable item) {
		// The item is the Alert handed to TargetDialogFragment.show; any other type fails with
		// ClassCastException.
		final Alert selectedAlert = (Alert) item;
		return new AlertDialog.Builder(getActivity())
			.setTitle("Delete notification?")
			.setMessage("Are you sure you want to delete this notification?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Read at click time, while the dialog and its activity are still attached.
					final Context context = getActivity().getApplicationContext();
					Toaster.toastLong(context, "Deleting...");
					
					DataManager.getInstance(context).deleteAlert(selectedAlert,
							new DataCallback<Alert>() {
						@Override
						public void onSuccess(Alert alert) {
							// List.remove(Object) matches through equals, not by position, and the
							// adapter is rebuilt from the shortened list.
							alerts.remove(selectedAlert);
							setListAdapter(new SimpleAdapter(context,
									getData(alerts),
									R.layout.listitem_alert,
									new String[] {LIST_ITEM_EMAIL_OR_DEVICE_NAME, LIST_ITEM_ACTIVE},
									new int[] {R.id.textView_emailOrDeviceName, R.id.textView_active}));
						}
						
						@Override
						public void onError(Integer... errorResourceIds) {
							Toaster.toastLong(context, "Failed to delete notification. Please try again later.");
						}
						
						@Override
						public void onReauthenticate() {
							appSettings.setHasUserLogin(false);
							appSettings.setRunSetupWizard(false);
							
							FragmentActivity activity = getActivity();
							if (activity != null) {
								startActivity(new Intent(context, LoginStep1Activity.class));
								activity.finish();
								Toaster.toastLong(context, "You have to reauthenticate.");
							}
						}
					});
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// No makes no request; the dialog just closes.
					dialog.dismiss();
				}
			})
			.create();
	}

	protected List<? extends Map<String, ?>> getData(List<Alert> alertsList) {
		// With a null argument the field becomes null and the method returns an empty list, so the
		// screen shows no rows.
		alerts = alertsList;
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		
		if (alertsList != null) {
			Map<String, String> dataMap;
			for (Alert alert : alertsList) {
				dataMap = new HashMap<String, String>();
				// alert type 1 is shown by e-mail, the others by device name
				dataMap.put(LIST_ITEM_EMAIL_OR_DEVICE_NAME, alert.getAlertType() == 1 ? alert.getEmail() : alert.getDeviceName());
				// The state is shown as the fixed text "Active" or "Deactivated" in
				// textView_active.
				dataMap.put(LIST_ITEM_ACTIVE, alert.isActive() ? "Active" : "Deactivated");
				data.add(dataMap);
			}
		}
		
		return data;
	}
}
