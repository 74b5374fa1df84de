/*
 * Before shutdown, adds the live total and mobile byte counters to the saved totalTraffic and
 * mobileTraffic so the running totals carry over when the counters start again from zero, then
 * zeroes the snapshots ConnectivityReceiver keeps.
 */
package com.torsarix.wifi.stats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.util.Log;

import com.torsarix.wifi.util.Utils;

public class ShutDownReceiver extends BroadcastReceiver {
	private static String TAG = ShutDownReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "ShutDownReceiver : onReceive");
		Log.d(TAG,"TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes() : "
				+ (TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes()));

		// Example: live counters of 800 plus a saved 1200 store 2000, and later readers such as
		// TutorService add the fresh live counts on top of that.
		long totalTraffic = TrafficStats.getTotalRxBytes()
				+ TrafficStats.getTotalTxBytes()
				+ Utils.getLongPreference(context, "totalTraffic", 0);

		long mobileTraffic = TrafficStats.getMobileRxBytes()
				+ TrafficStats.getMobileTxBytes()
				+ Utils.getLongPreference(context, "mobileTraffic", 0);

		// Save all traffic including previous traffic
		Utils.setLongPreference(context, "totalTraffic", totalTraffic);
		Utils.setLongPreference(context, "mobileTraffic", mobileTraffic);

		Log.d(TAG, "getlong mobileTraffic: "
				+ Utils.getLongPreference(context, "mobileTraffic", 0));
		// Reset value so it wont add up previous traffic
		Utils.setLongPreference(context, "totalTrafficInReceiver", 0);
		Utils.setLongPreference(context, "mobileTrafficInReceiver", 0);
		Utils.setLongPreference(context, "wifiTrafficInReceiver", 0);

	}
}
