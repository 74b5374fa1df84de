package com.torsarix.wifi.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.torsarix.wifi.util.DLog;
import com.torsarix.wifi.util.IntentActionsFactory;

/**
 * Wi-Fi network state changes (android.net.wifi.STATE_CHANGE): when Wi-Fi gets connected the
 * connect service checks the network and logs in; when it gets disconnected the service resets
 * the status.
 */
public class RouterConnectionStateChangeReceiver extends BroadcastReceiver {

    private static final String TAG = RouterConnectionStateChangeReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (info == null) {
            return;
        }
        DLog.d(TAG, "Wi-Fi state: " + info.getState());
        String action;
        switch (info.getState()) {
            case CONNECTED:
                action = FonConnectService.ACTION_CONNECT_TO_ROUTER;
                break;
            case DISCONNECTED:
                action = FonConnectService.ACTION_DISCONNECT_FROM_ROUTER;
                break;
            default:
                return;
        }
        Intent service = IntentActionsFactory.getIntentFonConnectServiceAction(context);
        service.putExtra(FonConnectService.ACTION_EXTRA, action);
        context.startService(service);
    }
}
