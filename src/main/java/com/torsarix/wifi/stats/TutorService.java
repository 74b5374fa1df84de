/*
 * Each intent checks whether today is the configured reset day. If it is, the period's traffic is
 * first written to the monthly database and then new baselines are stored. saveMonthlyLog
 * subtracts the baseline written by restartCounters at the previous reset, so running
 * restartCounters first would overwrite that baseline and log almost nothing.
 */
package com.torsarix.wifi.stats;

import android.app.IntentService;
import android.content.Intent;
import android.net.TrafficStats;
import android.util.Log;

import com.torsarix.wifi.util.DataBase;
import com.torsarix.wifi.util.Utils;

import java.util.Calendar;
import java.util.Date;

public class TutorService extends IntentService {

	private static final String TAG = TutorService.class.getName();
	
	private static int REQUEST_CODE_TUTORSERVICE = 1000; 

	public TutorService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent in) {

		Log.d(TAG, "onHandleIntent");

		if (isMomentToRestartCounters()) {
			Log.d(TAG, "resetting...");
			saveMonthlyLog();
			restartCounters();
		}

	}

	/**
	 * Stores the current cumulative totals as baselines for the next period; Wi-Fi is derived as
	 * total minus mobile, and roamingTraffic is zeroed.
	 */
	public void restartCounters() {

		long totalTrafficBeforeRestart = TrafficStats.getTotalRxBytes()
				+ TrafficStats.getTotalTxBytes()
				+ Utils.getLongPreference(getApplicationContext(),
						"totalTraffic", 0);

		long mobileTrafficBeforeRestart = TrafficStats.getMobileRxBytes()
				+ TrafficStats.getMobileTxBytes()
				+ Utils.getLongPreference(getApplicationContext(),
						"mobileTraffic", 0);

		long wifiTrafficBeforeRestart = totalTrafficBeforeRestart
				- mobileTrafficBeforeRestart;

		Utils.setLongPreference(getApplicationContext(),
				"totalTrafficBeforeRestart", totalTrafficBeforeRestart);

		Utils.setLongPreference(getApplicationContext(),
				"mobileTrafficBeforeRestart", mobileTrafficBeforeRestart);

		Utils.setLongPreference(getApplicationContext(),
				"wifiTrafficBeforeRestart", wifiTrafficBeforeRestart);

		Utils.setLongPreference(getApplicationContext(), "roamingTraffic", 0);

	}

	private boolean isMomentToRestartCounters() {
		boolean isMoment = false;

		// The stored value is one less than the day of month: resetDayInt 14 resets on the 15th,
		// and the default 0 resets on the 1st.
		int restartDay = Utils.getIntPreference(getApplicationContext(),
				"resetDayInt", 0) + 1;

		boolean restartedToday = Utils.getBooleanPreference(
				getApplicationContext(), "countersResetToday", false);

		Calendar cal = Calendar.getInstance();

		// countersResetToday keeps repeated intents on the reset day from resetting twice; it is
		// cleared on any other day, so the next reset day fires again.
		if (cal.get(Calendar.DAY_OF_MONTH) == restartDay && !restartedToday) {
			isMoment = true;
			Utils.setBooleanPreference(getApplicationContext(),
					"countersResetToday", true);
		} else if (cal.get(Calendar.DAY_OF_MONTH) != restartDay)
			Utils.setBooleanPreference(getApplicationContext(),
					"countersResetToday", false);

		return isMoment;
	}

	private void saveMonthlyLog() {

		// Example: 500 live plus 1000 saved minus a 600 baseline gives 900 bytes for the period.
		long totalTraffic = TrafficStats.getTotalRxBytes()
				+ TrafficStats.getTotalTxBytes()
				+ Utils.getLongPreference(getApplicationContext(),
						"totalTraffic", 0)
				- Utils.getLongPreference(getApplicationContext(),
						"totalTrafficBeforeRestart", 0);


		long mobileTraffic = TrafficStats.getMobileRxBytes()
				+ TrafficStats.getMobileTxBytes()
				+ Utils.getLongPreference(getApplicationContext(),
						"mobileTraffic", 0)
				- Utils.getLongPreference(getApplicationContext(),
						"mobileTrafficBeforeRestart", 0);

		long wifiTraffic = totalTraffic - mobileTraffic;

		// If the database cannot be opened nothing is logged, but the counters are still reset
		// afterwards.
		if (DataBase.openDb(getFileStreamPath(DataBase.DATA_BASE_MONTHLY_TRAFFIC).getPath())) {
			Date d = new Date();

			MonthlyTraffic month = new MonthlyTraffic(null, d, mobileTraffic,
					wifiTraffic, 0);
			
			DataBase.updateLastMonthlyTraffic(month);

			month = new MonthlyTraffic(new Date(),null, 0, 0, 0);
			
			DataBase.storeMonthlyTraffic(month);
			
			DataBase.closeDb();
		}
	}
}
