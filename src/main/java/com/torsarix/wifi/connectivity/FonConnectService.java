/*
 * Handles connect and disconnect requests, chosen by the ACTION_EXTRA string, for the Wi-Fi
 * network the device is currently on. A connect request checks four things in turn: whether the
 * network is managed, whether credentials are set, whether the device already counts as connected,
 * and whether the network is open. If all allow it, the service runs a WISPr login through
 * ConnectionManager, and its callback updates FONStatus, marks failing BSSIDs and may reconnect
 * once. connectionManager is created in onHandleIntent before tryToLogin reads it. connectionRetry
 * and lastSsid/lastBssid persist on the instance between intents. Unless it returns early, each
 * request ends with a broadcast that echoes its action.
 */
package com.torsarix.wifi.connectivity;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.exceptions.ManagedNetworkException;
import com.torsarix.cm.lib.core.exceptions.WisprCredentialsNotAvailableException;
import com.torsarix.cm.lib.core.exceptions.WisprException;
import com.torsarix.cm.lib.core.managers.AvailableNetwork;
import com.torsarix.cm.lib.core.managers.ConnectionManager;
import com.torsarix.cm.lib.core.utils.CMConfiguration;
import com.torsarix.util.DeviceUtils;
import com.torsarix.wifi.AppSingleton;
import com.torsarix.wifi.FONStatus;
import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.notification.FONNotificationManager;
import com.torsarix.wifi.util.DLog;
import com.torsarix.wifi.util.FONPreferences;
import com.torsarix.wifi.util.FONUtils;
import com.torsarix.wifi.util.IntentActionsFactory;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FonConnectService extends IntentService {

  /**
   * Key of the string extra that selects the action; its value is copied unchanged into the
   * closing broadcast.
   */
  public static final String ACTION_EXTRA = "ACTION_EXTRA";
  public static final String ACTION_CONNECT_TO_ROUTER = "com.wifi.fon.ACTION_CONNECT_TO_ROUTER";
  public static final String ACTION_DISCONNECT_FROM_ROUTER =
      "com.wifi.fon.ACTION_DISCONNECT_FROM_ROUTER";
  public static final String ACTION_FON_CONNECT_SERVICE_BROADCAST =
      "com.wifi.fon.ACTION_FON_CONNECT_SERVICE_BROADCAST";
  public static final String SEND_BROADCAST = "SEND_BROADCAST";
  public static final String FORCE_DISCONNECT = "FORCE_DISCONNECT";
  /**
   * Preference key that RouterConnectService reads to force a connection and resets to false
   * before connecting.
   */
  public static final String FORCE_OVER_PREFERRED_NETWORK = "FORCE_OVER_PREFERRED_NETWORK";

  private static final String TAG = FonConnectService.class.getCanonicalName();
  private static final CharSequence PURCHASE_MARKER_URL = "purchase";
  private static final CharSequence PURCHASE_MARKER_URL2 = "getaccess";
  /**
   * Compared with connectionRetry < maxConnectionRetries, so a value of 1 allows exactly one
   * reconnect after an internal login error.
   */
  protected static final int maxConnectionRetries = 1;

  /**
   * Replaced on every connect request that has Wi-Fi info; tryToLogin and its callback use it, so
   * login must only start after that assignment.
   */
  protected ConnectionManager connectionManager;
  /**
   * Counts reconnects made after an internal login error. While it is above 0, disconnect requests
   * are ignored. It drops back to 0 on success, on non-credential errors and when the device is
   * already connected.
   */
  protected int connectionRetry = 0;

  /**
   * Set only just before tryToLogin and read only by trackStatusChanged, so analytics report the
   * network of the last login attempt.
   */
  private String lastSsid;
  private String lastBssid;

  public FonConnectService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    DLog.d(TAG, "Fon connect service: " + intent.getStringExtra(ACTION_EXTRA));
    DLog.d(TAG, "connectionRetry : " + connectionRetry);
    DLog.d(TAG, "status  : " + FONStatus.getStatus(this));
    String action_extra;
    WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    WifiInfo wi;
    action_extra = intent.getStringExtra(ACTION_EXTRA);
    boolean isManaged;
    if (ACTION_CONNECT_TO_ROUTER.equals(action_extra)) {

      // This return also skips the closing broadcast, so listeners hear nothing for this request.
      if (DeviceUtils.isPostMarshmallow() && !FONPreferences.isAutoConnectEnabled(this)) {
        DLog.d(TAG, "Is Post Android M and Auto Connect is disabled, do nothing");
        return;
      }

      wi = wm.getConnectionInfo();
      if (wi != null && wi.getSSID() != null) {
        // getSSID reports the name in quotes, e.g. "\"HomeNet\"" becomes HomeNet; every quote
        // character is stripped, not only the outer pair.
        String ssid = wi.getSSID().replace("\"","");
        String bssid = wi.getBSSID();
        connectionManager = new ConnectionManager();

        AvailableNetwork availableNetwork = new AvailableNetwork(ssid, bssid);
        // Managed networks take the login path; any other network is just recorded as a plain
        // Wi-Fi connection.
        isManaged = connectionManager.isManagedNetwork(availableNetwork);

        DLog.d(TAG, "isManaged: " + isManaged + " (SSID: " + ssid + ", BSSID: " + bssid + ")");

        if (isManaged) {
          boolean credentialsConfigured = FONPreferences.areCredentialsConfigured(this);
          DLog.d(TAG, "Credentials configured: " + credentialsConfigured);
          if (credentialsConfigured) {
            // Login is attempted only when FONUtils does not yet report a Wi-Fi connection;
            // otherwise the branch below only brings the status up to date.
            boolean isConnectedWifi = FONUtils.isConnectedWifi(this);
            DLog.d(TAG, "isConnectedWifi: " + isConnectedWifi);
            if (!isConnectedWifi) {
              boolean isOpenNetwork;
              WifiConfiguration wifiConfiguration =
                  ConnectivityUtis.getWifiConfiguration(this, wi.getNetworkId());
              // A secured network skips the login and changes no status; the request only reaches
              // the closing broadcast.
              if (!ConnectivityUtis.isNetworkSecured(wifiConfiguration)) {
                isOpenNetwork = true;
              } else {
                isOpenNetwork = false;
              }
              DLog.d(TAG, "isOpenNetwork: " + isOpenNetwork);
              if (isOpenNetwork) {
                // Status is moved to the connect step before the login, so the callback's logIn or
                // error call follows it.
                FONStatus.connectToFon(this, ssid, bssid);
                try {
                  Thread.sleep(100);
                } catch (InterruptedException e) {
                  DLog.e(TAG, "Thread.sleep(100) in perform wispr login", e);
                }

                DLog.d(TAG, "FON WIFI - TRY TO LOGIN");
                lastSsid = ssid;
                lastBssid = bssid;
                tryToLogin(wm);
              }
            } else { // Connected and logged in
              // Already connected, so any pending reconnect attempt is finished.
              connectionRetry = 0;
              if (FONStatus.getStatus(this) != FONStatus.FON_LOGGED_IN
                  && ConnectivityUtis.isNetworkOpenOrEAP(
                  ConnectivityUtis.getWifiConfiguration(this, wi.getNetworkId()))) {
                DLog.d(TAG, "FON WIFI ROUTER ALREADY CONNECTED");
                // The status is brought to logged-in by replaying the connect step and then the
                // login step. This only happens when it is not already FON_LOGGED_IN and the
                // network is open or EAP.
                FONStatus.connectToFon(this, ssid, bssid);
                FONStatus.logIn(this, ssid);
              } else { // Already logged in
                DLog.d(TAG, "FON Status: FON_LOGGED_IN");
              }
            }
          } else {
            // Clearing first leaves the invalid-credentials notice as the only one shown.
            FONNotificationManager.clearNotifications(this);
            FONNotificationManager.notifyFONInvalidCredentials(this);
          }
        } else {
          DLog.d(TAG, "NON FON WIFI ROUTER ALREADY CONNECTED");
          FONStatus.connectToWifi(this, ssid, bssid);
        }
      } else {
        DLog.d(TAG, "Wifi info equals to null");
      }
    } else if (ACTION_DISCONNECT_FROM_ROUTER.equals(action_extra)) {
      // NOT CONNECTED TO FON NETWORK
      if (connectionRetry == 0) {
        DLog.d(TAG, "ROUTER DISCONNECTED");
        ConnectivityUtis.enableDisabledNetworks(this);
        FONStatus.disconnected(this);
      }
    }
    // Reached by every request that did not return early, including unknown actions and ignored
    // disconnects.
    Intent broadcastIntent = new Intent(ACTION_FON_CONNECT_SERVICE_BROADCAST);
    broadcastIntent.putExtra(ACTION_EXTRA, intent.getStringExtra(ACTION_EXTRA));
    sendBroadcast(broadcastIntent);
  }

  /**
   * Starts a WISPr login on connectionManager, which must already be set. The outcome arrives
   * either in the callback or as one of the three caught exceptions. Each path ends in
   * trackStatusChanged.
   */
  protected void tryToLogin(final WifiManager wm) {
    DLog.d(TAG, "FON LOGIN");
    try {

      connectionManager.wisprLogin(this, new ConnectionManager.WISPrLoginCallback() {

        @Override
        public void onWISPrLogin(final int loginResult, final int errorResult) {

          // Network details come from connectionManager's current network, not from
          // lastSsid/lastBssid.
          final String ssid = connectionManager.getAvailableNetwork(getApplicationContext())
              .getSSID();
          final String bssid = connectionManager.getAvailableNetwork(getApplicationContext())
              .getBSSID();
          final int rssi = connectionManager.getAvailableNetwork(getApplicationContext())
              .getStrength();

          if (loginResult == ConnectionManager.WISPR_LOGIN_SUCCESS) {

            DLog.d(TAG, "WISPR_LOGIN_SUCCESS");
            // Success clears this BSSID from the failed list, moves status to logged in and ends
            // any retry.
            AppSingleton.getInstance((FonApp) getApplication()).removeFailedBSSIS(bssid);
            FONStatus.logIn(FonConnectService.this, ssid);
            connectionRetry = 0;
          } else if (resultIsNotEnoughCredit(errorResult)) {
            DLog.d(TAG, "Not enough credit received as WISPr response");
            FONStatus.errorFONNotEnoughCredit(getApplicationContext(), ssid);
            Intent necIntent = new Intent(IntentActionsFactory.getNotEnoughCreditAction());
            necIntent.putExtra("SSID", ssid);
            sendOrderedBroadcast(necIntent, null);
          } else {
            if (errorResult == ConnectionManager.WISPR_BAD_CREDENTIALS
                || errorResult == ConnectionManager.WISPR_INTERNAL_ERROR) {
              DLog.d(TAG, "WISPR_BAD_CREDENTIALS || WISPR_INTERNAL_ERROR");
              // Bad credentials mark the BSSID as failed and erase the stored password from the
              // saved configuration before disconnecting.
              if (errorResult == ConnectionManager.WISPR_BAD_CREDENTIALS) {
                DLog.d(TAG, "Bad credentials, clear stored password and show notification");
                AppSingleton.getInstance((FonApp) getApplication()).setFailedBSSID(bssid);
                FONStatus.errorFONInvalidUserOrPassword(FonConnectService.this, ssid);
                try {
                  CMConfiguration cmConfiguration =
                      CoreLibrary.sharedInstance().loadConfiguration(FonConnectService.this);
                  cmConfiguration.setPassword(null);
                  CoreLibrary.sharedInstance().saveConfiguration(FonConnectService.this,
                      cmConfiguration);
                } catch (IOException e) {
                  e.printStackTrace();
                }
                wm.disconnect();
              }
              // The retry test reads loginResult, while the branch above was chosen by
              // errorResult. With connectionRetry 0, a first internal error raises it to 1, scans,
              // disconnects and reconnects. A second one fails 1 < 1 and only disconnects.
              if (loginResult == ConnectionManager.WISPR_LOGIN_INTERNAL_ERROR
                  && connectionRetry < maxConnectionRetries) {
                DLog.d(TAG, "WISPR_RESPONSE_CODE_INTERNAL_ERROR, reconnect to router again");
                // Raised before the disconnect, so the disconnect request this produces is ignored
                // by onHandleIntent.
                connectionRetry++;

                DLog.d(TAG, "START SCAN");
                wm.startScan();

                wm.disconnect();
                // Reconnects by SSID only; the log expects the next login to follow from the
                // reconnection, not from this method.
                ConnectivityUtis.connectToRouter(getApplicationContext(), ssid);
                DLog.d(TAG, "Reconnected to router, login should be triggered automatically");

              } else {
                wm.disconnect();
              }
            } else {
              connectionRetry = 0;
              // errorResult is reported unless it is -1, in which case loginResult is used; e.g.
              // loginResult 5 with errorResult -1 reports error 5.
              int error = errorResult;
              if (error == -1) {
                error = loginResult;
              }
              AppSingleton.getInstance((FonApp) getApplication()).setFailedBSSID(bssid);
              FONStatus.error(getApplicationContext(), error, ssid, bssid);

              wm.disconnect();
              DLog.d(TAG, "DISCONNECTED FROM NETWORK, SSID:" + ssid + " BSSID:" + bssid + " rssi:"
                  + rssi + " ERROR CODE:" + error);
            }

          }

          // Raw codes from the callback are tracked with no exception.
          trackStatusChanged(loginResult, errorResult, null);
        }

        @Override
        public void onAlreadyConnected() {

          DLog.d(TAG, "Already connected");

          // Codes -1/-1 mark a tracked event that is not a login result; the exception carries the
          // reason.
          trackStatusChanged(-1, -1, new Exception("Already connected"));
        }
      });
    } catch (WisprException e) {
      // A WISPr failure before any callback only disconnects; status is left unchanged.
      DLog.d(TAG, e.getMessage());
      wm.disconnect();

      trackStatusChanged(-1, -1, e);
    } catch (WisprCredentialsNotAvailableException e) {
      DLog.d(TAG, e.getMessage());
      // Missing credentials set their own status error before disconnecting.
      FONStatus.errorFONMissingCredentials(getApplicationContext(),
          connectionManager.getAvailableNetwork(getApplicationContext()).getSSID());
      wm.disconnect();

      trackStatusChanged(-1, -1, e);
    } catch (ManagedNetworkException e) {
      DLog.d(TAG, "ManagedNetworkException", e);
      // Only the NO_SECURE type marks the BSSID failed and disconnects; every other type is only
      // logged and tracked.
      switch (e.getType()) {
        case NO_SECURE:
          AppSingleton.getInstance((FonApp) getApplication()).setFailedBSSID(e.getBssid());
          wm.disconnect();
          break;
        default:
          break;
      }

      trackStatusChanged(-1, -1, e);
    }
  }

  /**
   * Six WISPr codes count as a credit or pass-purchase condition; any one of them sends the
   * callback to the not-enough-credit branch.
   */
  protected boolean resultIsNotEnoughCredit(int result) {
    return result == ConnectionManager.WISPR_NOT_ENOUGH_CREDIT
        || result == ConnectionManager.WISPR_USER_HAS_PASSES
        || result == ConnectionManager.WISPR_INSERT_PROMO_CODE
        || result == ConnectionManager.WISPR_VIEW_PROMO_CODE
        || result == ConnectionManager.WISPR_NOT_PASS_PURCHASE_AVAILABLE
        || result == ConnectionManager.WISPR_NOT_ENOUGH_CREDIT_2;
  }

  /**
   * Sends a "Status Changed" analytics event with the last attempted SSID/BSSID, both codes, the
   * exception message (empty when null) and the package name. A JSONException still sends whatever
   * properties were added, and any other failure is dropped so tracking cannot interrupt login
   * handling.
   */
  protected void trackStatusChanged(int loginResult, int errorResult, Exception exception) {
    try {
      JSONObject props = new JSONObject();
      try {
        props.put("ssid", lastSsid);
        props.put("bssid", lastBssid);
        props.put("status", loginResult);
        props.put("status_error", errorResult);
        props.put("exception", exception != null ? exception.getMessage() : "");
        props.put("app_partner", getPackageName());
      } catch (JSONException e) {
        e.printStackTrace();
      }
      FonApp.getFonAnalytics().track("Status Changed", props);
    } catch (Exception e) {
    }
  }
}
