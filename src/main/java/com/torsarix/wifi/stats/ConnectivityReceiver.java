package com.torsarix.wifi.stats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.torsarix.wifi.util.Utils;

import java.util.ArrayList;

/**
 * Keeps TrafficStats snapshots in preferences across wifi state changes, so traffic counted before
 * a counter reset can be added back into the stored "totalTraffic" and "mobileTraffic" values.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
	private static String TAG = ConnectivityReceiver.class.getName();
	ArrayList<String> problematicDevices = new ArrayList<String>();

	// Devices whose traffic counters behave differently when measured
	// after onReceive fires are listed here; they take the fallback path
	// in onReceive
	private void addProblematicDevices() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		long totalTrafficInReceiver = TrafficStats.getTotalRxBytes()
				+ TrafficStats.getTotalTxBytes();

		long mobileTrafficInReceiver = TrafficStats.getMobileRxBytes()
				+ TrafficStats.getMobileTxBytes();

		// Wifi traffic is derived as total minus mobile. For example, a total of 5000 bytes and
		// mobile of 1200 give 3800.
		long wifiTrafficInReceiver = totalTrafficInReceiver - mobileTrafficInReceiver;
		Log.d(TAG, "totalTrafficInReceiver " + totalTrafficInReceiver);
		Log.d(TAG, "mobileTrafficInReceiver " + mobileTrafficInReceiver);

		String device = Build.MODEL;
		Log.d(TAG, "device " + device);
		
		addProblematicDevices();

		// Devices in the list skip the wifi state switch and use the alternating flag logic in the
		// else branch.
		if (!problematicDevices.contains(device)) {

			// An intent without the extra gets WIFI_STATE_UNKNOWN, which matches no case and
			// stores nothing.
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN);

			switch (wifiState) {
			case WifiManager.WIFI_STATE_DISABLING:

				// Remember the counters before wifi goes down
				Utils.setLongPreference(context, "wifiTrafficInReceiver",
						wifiTrafficInReceiver);
				Utils.setLongPreference(context, "totalTrafficInReceiver",
						totalTrafficInReceiver);

				break;

			case WifiManager.WIFI_STATE_DISABLED:

				// If the counters were reset, add the remembered values
				// to the stored total traffic (the remembered total already
				// holds the Wi-Fi bytes when all counters were reset)
				if (wifiTrafficInReceiver == 0 && totalTrafficInReceiver != 0) {
					long wifiTrafficWhenProblemOccurred = Utils.getLongPreference(context,
							"wifiTrafficInReceiver", 0);
					long totalTraffic = wifiTrafficWhenProblemOccurred
							+ Utils.getLongPreference(context, "totalTraffic", 0);
					Utils.setLongPreference(context, "totalTraffic", totalTraffic);
				}

				if (totalTrafficInReceiver == 0) {
					long totalTrafficWhenProblemOccurred = Utils.getLongPreference(context,
							"totalTrafficInReceiver", 0);
					long totalTraffic = totalTrafficWhenProblemOccurred
							+ Utils.getLongPreference(context, "totalTraffic", 0);
					Utils.setLongPreference(context, "totalTraffic", totalTraffic);
				}

				break;

			case WifiManager.WIFI_STATE_ENABLING:

				// Remember the MOBILE traffic before wifi comes up
				Utils.setLongPreference(context, "mobileTrafficInReceiver",
						mobileTrafficInReceiver);

				break;

			case WifiManager.WIFI_STATE_ENABLED:

				// Save MOBILE traffic when wifi is enabled
				if (mobileTrafficInReceiver <= 0) {

					// Query saved value from mobileTrafficInReceiver
					long mobileTrafficWhenProblemOccurred = Utils.getLongPreference(context,
							"mobileTrafficInReceiver", 0);
					// Add the old value to value stored in
					// mobileTraffic-shared preference
					long mobileTraffic = mobileTrafficWhenProblemOccurred
							+ Utils.getLongPreference(context, "mobileTraffic", 0);
					Utils.setLongPreference(context, "mobileTraffic", mobileTraffic);
				}

				break;

			}

		} else {

			// Save TOTAL traffic: add the remembered value once the
			// counters look reset, otherwise remember the current value
			if (TrafficStats.getMobileRxBytes() < 100
					&& Utils.getBooleanPreference(context, "firstTimeFlagTotal", false)) {

				long totalTrafficWhenProblemOccurred = Utils.getLongPreference(context,
						"totalTrafficInReceiver", 0);
				long totalTraffic = totalTrafficWhenProblemOccurred
						+ Utils.getLongPreference(context, "totalTraffic", 0);
				Utils.setLongPreference(context, "totalTraffic", totalTraffic);
				Utils.setBooleanPreference(context, "firstTimeFlagTotal", false);
				
			} else {

				totalTrafficInReceiver = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
				Utils.setLongPreference(context, "totalTrafficInReceiver",
						totalTrafficInReceiver);
				Utils.setBooleanPreference(context, "firstTimeFlagTotal", true);
			}

			// Same for MOBILE traffic
			if (TrafficStats.getMobileRxBytes() < 100 && Utils.getBooleanPreference(context,
							"firstTimeFlagMobile", false)) {

				long mobileTrafficWhenProblemOccurred = Utils.getLongPreference(context,
						"mobileTrafficInReceiver", 0);
				long mobileTraffic = mobileTrafficWhenProblemOccurred
						+ Utils.getLongPreference(context, "mobileTraffic", 0);
				Utils.setLongPreference(context, "mobileTraffic", mobileTraffic);
				Utils.setBooleanPreference(context, "firstTimeFlagMobile", false);
			} else {

				// This stores the mobile value read at the top of onReceive, not a fresh reading.
				Utils.setLongPreference(context,
						"mobileTrafficInReceiver", mobileTrafficInReceiver);
				Utils.setBooleanPreference(context,
						"firstTimeFlagMobile", true);
			}
		}
	}
}
