package com.torsarix.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torsarix.wifi.util.IntentActionsFactory;

/**
 * New scan results (android.net.wifi.SCAN_RESULTS): RouterConnectService looks for a hotspot in
 * range to connect to.
 */
public class WifiScanReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(IntentActionsFactory.getIntentRouterConnectServiceAction(context));
    }
}
