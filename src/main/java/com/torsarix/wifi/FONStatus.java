package com.torsarix.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torsarix.wifi.notification.FONNotificationManager;
import com.torsarix.wifi.util.WISPrConstants;

/**
 * The hotspot connection state, kept in the default SharedPreferences so that every component and
 * process reads the same values. Changes that the user should see go out through
 * FONNotificationManager.
 */
public class FONStatus {

    public static final int DISCONNECTED = 0;
    public static final int WIFI_CONNECTED = 1;
    public static final int FON_ERROR = 2;
    public static final int FON_CONNECTING = 3;
    public static final int FON_LOGGED_IN = 4;

    private static final String KEY_STATUS = "FON_STATUS";
    private static final String KEY_ERROR = "FON_STATUS_ERROR";
    private static final String KEY_FAILED_SSID = "FON_STATUS_FAILED_SSID";
    private static final String KEY_FAILED_BSSID = "FON_STATUS_FAILED_BSSID";
    private static final String KEY_PAUSED = "FON_STATUS_PAUSED";
    private static final String KEY_AVAILABLE = "FON_STATUS_AVAILABLE";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getStatus(Context context) {
        return prefs(context).getInt(KEY_STATUS, DISCONNECTED);
    }

    private static void setStatus(Context context, int status) {
        prefs(context).edit().putInt(KEY_STATUS, status).commit();
    }

    /** Associated with a hotspot network; the login has not finished yet. */
    public static void connectToFon(Context context, String ssid, String bssid) {
        setStatus(context, FON_CONNECTING);
    }

    /** Connected to a network that is not a hotspot: no hotspot notification applies. */
    public static void connectToWifi(Context context, String ssid, String bssid) {
        setStatus(context, WIFI_CONNECTED);
        FONNotificationManager.cancelStatusNotification(context);
    }

    public static void logIn(Context context, String ssid) {
        setStatus(context, FON_LOGGED_IN);
        removeError(context);
        FONNotificationManager.notifyFONConnected(context, ssid);
    }

    /** The error notification stays: the error is kept until removeError or a status reset. */
    public static void disconnected(Context context) {
        setStatus(context, DISCONNECTED);
        FONNotificationManager.cancelStatusNotification(context);
    }

    public static void error(Context context, int error, String ssid, String bssid) {
        setError(context, error, ssid, bssid);
        FONNotificationManager.notifyFONError(context, error, ssid, bssid);
    }

    public static void errorFONNotEnoughCredit(Context context, String ssid) {
        setError(context, WISPrConstants.NOT_ENOUGH_CREDIT, ssid, null);
        FONNotificationManager.notifyFONNotEnoughCredit(context, ssid);
    }

    public static void errorFONInvalidUserOrPassword(Context context, String ssid) {
        error(context, WISPrConstants.INVALID_CREDENTIALS, ssid, null);
    }

    public static void errorFONMissingCredentials(Context context, String ssid) {
        setError(context, WISPrConstants.CREDENTIALS_ERROR, ssid, null);
        FONNotificationManager.notifyFONInvalidCredentials(context);
    }

    private static void setError(Context context, int error, String ssid, String bssid) {
        prefs(context).edit().putInt(KEY_STATUS, FON_ERROR).putInt(KEY_ERROR, error)
                .putString(KEY_FAILED_SSID, ssid).putString(KEY_FAILED_BSSID, bssid).commit();
    }

    /** 0 when there is no error. */
    public static int getError(Context context) {
        return prefs(context).getInt(KEY_ERROR, 0);
    }

    public static void removeError(Context context) {
        prefs(context).edit().remove(KEY_ERROR).remove(KEY_FAILED_SSID).remove(KEY_FAILED_BSSID).commit();
    }

    public static String getFailedSSI(Context context) {
        return prefs(context).getString(KEY_FAILED_SSID, null);
    }

    public static String getFailedBSSI(Context context) {
        return prefs(context).getString(KEY_FAILED_BSSID, null);
    }

    /** Auto-connect stays off until reset (ResetStatusService). */
    public static void pause(Context context) {
        prefs(context).edit().putBoolean(KEY_PAUSED, true).commit();
    }

    public static boolean isPaused(Context context) {
        return prefs(context).getBoolean(KEY_PAUSED, false);
    }

    public static void setFONAvailable(Context context, boolean available) {
        prefs(context).edit().putBoolean(KEY_AVAILABLE, available).commit();
    }

    public static boolean isFonAvailable(Context context) {
        return prefs(context).getBoolean(KEY_AVAILABLE, false);
    }

    /** Tells the user that a hotspot is in range. */
    public static void fonAvailable(Context context) {
        FONNotificationManager.notifyFONAvailable(context);
    }

    /** Clears the pause and the error state: back to disconnected, no notifications. */
    public static void reset(Context context) {
        prefs(context).edit().remove(KEY_PAUSED).commit();
        removeError(context);
        setStatus(context, DISCONNECTED);
        FONNotificationManager.clearNotifications(context);
    }
}
