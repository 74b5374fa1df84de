/*
 * Wraps Android Wi-Fi and connectivity services to find, add, remove, re-enable and classify Wi-Fi
 * networks, with ConnectionManager.isManagedNetwork deciding which networks count as managed and
 * FonBlackListManager excluding blacklisted ones. Scan results are matched against saved
 * configurations by SSID, normalised through FONUtils.cleanSSID or by stripping double quotes.
 * Security is judged in two ways: from the capability string of a scan result, or from the
 * key-management bits of a saved configuration through getSecurity, which feeds isNetworkSecured,
 * isNetworkOpen and isNetworkOpenOrEAP. Instance methods share the ConnectionManager built in the
 * constructor, while static methods build their own. connectToRouter calls removeFONRouter before
 * adding its open configuration.
 */
package com.torsarix.wifi.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.torsarix.cm.lib.core.managers.AvailableNetwork;
import com.torsarix.cm.lib.core.managers.ConnectionManager;
import com.torsarix.util.DeviceUtils;
import com.torsarix.util.permissions.PermissionsManagerImpl;
import com.torsarix.wifi.blacklist.FonBlackListManager;
import com.torsarix.wifi.util.DLog;
import com.torsarix.wifi.util.FONUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConnectivityUtis {

    private static String TAG = ConnectivityUtis.class.getCanonicalName();

    private Context context;
    /**
     * Shared by isAnyPreferedNetworkAvailable, getFonNetworkSSID and getConnStatus; the static
     * removeFONRouter creates a separate instance instead.
     */
    private ConnectionManager connectionManager;

    public ConnectivityUtis(Context context) {
        this.context = context;
        this.connectionManager = new ConnectionManager();
    }

    /**
     * Reports whether the Wi-Fi network type is connected, whether or not it is the active
     * network; the NetworkInfo is used without a null check.
     */
    public static boolean isAlreadyConnected(Context context) {
        ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo.isConnected();
    }

    /**
     * Returns true when a saved configuration that is not a managed network has an SSID seen in
     * the current scan. Returns false without location permission, when wm is null, or when either
     * the saved list or the scan list is empty.
     */
    public boolean isAnyPreferedNetworkAvailable(WifiManager wm) {
        boolean result = false;
        if (!new PermissionsManagerImpl(context).someLocationGranted()) {
            Log.d(TAG, "Locations permissions are disabled [ACCESS_COARSE_LOCATION && ACCESS_FINE_LOCATION]");
            return false;
        }
        // A set of cleaned SSIDs gives one lookup per saved configuration, and several access
        // points sharing an SSID collapse to one key.
        Set<String> scanResultsKeys = new HashSet<String>();
        if (wm != null) {
            List<WifiConfiguration> configuredNetworks = wm.getConfiguredNetworks();

            if (configuredNetworks != null && !configuredNetworks.isEmpty()) {
                List<ScanResult> scanResults = wm.getScanResults();

                if (scanResults != null && !scanResults.isEmpty()) {

                    for (ScanResult scanResult : scanResults) {
                        scanResultsKeys.add(FONUtils.cleanSSID(scanResult.SSID));
                    }

                    for (WifiConfiguration wifiConf : configuredNetworks) {
                        if (wifiConf != null && wifiConf.SSID != null) {
                            // The managed check uses the SSID with every double quote removed; the
                            // BSSID of a saved configuration may be null.
                            AvailableNetwork availableNetwork = new AvailableNetwork(wifiConf.SSID.replaceAll("\"", ""), wifiConf.BSSID);
                            if (!connectionManager.isManagedNetwork(availableNetwork)) {
                                // Nullcheck again
                                if (null == wifiConf.SSID) {
                                    wm.removeNetwork(wifiConf.networkId);
                                    continue;
                                }
                                // The result || part keeps a match once found, so configurations A
                                // (in scan) then B (not in scan) leave result true after B instead
                                // of resetting it to false.
                                if (result || scanResultsKeys.contains(FONUtils.cleanSSID(wifiConf.SSID))) {
                                    result = true;
                                } else {
                                    result = false;
                                }
                                if (result) {
                                    Log.d(TAG, "PREFERRED NETWORK: SSID:" + wifiConf.SSID + " BSSID:" + wifiConf.BSSID);
                                }
                            }
                        }
                    }
                }
            }
            // Runs whenever wm is non-null, even when no configuration was changed.
            wm.saveConfiguration();
        }
        return result;
    }

    /**
     * Returns {SSID, BSSID} of the first scan result, in scan-list order, that is managed, not
     * blacklisted and open according to its capability string. Returns null without location
     * permission, when no result qualifies, or when the scan list is null.
     */
    public String[] getFonNetworkSSID(Context context) {
        if (!new PermissionsManagerImpl(context).someLocationGranted()) {
            Log.d(TAG, "Locations permissions are disabled [ACCESS_COARSE_LOCATION && ACCESS_FINE_LOCATION]");
            return null;
        }
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wm != null) {

            List<ScanResult> scanResults = wm.getScanResults();
            if (scanResults != null) {
                for (ScanResult scan : scanResults) {

                    // Quotes are stripped for the managed check, but the blacklist receives the
                    // raw scan SSID.
                    AvailableNetwork availableNetwork = new AvailableNetwork(scan.SSID.replaceAll("\"", ""), scan.BSSID);

                    DLog.d(TAG, "Check network - SSID: " + scan.SSID + ", BSSID: " + scan.BSSID);

                    if (connectionManager.isManagedNetwork(availableNetwork) && !FonBlackListManager.isBlackListed(context, scan.SSID, scan.BSSID)) {

                        // A secured managed network is skipped and the loop moves on to the next
                        // scan result.
                        if (!isNetworkSecured(scan)) {
                            return new String[]{scan.SSID, scan.BSSID};
                        }
                    } else {
                        // Repeats the blacklist lookup only to log why a managed network was
                        // passed over; unmanaged networks also reach this branch.
                        if (FonBlackListManager.isBlackListed(context, scan.SSID, scan.BSSID)) {
                            Log.d(TAG, "BLACK LISTED: " + scan.SSID + "-" + scan.BSSID);
                        }
                    }

                }
            }
        }
        return null;
    }

    /**
     * Removing first keeps an older saved entry for the same SSID from staying next to the new
     * one; on Marshmallow and later removeFONRouter changes nothing, so the new entry is added
     * anyway.
     */
    public static void connectToRouter(Context context, String ssid) {
        //Remove router connection first
        removeFONRouter(context, ssid);
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration fonNetwork = new WifiConfiguration();
        // Saved SSIDs need surrounding quotes to be read as plain text, and KeyMgmt.NONE makes the
        // entry an open network.
        fonNetwork.SSID = "\"" + ssid + "\"";
        fonNetwork.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        fonNetwork.status = WifiConfiguration.Status.ENABLED;
        fonNetwork.networkId = wm.addNetwork(fonNetwork);
        wm.saveConfiguration();
        // Passing true asks the framework to disable other saved networks so that this one is
        // chosen.
        wm.enableNetwork(fonNetwork.networkId, true);
    }

    /**
     * Adds each SSID as an open network; the networkId returned by each addNetwork is stored but
     * not checked, so the return value reflects only the final saveConfiguration. An empty list
     * still saves.
     */
    public static boolean addSavedNetwork(Context context, List<String> ssids) {

        DLog.d(TAG, "addSavedNetwork - ssids.size(): " + ssids.size());

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        for (String ssid : ssids) {

            DLog.d(TAG, "addSavedNetwork - ssid: " + ssid);

            WifiConfiguration wifiConfiguration = new WifiConfiguration();
            // Quotes are added only when missing, so callers may pass SSIDs in either form.
            wifiConfiguration.SSID = getSSIDAndroid(ssid);
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
            wifiConfiguration.networkId = wifiManager.addNetwork(wifiConfiguration);

        }
        return wifiManager.saveConfiguration();
    }

    /**
     * Wraps the SSID in double quotes unless it already starts and ends with one: Home becomes
     * "Home", and "Home" is returned unchanged. A lone quote character both starts and ends with a
     * quote, so it is returned as it is.
     */
    public static String getSSIDAndroid(String ssid) {
        if (ssid == null) {
            return null;
        }
        final String STRING_QUOTE = "\"";
        if (ssid.startsWith(STRING_QUOTE) && ssid.endsWith(STRING_QUOTE)) {
            return ssid;
        }

        return "\"" + ssid + "\"";
    }

    /**
     * Removes the first saved open configuration that is managed and whose cleaned SSID equals the
     * cleaned argument, returning true once removal and save both succeed. On Marshmallow and
     * later nothing is touched and true is returned; otherwise false means no entry was removed.
     */
    public static boolean removeFONRouter(Context context, String ssid) {
        boolean result = true;
        if (DeviceUtils.isPostMarshmallow()) {
            Log.d(TAG, "removeFONRouter(" + ssid + ") - Android version is equals or post Marshmallow, do nothing.");
        } else {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            List<WifiConfiguration> configuredNetworks = wm.getConfiguredNetworks();
            if (configuredNetworks != null && !configuredNetworks.isEmpty()) {
                for (WifiConfiguration wifiConfiguration : configuredNetworks) {
                    if (wifiConfiguration.SSID != null) {
                        if (isNetworkOpen(wifiConfiguration)) {
                            ConnectionManager connectionManager = new ConnectionManager();
                            if (connectionManager.isManagedNetwork(new AvailableNetwork(FONUtils.cleanSSID(wifiConfiguration.SSID), wifiConfiguration.BSSID)) &&
                                    FONUtils.cleanSSID(wifiConfiguration.SSID).equals(FONUtils.cleanSSID(ssid))) {

                                // Short-circuit means saveConfiguration runs only after
                                // removeNetwork succeeds; if either fails the loop goes on to
                                // later configurations.
                                if (!wm.removeNetwork(wifiConfiguration.networkId) || !wm.saveConfiguration()) {
                                    Log.d(TAG, "FON ROUTER NOT REMOVED " + ssid);
                                } else {
                                    Log.d(TAG, "FON ROUTER REMOVED " + ssid);
                                    return true;
                                }

                            }
                        }
                    }
                }
            }
            // Reached only when no matching configuration was removed and saved.
            result = false;
        }
        return result;
    }

    /**
     * Classifies by substring: a capability string such as [WPA2-PSK-CCMP][ESS] contains PSK and
     * counts as secured, while [ESS] alone counts as open.
     */
    public static boolean isNetworkSecured(ScanResult scanResult) {
        String capabilities = scanResult.capabilities;
        Log.d(TAG, "NETWORK CAPABILITIES: " + capabilities);
        return capabilities.contains("PSK") || capabilities.contains("WEP") || capabilities.contains("EAP");
    }

    /**
     * Re-enables each saved configuration whose status is DISABLED, passing false so that other
     * networks stay enabled.
     */
    public static void enableDisabledNetworks(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = wm.getConfiguredNetworks();
        if (configuredNetworks != null && !configuredNetworks.isEmpty()) {

            for (WifiConfiguration wifiConf : configuredNetworks) {
                if (wifiConf.SSID != null) {
                    if (wifiConf.status == WifiConfiguration.Status.DISABLED) {
                        // The network is disabled, enable it

                        wifiConf.status = WifiConfiguration.Status.ENABLED;

                        Log.d(TAG, "enabling..." + wifiConf.SSID);
                        wm.enableNetwork(wifiConf.networkId, false);

                        try {
                            // An IllegalArgumentException from one configuration is swallowed so
                            // the remaining disabled networks are still processed.
                            wm.updateNetwork(wifiConf);
                        } catch (IllegalArgumentException e) {

                        }

                        // Saves after each re-enabled network rather than once at the end.
                        wm.saveConfiguration();
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when there is no connected active network, when Wi-Fi is not connected, or when no
     * SSID is available; 7 when mobile data is connected, which takes precedence over Wi-Fi; 3 for
     * a managed Wi-Fi network that is open or EAP; and the initial 1 for any other connected Wi-Fi
     * network.
     */
    public int getConnStatus(Context context) {
        int connStatus = 1;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            NetworkInfo mobileNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetworkInfo != null && mobileNetworkInfo.isConnected()) {
                connStatus = 7;
            } else {
                NetworkInfo wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
                    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wi = wm.getConnectionInfo();
                    if (wi != null && wi.getSSID() != null) {
                        AvailableNetwork availableNetwork = new AvailableNetwork(wi.getSSID().replaceAll("\"", ""), wi.getBSSID());
                        if (connectionManager.isManagedNetwork(availableNetwork)) {
                            // If no saved configuration has this networkId, getSecurity maps the
                            // null to NONE, so the network counts as open and the status becomes
                            // 3.
                            if(isNetworkOpenOrEAP(getWifiConfiguration(context, wi.getNetworkId()))) {
                                connStatus = 3;
                            }
                        }
                    } else {
                        connStatus = 0;
                    }
                } else {
                    connStatus = 0;
                }
            }
        } else {
            connStatus = 0;
        }
        return connStatus;
    }

    /**
     * Linear search by networkId; returns null when the saved list is null or empty, or when no
     * entry matches.
     */
    public static WifiConfiguration getWifiConfiguration(Context context, int networkId) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
        if (wifiConfigurationList != null && !wifiConfigurationList.isEmpty()) {
            for (WifiConfiguration wifiConfiguration : wifiConfigurationList) {
                if (wifiConfiguration.networkId == networkId) {
                    return wifiConfiguration;
                }
            }
        }
        return null;
    }

    public enum SECURITY {
        PSK, WEP, EAP, NONE
    }

    public static boolean isNetworkOpen(WifiConfiguration wifiConfiguration) {
        return !isNetworkSecured(wifiConfiguration);
    }

    /**
     * getSecurity never returns null, so the switch always reaches one of its four cases.
     */
    public static boolean isNetworkSecured(WifiConfiguration wifiConfiguration) {
        boolean result = false;
        SECURITY security = getSecurity(wifiConfiguration);
        switch (security) {
            case PSK:
                result = true;
                break;
            case WEP:
                result = true;
                break;
            case EAP:
                result = true;
                break;
            case NONE:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Only PSK and WEP give false; EAP and NONE both give true.
     */
    public static boolean isNetworkOpenOrEAP(WifiConfiguration wifiConfiguration) {
        boolean result = false;
        SECURITY security = getSecurity(wifiConfiguration);
        switch (security) {
            case PSK:
                result = false;
                break;
            case WEP:
                result = false;
                break;
            default:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Checks in a fixed order: the WPA_PSK bit first, then WPA_EAP or IEEE8021X, then a non-null
     * WEP key in slot 0, else NONE. A configuration with both the PSK and EAP bits set is
     * therefore reported as PSK, and a null configuration as NONE.
     */
    public static SECURITY getSecurity(WifiConfiguration wifiConfiguration) {
        SECURITY security = null;
        if (wifiConfiguration != null && wifiConfiguration.allowedKeyManagement != null) {
            if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                security = SECURITY.PSK;
            } else if (wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) || wifiConfiguration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
                security = SECURITY.EAP;
            } else {
                if (wifiConfiguration.wepKeys != null && wifiConfiguration.wepKeys.length > 0 && wifiConfiguration.wepKeys[0] != null) {
                    security = SECURITY.WEP;
                } else {
                    security = SECURITY.NONE;
                }
            }
        } else {
            security = SECURITY.NONE;
        }

        return security;
    }
}
