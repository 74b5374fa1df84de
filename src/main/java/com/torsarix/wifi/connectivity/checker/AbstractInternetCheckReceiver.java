/*
 * On each broadcast it receives, it checks the Wi-Fi adapter state and starts the internet check
 * service built by IntentActionsFactory only when the state is WIFI_STATE_ENABLED. Every other
 * state, including enabling, is ignored.
 */
package com.torsarix.wifi.connectivity.checker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.torsarix.wifi.util.IntentActionsFactory;

public abstract class AbstractInternetCheckReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		switch (wm.getWifiState()) {
		case WifiManager.WIFI_STATE_ENABLED:
			Intent internetCheck = IntentActionsFactory
					.getIntentInternetCheckAction(context);
			context.startService(internetCheck);
			break;
		}
	}

}
