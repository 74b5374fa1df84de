/*
 * Posts the hotspot notifications in two fixed slots, so a new status or error replaces the one
 * already shown instead of stacking. Every notification is made by builder, which applies the
 * user's sound and vibration settings, and is posted by show, which does nothing while
 * notifications are switched off. Error notifications pass through showError first, so their text
 * is saved even when nothing is posted. All tap and dismiss actions wrap the same service intent,
 * differing in the action extra and in request codes 1 to 5.
 */
package com.torsarix.wifi.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.torsarix.wifi.R;
import com.torsarix.wifi.util.FONUtils;
import com.torsarix.wifi.util.IntentActionsFactory;
import com.torsarix.wifi.util.Utils;
import com.torsarix.wifi.util.WISPrConstants;

/**
 * The hotspot notifications. One slot shows the state (hotspot available, connected), another the
 * last error. Taps and dismissals go to NotificationHandlerService with its EXTRA_ACTION. Error
 * texts are also stored in the NOTIFICATION_ERROR preference for the map screen.
 */
public class FONNotificationManager {

    /**
     * Posting again under the same id replaces the notification there, so the connected status
     * takes the place of the available one.
     */
    public static final int NOTIFICATION_ID_STATUS = 1;
    public static final int NOTIFICATION_ID_ERROR = 2;

    /**
     * Preference key written on each error; nothing in this class removes it, so cancelling the
     * notifications leaves the last text stored.
     */
    private static final String NOTIFICATION_ERROR = "NOTIFICATION_ERROR";

    public static void clearNotifications(Context context) {
        manager(context).cancel(NOTIFICATION_ID_STATUS);
        manager(context).cancel(NOTIFICATION_ID_ERROR);
    }

    public static void cancelStatusNotification(Context context) {
        manager(context).cancel(NOTIFICATION_ID_STATUS);
    }

    /** No stored credentials: a tap opens the account screen. */
    public static void notifyFONInvalidCredentials(Context context) {
        String text = context.getString(R.string.notif_no_credentials_text);
        Notification.Builder builder = builder(context, com.obnonia.fon.R.drawable.notif_fon_error,
                context.getString(R.string.notif_no_credentials_title), text)
                .setContentIntent(handleError(context, WISPrConstants.CREDENTIALS_ERROR));
        showError(context, builder, text);
    }

    /** A tap connects to the hotspot in range; dismissing it pauses auto-connect. */
    public static void notifyFONAvailable(Context context) {
        Notification.Builder builder = builder(context, com.obnonia.fon.R.drawable.notif_fon_available,
                context.getString(R.string.notif_available_title), context.getString(R.string.notif_available_text))
                .setContentIntent(action(context, 1, NotificationHandlerService.ACTION_CONNECT_TO_FON_ROUTER))
                .setDeleteIntent(action(context, 2, NotificationHandlerService.ACTION_PAUSE_FON_SERVICE));
        show(context, NOTIFICATION_ID_STATUS, builder);
    }

    public static void notifyFONConnected(Context context, String ssid) {
        // The error slot is cleared first, so a failure from before the connection does not stay
        // next to the connected status.
        manager(context).cancel(NOTIFICATION_ID_ERROR);
        show(context, NOTIFICATION_ID_STATUS, builder(context, com.obnonia.fon.R.drawable.notif_fon_connected,
                context.getString(R.string.notif_connected_title),
                context.getString(R.string.notif_connected_text, ssidOrDefault(context, ssid))));
    }

