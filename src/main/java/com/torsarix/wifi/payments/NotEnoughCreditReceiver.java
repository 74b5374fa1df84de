/*
 * Handles a broadcast by storing the system WifiManager and the intent's "SSID" string extra in
 * fields, and does nothing else.
 */
package com.torsarix.wifi.payments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

public class NotEnoughCreditReceiver extends BroadcastReceiver {
    private WifiManager wm;
    private String ssid;

    @Override
    public void onReceive(Context context, Intent intent) {
        wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ssid = intent.getStringExtra("SSID");
    }

}
