package com.torsarix.wifi.util;

import android.content.Context;
import android.text.TextUtils;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.utils.CMConfiguration;
import com.torsarix.wifi.R;

/**
 * The user's settings that the background services read.
 */
public class FONPreferences {

	/** On unless the user turned it off. */
	public static boolean isAutoConnectEnabled(Context context) {
		return Utils.getBooleanPreference(context, context.getString(R.string.pref_auto_connect), true);
	}

	/** True when the stored configuration holds both a user name and a password. */
	public static boolean areCredentialsConfigured(Context context) {
		CMConfiguration configuration = CoreLibrary.sharedInstance().loadConfiguration(context);
		return configuration != null && !TextUtils.isEmpty(configuration.getUsername())
				&& !TextUtils.isEmpty(configuration.getPassword());
	}
}
