/*
 * Decides whether to start a Wi-Fi connection to an available managed network when a request
 * arrives. It passes through these gates in order: OS version, stored credentials, paused status,
 * an existing connection and saved preferred networks. A force flag from the extra or the stored
 * preference skips the last two. When a network is found, it records availability in FONStatus and
 * connects only if force, the request's autoconnect extra or the autoconnect preference allows it.
 */
package com.torsarix.wifi.connectivity;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.torsarix.util.DeviceUtils;
import com.torsarix.wifi.AppSingleton;
import com.torsarix.wifi.FONStatus;
import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.util.DLog;
import com.torsarix.wifi.util.FONPreferences;
import com.torsarix.wifi.util.Utils;

/**
 * This IntentService tries to autoconnect to a FON router, by force or by user autoconnect
 * preference. Does nothing on Android Marshmallow and later.
 */
public abstract class RouterConnectService extends IntentService {

    public static final String EXTRA_AUTOCONNECT = "EXTRA_AUTOCONNECT";
    /**
     * Boolean extra that forces a connection, like the stored FORCE_OVER_PREFERRED_NETWORK
     * preference.
     */
    public static final String FORCE_NEC = "FORCE_NEC";
    public static final String CALLER = "CALLER";


    private static final String TAG = RouterConnectService.class.getCanonicalName();

    public RouterConnectService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (DeviceUtils.isPostMarshmallow()) {
            Log.d(TAG, "ScanReceived - Android version is equals or post Marshmallow, do nothing.");
            return;
        }

        // Either source is enough to force; the preference is reset at the connect step, so a
        // stored force covers a single attempt.
        boolean force = intent.getBooleanExtra(FORCE_NEC, false)
                || Utils.getBooleanPreference(this, FonConnectService.FORCE_OVER_PREFERRED_NETWORK, false);
        boolean autoConnectConfig = FONPreferences.isAutoConnectEnabled(this);
        boolean credentialsConfigured = FONPreferences.areCredentialsConfigured(this);

        DLog.d(TAG, "Credentials configured: " + credentialsConfigured);
        // Missing credentials end the request before any check or status change.
        if (!credentialsConfigured) {
            return;
        }

        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        DLog.d(TAG, "force connect to FON: " + force);

        if (!FONStatus.isPaused(this)) {

            ConnectivityUtis connectivityUtis = new ConnectivityUtis(getApplicationContext());
            String fonInfo[];

            DLog.d(TAG, "Check if already connected");
            // Forcing skips this check and the preferred-network check below, so an existing or
            // saved connection can be replaced.
            if (!force && ConnectivityUtis.isAlreadyConnected(this)) {
                DLog.d(TAG, "ROUTER WIFI ALREADY CONNECTED");
                return;
            }

            DLog.d(TAG, "Check if any saved network available");
            if (!force && connectivityUtis.isAnyPreferedNetworkAvailable(wm)) {
                DLog.d(TAG, "PREFERRED WIFI AVAILABLE");
                return;
            }

            // Index 0 holds the SSID and index 1 the BSSID, as used below; a null array or null
            // SSID counts as no network available.
            fonInfo = connectivityUtis.getFonNetworkSSID(this);
            DLog.d(TAG, "Check if fon network available");
            if (fonInfo != null && fonInfo[0] != null) {
                DLog.d(TAG, "FON SSID available: " + fonInfo[0]);
                String fonSSID = fonInfo[0];
                // Availability is both stored as a flag and reported as a status change; the flag
                // is set false only in the not-available branch.
                FONStatus.setFONAvailable(this, true);
                FONStatus.fonAvailable(this);

                boolean autoConnect = intent.getBooleanExtra(EXTRA_AUTOCONNECT, false);
                DLog.d(TAG, "Check if (force || autoConnect || autoConnectConfig) = (" + force + " || " + autoConnect + " || "
                        + autoConnectConfig + ")");
                if (force || autoConnect || autoConnectConfig) {

                    // The locked-BSSID check applies only to unforced connections with the
                    // preference on. For example, the extra true with the preference true is still
                    // checked, while the extra true with the preference false is not.
                    if (!force && autoConnectConfig) {
                        DLog.d(TAG, "Check if is locked BSSID: " + fonInfo[1]);

                        FonApp fonApp = (FonApp) this.getApplication();
                        if (AppSingleton.getInstance(fonApp).isLockedBSSID(fonInfo[1])) {
                            DLog.d(TAG, "AUTOCONNECT TO FON WIFI: LOCKED BSSID " + fonInfo[1]);
                            return;
                        }
                    }

                    // Cleared before connecting so a stored force does not apply to later
                    // requests.
                    Utils.savePreference(this, FonConnectService.FORCE_OVER_PREFERRED_NETWORK, false);
                    DLog.d(TAG, "AUTOCONNECT TO FON WIFI " + fonSSID);
                    // Connects by SSID alone; the BSSID is only used for the lock check.
                    ConnectivityUtis.connectToRouter(this, fonSSID);
                } else {
                    DLog.d(TAG, "Force and auto connect are disabled");
                }
            } else {
                DLog.d(TAG, "NOT FON WIFI AVAILABLE");
                FONStatus.setFONAvailable(this, false);
            }
        } else {
            DLog.d(TAG, "FON PAUSED");
        }
    }
}
