/*
 * Shows how much data the device has moved over Wi-Fi versus mobile as two weighted bars, with an
 * all-time tab and a monthly tab. Each resume reads the platform's TrafficStats byte counters and
 * adds offsets kept in long preferences. It then subtracts stored baselines to get the monthly
 * figures, and Wi-Fi is always total minus mobile. The month view is drawn first, then any
 * negative all-time figure resets the preferences and shows an error dialog. doAll and doMonth
 * take a View, so they serve as click handlers that switch the highlighted tab and redraw the bars
 * from the fields.
 */
package com.torsarix.wifi.activity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.TrafficStats;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.R;
import com.torsarix.wifi.util.DLog;
import com.torsarix.wifi.util.IntentActionsFactory;
import com.torsarix.wifi.util.Utils;

public class StatsActivity extends FonActivity {

	private static final String	TAG				= StatsActivity.class.getName();

	/**
	 * All-time byte counts set in onResume as live counters plus stored offsets; doAll draws them.
	 */
	private long				wifiTraffic;
	private long				mobileTraffic;
	private long				totalTraffic;

	/**
	 * Monthly byte counts: the all-time figures minus the stored BeforeRestart baselines.
	 */
	private long				wifiMonthlyTraffic;
	private long				mobileMonthlyTraffic;
	private long				totalMonthlyTraffic;

	private TextView			statsWifi;
	private TextView			statsMobile;
	private TextView			statsWifiText;
	private TextView			statsMobileText;

	private TextView			all;
	private TextView			month;

	private boolean				largeScreen	= false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Orientation is fixed before the layout is inflated; with largeScreen at its initial
		// false the screen is held in portrait.
		if (largeScreen) {
			setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.stats);

		headerLayout = (ViewGroup) findViewById(R.id.header_layout);
		headerText = (TextView) headerLayout.findViewById(R.id.header_title);
		headerText.setText(R.string.usage_stats);

		statsWifi = (TextView) findViewById(R.id.stats_wifi);
		statsMobile = (TextView) findViewById(R.id.stats_mobile);

		statsMobileText = (TextView) findViewById(R.id.stats_mobile_text);
		statsWifiText = (TextView) findViewById(R.id.stats_wifi_text);

