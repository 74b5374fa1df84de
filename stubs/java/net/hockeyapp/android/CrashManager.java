package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the HockeyApp crash-reporting SDK (a crash-reporting service is not rebuilt):
 * registering only logs the app id; no crash is collected or sent.
 */
public class CrashManager {

	public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
		Log.i("CrashManager", "crash reporting stand-in, app id " + appIdentifier
				+ ", auto upload " + (listener != null && listener.shouldAutoUploadCrashes()));
	}
}
