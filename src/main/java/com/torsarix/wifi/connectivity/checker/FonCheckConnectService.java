/*
 * Runs on the IntentService worker thread, one queued intent at a time, and hands off to the
 * connect service when Wi-Fi is connected. It reads the Wi-Fi NetworkInfo and requires the current
 * connection info to carry both an SSID and a BSSID. It then logs the state, and only for
 * CONNECTED starts the service from IntentActionsFactory with an ACTION_EXTRA naming the
 * connect-to-router action. The incoming intent's contents are never read.
 */
package com.torsarix.wifi.connectivity.checker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.torsarix.wifi.util.IntentActionsFactory;

public abstract class FonCheckConnectService extends IntentService {
	
	private static final String TAG = FonCheckConnectService.class.getCanonicalName();

	public FonCheckConnectService() {
		// The canonical class name doubles as the name of the worker thread.
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ConnectivityManager manager = (ConnectivityManager) FonCheckConnectService.this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (info != null && info.getState() != null) {
			WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
			if (wifiManager != null && wifiManager.getConnectionInfo() != null
					&& wifiManager.getConnectionInfo().getSSID() != null
					&& wifiManager.getConnectionInfo().getBSSID() != null) {
				Log.d(TAG, "Status: " + info.getState().name());
				switch (info.getState()) {
				case CONNECTED:
					Log.d(TAG, "ROUTER CONNECTED");
					Intent handlerService = IntentActionsFactory.getIntentFonConnectServiceAction(FonCheckConnectService.this);
					handlerService.putExtra("ACTION_EXTRA", "com.wifi.fon.ACTION_CONNECT_TO_ROUTER");
					startService(handlerService);
					break;
				default:
					break;
				}
			}
		}
	}

}
