/*
 * Adds a fixed network prefix to the username, then hands the whole login to the inherited WISPr
 * logger.
 */
package com.obnonia.fon.logger;

import android.util.Log;

public class BTFonLogger extends WISPrLogger {

	protected static String TAG = BTFonLogger.class.getName();

	private final static String NETWORK_PREFIX = "BTFON/";
	
	@Override
	public LoggerResult login(String username, String password) {
		Log.d(TAG, "Login with "+NETWORK_PREFIX+username);
		return super.login(NETWORK_PREFIX + username, password);
	}
}
