package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google Play services' availability check (the library cannot be had here): the map
 * stand-in needs no services, so they are always available; the error dialog names the code.
 */
public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("The map services are not available (code " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
