/*
 * Tracks mobile data used while roaming with Wi-Fi disconnected. Entering that state sets
 * roamingFlag and stores a baseline of live mobile counters plus the saved mobileTraffic. The
 * first broadcast outside that state with the flag set takes the same sum again and adds the
 * difference to roamingTraffic. A repeated roaming broadcast overwrites the baseline.
 */
package com.torsarix.wifi.stats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.telephony.TelephonyManager;

import com.torsarix.wifi.util.Utils;

public class RoamingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		TelephonyManager tel = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifiNetworkInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Traffic counter will start if 
		// -phone is roaming AND
		// -wifi is not connected
		if (tel.isNetworkRoaming() && !wifiNetworkInfo.isConnected()) {

			//SetRoamingFlag to true
			Utils.setBooleanPreference(context, "roamingFlag", true);

			// Adding the saved mobileTraffic keeps the baseline comparable with the end value even
			// if the live counters restart in between, since shutdown folds them into that
			// preference.
			long mobileTrafficInReceiver = TrafficStats.getMobileRxBytes()
					+ TrafficStats.getMobileTxBytes()
					+ Utils.getLongPreference(context, "mobileTraffic", 0);

			Utils.setLongPreference(context, "mobileTrafficWhenRoamingStarts", mobileTrafficInReceiver);
		
		} else if (Utils.getBooleanPreference(context, "roamingFlag", false)) {
			//SetRoamingFlag to false
			Utils.setBooleanPreference(context, "roamingFlag", false);
			
			// Traffic counter will stops
			long mobileTraffic = TrafficStats.getMobileRxBytes()
					      + TrafficStats.getMobileTxBytes();
			
			// TrafficStats reports an unsupported counter as -1, so a negative sum is clamped to
			// zero.
			if(mobileTraffic<0)
				mobileTraffic = 0;
			
			long mobileTrafficWhenRoamingEnds = mobileTraffic 
					+ Utils.getLongPreference(context, "mobileTraffic", 0);

			long mobileTrafficWhenRoamingStarts = Utils.getLongPreference(
					context, "mobileTrafficWhenRoamingStarts", 0);

			// Example: a baseline of 3000 live plus 2000 saved is 5000; at the end 3500 live plus
			// 2000 saved is 5500, so 500 bytes are added.
			long roamingTraffic = mobileTrafficWhenRoamingEnds
					- mobileTrafficWhenRoamingStarts;
			
			long previusRoamingTraffic = Utils.getLongPreference(context, "roamingTraffic", 0);
			long totalRoamingTraffic = roamingTraffic + previusRoamingTraffic;
			Utils.setLongPreference(context, "roamingTraffic", totalRoamingTraffic);
		}
	}
}
