/*
 * Acts on notification taps delivered as intents, dispatching on the EXTRA_ACTION string extra
 * rather than on the intent's own action. IntentService runs onHandleIntent on one worker thread,
 * one intent at a time. Each branch starts an activity or service, or updates connection status.
 * Every branch except opening the browser then clears this app's notifications. The class is
 * abstract, so only a concrete subclass can be the registered service.
 */
package com.torsarix.wifi.notification;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.torsarix.wifi.FONStatus;
import com.torsarix.wifi.blacklist.FonBlackListManager;
import com.torsarix.wifi.util.IntentActionsFactory;
import com.torsarix.wifi.util.WISPrConstants;

import java.util.List;

public abstract class NotificationHandlerService extends IntentService {

    private static final String TAG = NotificationHandlerService.class.getCanonicalName();

    /**
     * Holds one of the ACTION_ constants below; a missing or unrecognised value makes
     * onHandleIntent do nothing.
     */
    public static final String EXTRA_ACTION = "EXTRA_ACTION";
    public static final String EXTRA_ERROR = "EXTRA_ERROR";
    public static final String EXTRA_SSID = "SSID";
    public static final String EXTRA_BSSID = "BSSID";


    public static final String ACTION_DISMISS_ERROR = "com.torsarix.wifi.notification.ACTION_DISMISS_ERROR";
    public static final String ACTION_PAUSE_FON_SERVICE = "com.torsarix.wifi.notification.ACTION_PAUSE_FON_SERVICE";
    public static final String ACTION_HANDLE_ERROR = "com.torsarix.wifi.notification.ACTION_HANDLE_ERROR";
    public static final String ACTION_OPEN_BROWSER = "com.torsarix.wifi.notification.ACTION_OPEN_BROWSER";
    public static final String ACTION_CONNECT_TO_FON_ROUTER = "com.torsarix.wifi.notification.ACTION_CONNECT_TO_FON_ROUTER";

    public NotificationHandlerService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final String action = intent.getStringExtra(EXTRA_ACTION);
        if (ACTION_DISMISS_ERROR.equals(action)) {
            // getStringExtra returns null for either value if the sending notification did not set
            // it.
            final String ssid = intent.getStringExtra(EXTRA_SSID);
            final String bssid = intent.getStringExtra(EXTRA_BSSID);
            dismissError(ssid, bssid);
        } else if (ACTION_PAUSE_FON_SERVICE.equals(action)) {
            pause();
        } else if (ACTION_HANDLE_ERROR.equals(action)) {
            // A missing error extra falls back to WISPrConstants.UNKNOWN_ERROR, which then goes
            // through the same switch as any other code.
            final int error = intent.getIntExtra(EXTRA_ERROR, WISPrConstants.UNKNOWN_ERROR);
            handleError(error);
        } else if (ACTION_OPEN_BROWSER.equals(action)) {
            connectToBrowser();
        } else if (ACTION_CONNECT_TO_FON_ROUTER.equals(action)) {
            connectToFonRouter();
        }
    }

    private void connectToFonRouter() {
        Intent connectServiceIntent = IntentActionsFactory.getIntentRouterConnectServiceAction(this);
        connectServiceIntent.putExtra("EXTRA_AUTOCONNECT", true);
        startService(connectServiceIntent);
        FONNotificationManager.clearNotifications(this);
    }

    private void connectToBrowser() {

        String packageName = "com.android.browser";
        String className = "com.android.browser.BrowserActivity";

        Intent internetIntent = new Intent(Intent.ACTION_VIEW);
        internetIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        internetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        internetIntent.setClassName(packageName, className);

        // Checks whether the stock browser activity resolves on this device. If it does not, the
        // explicit component is replaced by a plain view intent for a URL, letting the system pick
        // a browser. FLAG_ACTIVITY_NEW_TASK is set on both because activities started from a
        // service context require it.
        final List<ResolveInfo> list = getPackageManager().queryIntentActivities(internetIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.isEmpty()) {
            // Stock browser not available: fall back to a generic view intent.
            internetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
            internetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(internetIntent);
    }

    private void handleError(int error) {
        Intent appIntent;
        boolean isNECError = false;

        // There are three outcomes. The not-enough-credit codes open the map activity with a flag
        // and leave connection status alone. The listed login and authorization codes open the
        // account activity with the error and a show-error flag. Any other code opens the account
        // activity with no extras. Every path except the credit one then marks the status
        // disconnected.
        switch (error) {
            case WISPrConstants.NOT_ENOUGH_CREDIT:
            case WISPrConstants.NOT_ENOUGH_CREDIT_2:
            case WISPrConstants.NOT_ENOUGH_CREDIT_3:
                appIntent = new Intent(IntentActionsFactory.getFonMapActivityAction());
                isNECError = true;
                appIntent.putExtra("NOT_ENOUGH_CREDIT_EXTRA", true);
                break;
            case WISPrConstants.WISPR_RESPONSE_CODE_LOGIN_FAILED:
            case WISPrConstants.INVALID_CREDENTIALS:
            case WISPrConstants.USER_IN_BLACK_LIST:
            case WISPrConstants.USER_LIMIT_EXCEEDED:
            case WISPrConstants.SPOT_LIMIT_EXCEEDED:
            case WISPrConstants.NOT_AUTHORIZED:
            case WISPrConstants.CUSTOMIZED_ERROR:
            case WISPrConstants.INTERNAL_ERROR:
            case WISPrConstants.INVALID_TEMPORARY_CREDENCIAL:
            case WISPrConstants.AUTHORIZATION_CONNECTION_ERROR:
            case WISPrConstants.CREDENTIALS_ERROR:
                appIntent = new Intent(IntentActionsFactory.getAccountActivityAction());
                appIntent.putExtra("EXTRA_ERROR", error);
                appIntent.putExtra("EXTRA_SHOW_ERROR", true);
                break;
            default:
                appIntent = new Intent(IntentActionsFactory.getAccountActivityAction());
                break;
        }
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(appIntent);
        if (!isNECError) {
            FONStatus.disconnected(this);
        }
        FONNotificationManager.clearNotifications(this);
    }

    private void dismissError(String ssid, String bssid) {

        FonBlackListManager.addToBlackList(this, ssid, bssid);
        FONStatus.disconnected(this);
        FONNotificationManager.clearNotifications(this);
    }

    private void pause() {
        FONStatus.pause(this);
        FONNotificationManager.clearNotifications(this);
    }
}