		all = (TextView) findViewById(R.id.stats_all);
		month = (TextView) findViewById(R.id.stats_month);

	}

	@Override
	public void onStart() {
		super.onStart();
		FonApp.getFonAnalytics().track("StatsActivity started");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Sent on every resume; startService on a service that is already running delivers another
		// start request rather than a second instance.
		startService(IntentActionsFactory.getIntentTutorServiceAction(this));

		// Debug output only; each call reads the counters again, so the logged sums can differ
		// slightly from the values used below.
		DLog.d(TAG, "TrafficStats.getTotalRxBytes()     = "
			+ TrafficStats.getTotalRxBytes());

		DLog.d(TAG, "TrafficStats.getTotalTxBytes()     = "
			+ TrafficStats.getTotalTxBytes());

		DLog.d(TAG, "TrafficStats.getTotalRx+TxBytes()  = "
			+ (TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes()));

		DLog.d(TAG, "TrafficStats.getMobileRxBytes()    = "
			+ TrafficStats.getMobileRxBytes());

		DLog.d(TAG, "TrafficStats.getMobileTxBytes()    = "
			+ TrafficStats.getMobileTxBytes());

		DLog.d(TAG, "TrafficStats.getMobileRx+TxBytes() = "
			+ (TrafficStats.getMobileRxBytes() + TrafficStats
				.getMobileTxBytes()));

		// TrafficStats counts since boot, so the stored "totalTraffic" offset is added on top;
		// example: 300 MB since boot plus a stored 2,000 MB gives 2,300 MB.
		totalTraffic = (TrafficStats.getTotalRxBytes() + TrafficStats
				.getTotalTxBytes())
			+ Utils.getLongPreference(getApplicationContext(),
				"totalTraffic", 0);

		mobileTraffic = (TrafficStats.getMobileRxBytes() + TrafficStats
				.getMobileTxBytes())
			+ Utils.getLongPreference(getApplicationContext(),
				"mobileTraffic", 0);

		// Wi-Fi is not read directly; example: a total of 2,300 MB and mobile of 500 MB give 1,800
		// MB.
		wifiTraffic = totalTraffic - mobileTraffic;

		// Example: 2,300 MB total minus a 2,000 MB "totalTrafficBeforeRestart" baseline gives 300
		// MB for the month.
		totalMonthlyTraffic = totalTraffic
			- Utils.getLongPreference(getApplicationContext(),
				"totalTrafficBeforeRestart", 0);
		mobileMonthlyTraffic = mobileTraffic
			- Utils.getLongPreference(getApplicationContext(),
				"mobileTrafficBeforeRestart", 0);
		wifiMonthlyTraffic = totalMonthlyTraffic - mobileMonthlyTraffic;

		// The month tab is selected on every resume, whichever tab was shown before.
		doMonth(month);

		// Runs after the month bars are drawn and redraws them if it resets. doAll uses its
		// corrected totals, and the next resume uses the stored baselines.
		restartIfSomethingWrong();

	}
	
	/**
	 * Arguments arrive by value, so the clamping below changes only local copies; totalTraffic is
	 * only logged, and the bar scale comes from Wi-Fi plus mobile.
	 */
	private void setValues(long wifiTraffic, long mobileTraffic,
			long totalTraffic) {
		DLog.d(TAG, "wifiTraffic   " + wifiTraffic);
		DLog.d(TAG, "mobileTraffic " + mobileTraffic);
		DLog.d(TAG, "totalTraffic  " + totalTraffic);

		if (wifiTraffic < 0) {
			wifiTraffic = 0;
		}

		if (mobileTraffic < 0) {
			mobileTraffic = 0;
		}

		// The clamped sum becomes 1 when it is 0, so the divisions below never divide by zero and
		// both bars get weight 0.
		long barTotal = wifiTraffic + mobileTraffic;
		if (barTotal == 0) {
			barTotal = 1;
		}

		// bar weights are scaled to a total of 10; below 1 the value is shown beside the bar

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) statsWifi
				.getLayoutParams();
		// Example: 300 MB Wi-Fi and 100 MB mobile give a barTotal of 400 and weights of 7.5 and
		// 2.5.
		lp.weight = (wifiTraffic / (float) barTotal * 10f);

		DLog.d(TAG, "lp.weight " + lp.weight);

		statsWifi.setLayoutParams(lp);
		statsWifi.requestLayout();

		// A bar under a tenth of the row carries no label; the value moves to the side TextView,
		// and the unused view is cleared so no stale label from the other tab remains.
		if (lp.weight < 1.0f)
		{
			statsWifiText.setText(Utils.parseBytesToReadableValue(wifiTraffic));
			statsWifi.setText("");
		} else {
			statsWifi.setText(Utils.parseBytesToReadableValue(wifiTraffic));
			statsWifiText.setText("");
		}

		LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) statsMobile
				.getLayoutParams();
		lp2.weight = (mobileTraffic / (float) barTotal * 10f);

		statsMobile.setLayoutParams(lp2);

		if (lp2.weight < 1.0f) {
			statsMobileText.setText(Utils
					.parseBytesToReadableValue(mobileTraffic));
			statsMobile.setText("");
		} else {
			statsMobile.setText(Utils
					.parseBytesToReadableValue(mobileTraffic));
			statsMobileText.setText("");
		}

	}

	/**
	 * Snapshots the current all-time figures as the new monthly baselines, so the month counts
	 * start again from zero, and clears "roamingTraffic".
	 */
	private void restartCountersAtFirstExecution() {
		long totalTrafficBeforeRestart = (TrafficStats.getTotalRxBytes() + TrafficStats
				.getTotalTxBytes())
			+ Utils.getLongPreference(getApplicationContext(),
				"totalTraffic", 0);
		long mobileTrafficBeforeRestart = (TrafficStats.getMobileRxBytes() + TrafficStats
				.getMobileTxBytes())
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
		Utils.setLongPreference(getApplicationContext(),
			"roamingTraffic", 0);
	}

	/**
	 * Darkens the right switch and lightens the left, then redraws the bars from the all-time
	 * fields.
	 */
	public void doAll(View v) {
		all.setBackgroundResource(R.drawable.right_switch_dark);
		month.setBackgroundResource(R.drawable.left_switch_light);
		
		all.setTextColor(getResources().getColor(R.color.white));
		month.setTextColor(getResources().getColor(R.color.dark_gray));

		setValues(wifiTraffic, mobileTraffic, totalTraffic);

	}

	/**
	 * Mirror of doAll for the month tab; onResume also calls it directly.
	 */
	public void doMonth(View v) {
		all.setBackgroundResource(R.drawable.right_switch_light);
		month.setBackgroundResource(R.drawable.left_switch_dark);
		
		all.setTextColor(getResources().getColor(R.color.dark_gray));
		month.setTextColor(getResources().getColor(R.color.white));

		setValues(wifiMonthlyTraffic, mobileMonthlyTraffic, totalMonthlyTraffic);

	}

	/**
	 * Runs only when some all-time figure is negative. The fields fall back to the raw since-boot
	 * counters, the offsets become 0 and the baselines become those counters.
	 */
	private void restartIfSomethingWrong() {

		if (totalTraffic < 0 || wifiTraffic < 0 || mobileTraffic < 0) {

			totalTraffic = (TrafficStats.getTotalRxBytes() + TrafficStats
					.getTotalTxBytes());
			mobileTraffic = (TrafficStats.getMobileRxBytes() + TrafficStats
					.getMobileTxBytes());

			wifiTraffic = totalTraffic - mobileTraffic;

			// With a 0 offset and a baseline equal to the counter, the next resume computes total
			// = counter and month = counter − baseline, starting again from 0.
			Utils.setLongPreference(getApplicationContext(), "mobileTraffic", 0);
			Utils.setLongPreference(getApplicationContext(),
				"mobileTrafficBeforeRestart", mobileTraffic);

			Utils.setLongPreference(getApplicationContext(), "totalTraffic", 0);
			Utils.setLongPreference(getApplicationContext(),
				"totalTrafficBeforeRestart", totalTraffic);

			Utils.setLongPreference(getApplicationContext(),"roamingTraffic", 0);

			// The month bars were drawn from the old figures: they restart from 0.
			totalMonthlyTraffic = mobileMonthlyTraffic = wifiMonthlyTraffic = 0;
			doMonth(month);
			errorDialog();
		}

	}

	private void errorDialog() {
		AlertDialogWrapper.Builder alertDialogBuilder = new AlertDialogWrapper.Builder(
				this);
		alertDialogBuilder.setTitle(getString(R.string.stats_error_occurred));
		// Not cancelable, so the back key and outside taps leave it open; only OK closes it.
		alertDialogBuilder
				.setMessage(getString(R.string.stats_error_occurred_text))
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}
				);

		// create alert dialog
		Dialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Asks for every running service via Integer.MAX_VALUE and returns true at the first class
	 * name containing "TutorService", which it logs.
	 */
	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {

			if (service.service.getClassName().indexOf("TutorService") > -1) {
				Log.w(TAG, "service:::   " + service.service.getClassName());
				return true;
			}
		}
		return false;
	}

}
