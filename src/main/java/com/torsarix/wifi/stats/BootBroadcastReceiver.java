package com.torsarix.wifi.stats;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.SystemClock;

import com.torsarix.wifi.R;
import com.torsarix.wifi.util.IntentActionsFactory;

/**
 * On boot the alarms are set again (the system drops them on shutdown): the daily TutorService
 * run that rolls the monthly traffic counters, and, unless the theme disables it, the internet check
 * every check_fon_connection_minutes_interval minutes.
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

    private static final int REQUEST_CODE_TUTORSERVICE = 1000;
    private static final int REQUEST_CODE_INTERNET_CHECK = 1001;

    @Override
    public void onReceive(Context context, Intent intent) {
        setAlarm(context);
    }

    public static void setAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent tutor = PendingIntent.getService(context, REQUEST_CODE_TUTORSERVICE,
                IntentActionsFactory.getIntentTutorServiceAction(context), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), AlarmManager.INTERVAL_DAY,
                tutor);

        // The theme may switch the check off or change its interval; without a value it runs every 15 minutes.
        TypedArray theme = context.getTheme().obtainStyledAttributes(R.styleable.FONTheme);
        boolean inBackground = theme.getBoolean(R.styleable.FONTheme_check_fon_connection_in_background, true);
        int minutes = theme.getInt(R.styleable.FONTheme_check_fon_connection_minutes_interval, 15);
        theme.recycle();
        if (inBackground && minutes > 0) {
            Intent check = new Intent(IntentActionsFactory.getInternetCheckAlarmAction());
            check.setPackage(context.getPackageName());
            PendingIntent checkIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_INTERNET_CHECK, check,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            long interval = minutes * 60 * 1000L;
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval,
                    interval, checkIntent);
        }
    }
}