    /**
     * A tap handles the error (account or map screen); for a portal without WISPr (255, 1024) it
     * opens the browser instead. Dismissing it blacklists the network for a while.
     */
    public static void notifyFONError(Context context, int error, String ssid, String bssid) {
        String text;
        PendingIntent tap;
        // These two codes get their own strings instead of FONUtils.getConnectionError, and their
        // tap uses request code 5, apart from the handle-error code 3.
        if (error == 255 || error == 1024) {
            text = context.getString(error == 255 ? R.string.notif_error_255 : R.string.notif_error_1024);
            tap = action(context, 5, NotificationHandlerService.ACTION_OPEN_BROWSER);
        } else {
            text = FONUtils.getConnectionError(context, error);
            tap = handleError(context, error);
        }
        Notification.Builder builder = builder(context, com.obnonia.fon.R.drawable.notif_fon_error,
                context.getString(R.string.notif_error_title, ssidOrDefault(context, ssid)), text)
                .setContentIntent(tap);
        // Without a BSSID no delete intent is set, and dismissing only removes the notification.
        // The SSID extra is passed as given, possibly null, while the title uses the default name.
        if (bssid != null) {
            Intent dismiss = intent(context, NotificationHandlerService.ACTION_DISMISS_ERROR);
            dismiss.putExtra(NotificationHandlerService.EXTRA_SSID, ssid);
            dismiss.putExtra(NotificationHandlerService.EXTRA_BSSID, bssid);
            // FLAG_UPDATE_CURRENT on code 4 replaces the SSID and BSSID extras of any earlier
            // dismiss intent with this network's.
            builder.setDeleteIntent(PendingIntent.getService(context, 4, dismiss, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        showError(context, builder, text);
    }

    public static void notifyFONNotEnoughCredit(Context context, String ssid) {
        String text = context.getString(R.string.notif_not_enough_credit_message);
        Notification.Builder builder = builder(context, com.obnonia.fon.R.drawable.notif_fon_error,
                context.getString(R.string.notif_not_enough_credit_title), text)
                .setContentIntent(handleError(context, WISPrConstants.NOT_ENOUGH_CREDIT));
        showError(context, builder, text);
    }

    private static String ssidOrDefault(Context context, String ssid) {
        return ssid != null ? ssid : context.getString(R.string.notif_default_ssid);
    }

    private static Intent intent(Context context, String action) {
        // PendingIntent matching ignores extras, so intents that differ only in EXTRA_ACTION need
        // distinct request codes to stay apart.
        Intent intent = IntentActionsFactory.getIntentNotificationHandlerServiceAction(context);
        intent.putExtra(NotificationHandlerService.EXTRA_ACTION, action);
        return intent;
    }

    private static PendingIntent action(Context context, int requestCode, String action) {
        return PendingIntent.getService(context, requestCode, intent(context, action),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent handleError(Context context, int error) {
        Intent intent = intent(context, NotificationHandlerService.ACTION_HANDLE_ERROR);
        intent.putExtra(NotificationHandlerService.EXTRA_ERROR, error);
        // Every error tap uses code 3 and posts in the error slot, so FLAG_UPDATE_CURRENT leaves
        // one PendingIntent carrying the latest code. For example, a credentials error followed by
        // a credit error carries NOT_ENOUGH_CREDIT.
        return PendingIntent.getService(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static Notification.Builder builder(Context context, int icon, String title, String text) {
        Notification.Builder builder = new Notification.Builder(context).setSmallIcon(icon)
                .setContentTitle(title).setContentText(text).setTicker(title).setAutoCancel(true);
        // Sound is on by default because mute defaults to false. Without a chosen ringtone the
        // system's default notification sound is used.
        if (!Utils.getBooleanPreference(context, context.getString(R.string.pref_notif_mute), false)) {
            String ringtone = Utils.getStringPreference(context, context.getString(R.string.pref_notif_ringtone),
                    Settings.System.DEFAULT_NOTIFICATION_URI.toString());
            builder.setSound(Uri.parse(ringtone));
        }
        // Vibration is off by default. When it is on, DEFAULT_VIBRATE replaces the defaults with
        // vibration only.
        if (Utils.getBooleanPreference(context, context.getString(R.string.pref_notif_vibrate), false)) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        return builder;
    }

    private static void showError(Context context, Notification.Builder builder, String text) {
        // commit writes synchronously, so the text is stored before posting and stays stored when
        // show posts nothing.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(NOTIFICATION_ERROR, text).commit();
        show(context, NOTIFICATION_ID_ERROR, builder);
    }

    private static void show(Context context, int id, Notification.Builder builder) {
        // Notifications are enabled by default. When they are disabled nothing is posted, but the
        // cancel calls elsewhere still run.
        if (Utils.getBooleanPreference(context, context.getString(R.string.pref_notif_enabled), true)) {
            manager(context).notify(id, builder.build());
        }
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
