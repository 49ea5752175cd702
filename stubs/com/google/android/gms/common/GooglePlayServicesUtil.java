// Stand-in for Google Play services' GooglePlayServicesUtil (a sign-in service, not rebuilt):
// play services are always there.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(android.content.Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * A plain message, without the library's install or update button.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Google Play services are not available (" + errorCode + ").").create();
	}
}
