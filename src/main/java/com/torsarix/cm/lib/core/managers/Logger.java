/*
 * Writes debug messages to the Android log only while the core library's debug flag is on, and
 * reads that flag on every call.
 */
package com.torsarix.cm.lib.core.managers;

import android.util.Log;

import com.torsarix.cm.lib.core.CoreLibrary;

public class Logger {

	public static void logDebug(String tag, String msg) {
		boolean debugLog = CoreLibrary.sharedInstance().getDebugLog();
		if (debugLog) {
			Log.d(tag, msg);
		}
	}

}
