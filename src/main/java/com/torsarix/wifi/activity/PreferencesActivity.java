package com.torsarix.wifi.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.torsarix.wifi.R;

/**
 * Settings (PREFERENCES_ACTION): auto-connect and the notification settings, kept in the default
 * SharedPreferences under the pref_* keys, where FONPreferences and FONNotificationManager read them.
 */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_advanced);
	}
}
