package com.torsarix.wifi.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.torsarix.util.DeviceUtils;

import java.util.List;

/**
 * Class creating Intents for service invocation
 */
public class IntentActionsFactory {

    /**
     * Set by init(). Until then every action built below begins with "null", because string
     * concatenation renders a null reference that way.
     */
    private static String sPackageName;

    /**
     * Initializes the factory with its package name
     */
    public static void init(String packageName) {
        // Must run before any getter or intent builder here, so that every action is namespaced by
        // this package name.
        sPackageName = packageName;
    }

    /**
     * GetFonMapActivity intent action
     *
     * @return FonMapActivity intent action
     */
    public static String getFonMapActivityAction() {
        // Each action is the package name plus a fixed suffix; "com.example" gives
        // "com.example.MAP_ACTION".
        return sPackageName + ".MAP_ACTION";
    }

    /**
     * AccountActivity intent action
     *
     * @return AccountActivity intent action
     */
    public static String getAccountActivityAction() {
        return sPackageName + ".ACCOUNT_ACTION";
    }

    /**
     * HelpListActivity intent action
     *
     * @return HelpListActivity intent action
     */
    public static String getHelpListActivityAction() {
        return sPackageName + ".HELP_ACTION";
    }

    /**
     * TutorialActivity intent action
     *
     * @return TutorialActivity intent action
     */
    public static String getTutorialActivityAction() {
        return sPackageName + ".TUTORIAL_ACTION";
    }

    /**
     * WebActivity intent action
     *
     * @return WebActivity intent action
     */
    public static String getWebActivityAction() {
        return sPackageName + ".WEB_ACTION";
    }

    /**
     * PreferencesActivity intent action
     *
     * @return PreferencesActivity intent action
     */
    public static String getPreferencesActivityAction() {
        return sPackageName + ".PREFERENCES_ACTION";
    }

    /**
     * Stats intent action
     *
     * @return Stats intent action
     */
    public static String getStatsActivityAction() {
        return sPackageName + ".STATS_ACTION";
    }

    /**
     * FonCreditActivity intent action
     */
    public static String getFonCreditActivityAction() {
        return sPackageName + ".FONCREDIT_ACTION";
    }

    /**
     * BurnCreditActivity intent action
     */
    public static String getBurnCreditActivityAction() {
        return sPackageName + ".FONBURN_CREDIT_ACTION";
    }

    /**
     * FonListCreditActivity intent action
     */
    public static String getFonListCreditActivity() {
        return sPackageName + ".FONLISTCREDIT_ACTION";
    }

    public static String getOfflineMapsActivityAction() {
        return sPackageName + ".OFFLINEMAPS_ACTION";
    }

    public static String getCompassActivityAction() {
        return sPackageName + ".COMPASS_ACTION";
    }

    /**
     * Not Enough Credit intent action
     */
    public static String getNotEnoughCreditAction() {
        return sPackageName + ".NOT_ENOUGH_CREDIT_MESSAGE";
    }

    /**
     * InternetCheckAlarmReceiver intent action
     *
     * @return InternetCheckAlarmReceiver intent action
     */
    public static String getInternetCheckAlarmAction() {
        return sPackageName + ".INTERNET_CHECK_ALARM_ACTION";
    }

    /**
     * FonInternetCheckService intent action
     *
     * @return FonInternetCheckService intent action
     */
    public static Intent getIntentInternetCheckAction(final Context context) {
        // Service intents pass through createExplicitFromImplicitIntent, so on Lollipop and later
        // these builders may return null.
        String action = sPackageName + ".INTERNET_CHECK_ACTION";
        Intent implicitIntent = new Intent(action);
        return createExplicitFromImplicitIntent(context, implicitIntent);
    }

    /**
     * FonResetStatusService intent action
     *
     * @return FonResetStatusService intent action
     */
    public static Intent getIntentResetStatusServiceAction(final Context context) {
        String action = sPackageName + ".RESET_STATUS_ACTION";
        Intent implicitIntent = new Intent(action);
        return createExplicitFromImplicitIntent(context, implicitIntent);
    }

    /**
     * MyRoutersConnectService intent action
     *
     * @return MyRoutersConnectService intent action
     */
    public static Intent getIntentRouterConnectServiceAction(final Context context) {
        String action = sPackageName + ".ROUTER_CONNECT_ACTION";
        Intent implicitIntent = new Intent(action);
        return createExplicitFromImplicitIntent(context, implicitIntent);
    }

    /**
     * NotificationsHandlerService intent action
     *
     * @return NotificationsHandlerService intent action
     */
    public static Intent getIntentNotificationHandlerServiceAction(final Context context) {
        String action = sPackageName + ".NOTIFICATION_ACTION";
        Intent implicitIntent = new Intent(action);
        return createExplicitFromImplicitIntent(context, implicitIntent);
    }

    /**
     * FonConnectService intent action
     *
     * @return FonConnectService intent action
     */
    public static Intent getIntentFonConnectServiceAction(final Context context) {
        String action = sPackageName + ".FON_CONNECT_ACTION";
        Intent implicitIntent = new Intent(action);
        return createExplicitFromImplicitIntent(context, implicitIntent);
    }

    /**
     * TutorService intent action
     *
     * @return TutorService intent action
     */
    public static Intent getIntentTutorServiceAction(final Context context) {
        String action = sPackageName + ".TUTOR_ACTION";
        Intent implicitIntent = new Intent(action);
        return createExplicitFromImplicitIntent(context, implicitIntent);
    }

    /**
     * Utility method to create an explicit intent from an implicit intent on Android 5.0+
     *
     * @param context Context
     * @param implicitIntent Implicit intent
     * @return Related explicit intent, or null if no single matching service is found
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        // From Android 5.0, starting or binding a service with an implicit intent throws, so the
        // intent is pinned to one concrete component.
        if (DeviceUtils.isPostLollipop()) {
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
            // No match or more than one match gives null rather than a guess. Callers must check
            // for null before starting the service.
            if (resolveInfo == null || resolveInfo.size() != 1) {
                return null;
            }
            ResolveInfo serviceInfo = resolveInfo.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);

            // The copy keeps the action and extras of the implicit intent; only the component is
            // added.
            Intent explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);

            return explicitIntent;
        }
        // Before Lollipop the same implicit intent object is returned unchanged.
        return implicitIntent;
    }
}
