/*
 * Drives the traffic accounting end to end under Robolectric. Helpers set the device byte
 * counters, send Wi-Fi, connectivity and shutdown broadcasts, run TutorService's roll-over
 * synchronously, and read the stored preferences and the monthly log. The tests check that traffic
 * survives counter restarts and roaming, and that each roll-over day closes exactly one month.
 * They also check that the stats screen shows month and all-time totals, or resets a negative
 * total.
 */
package com.torsarix.wifi.stats;

import static com.obnonia.fon.ScreenTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obnonia.fon.StatsActivity;
import com.torsarix.wifi.R;
import com.torsarix.wifi.util.DataBase;
import com.torsarix.wifi.util.IntentActionsFactory;
import com.torsarix.wifi.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

	private static final int MB = 1024 * 1024;

	private final Application app = RuntimeEnvironment.getApplication();

	/** The device's live byte counters (TrafficStats). */
	private static void counters(int total, int mobile) {
		// Only received bytes are set and sent bytes are zeroed, so each argument is the whole
		// total or mobile count the code reads.
		ShadowTrafficStats.setTotalRxBytes(total);
		ShadowTrafficStats.setTotalTxBytes(0);
		ShadowTrafficStats.setMobileRxBytes(mobile);
		ShadowTrafficStats.setMobileTxBytes(0);
	}

	/**
	 * A preference never written reads as 0.
	 */
	private long pref(String key) {
		return Utils.getLongPreference(app, key, 0);
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Idling the main looper delivers the broadcast to registered receivers before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void wifiState(int state) {
		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
	}

	private void connectivityChange(boolean roaming, boolean wifiConnected) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(roaming);
		NetworkInfo.State state = wifiConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0,
						true, state));
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Starts TutorService as StatsActivity and the alarm do, with the roll-over day set to the given day. */
	private void startTutorService(int rollOverDay) {
		// The roll-over day is stored one lower under resetDayInt; onHandleIntent is then called
		// directly, so the roll-over finishes before this returns.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt("resetDayInt", rollOverDay - 1).commit();
		Intent intent = IntentActionsFactory.getIntentTutorServiceAction(app);
		assertEquals(com.obnonia.fon.TutorService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(com.obnonia.fon.TutorService.class, intent).create().get().onHandleIntent(intent);
	}

	private ArrayList<MonthlyTraffic> monthlyLog() {
		// The assert fails the test if the monthly database file cannot be opened.
		assertTrue(DataBase.openDb(app.getFileStreamPath(DataBase.DATA_BASE_MONTHLY_TRAFFIC).getPath()));
		ArrayList<MonthlyTraffic> log = DataBase.getAllMonthlyTraffic();
		DataBase.closeDb();
		return log;
	}

	private static int today() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	private StatsActivity openStats() {
		Intent intent = new Intent(IntentActionsFactory.getStatsActivityAction());
		assertEquals(StatsActivity.class.getName(),
				app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return Robolectric.buildActivity(StatsActivity.class, intent).setup().get();
	}

	@Test
	public void trafficCountedBeforeTheCountersRestartIsKeptAcrossWifiOffAndShutdown() {
		counters(5000, 1000);
		wifiState(WifiManager.WIFI_STATE_DISABLING);
		counters(0, 0); // the device restarts its counters as Wi-Fi goes down
		wifiState(WifiManager.WIFI_STATE_DISABLED);
		assertEquals(5000, pref("totalTraffic"));

		counters(700, 200);
		broadcast(new Intent(Intent.ACTION_SHUTDOWN));
		// The shutdown adds the 700 bytes counted since the restart to the 5000 kept when Wi-Fi
		// went down, giving 5000 + 700 = 5700, and the receiver's own total is back to 0.
		assertEquals(5700, pref("totalTraffic"));
		assertEquals(200, pref("mobileTraffic"));
		assertEquals(0, pref("totalTrafficInReceiver"));
	}

	@Test
	public void roamingTrafficAcrossARestartIsCountedOnce() {
		counters(3000, 1000);
		connectivityChange(true, false); // roaming starts at 1000 mobile bytes
		counters(3500, 1500);
		broadcast(new Intent(Intent.ACTION_SHUTDOWN));
		counters(0, 0); // after the restart
		connectivityChange(false, true);
		// Roaming ran from 1000 to 1500 mobile bytes, 500 in all; the restart to 0 and the end of
		// roaming must not add to that or count it again.
		assertEquals(500, pref("roamingTraffic"));
	}

	@Test
	public void theRollOverDayClosesTheMonthInTheLogAndRestartsTheCounters() {
		counters(5000, 1000);
		startTutorService(today()); // the first roll-over opens the log's first month
		assertEquals(1, monthlyLog().size());

		counters(8000, 1500);
		Utils.setLongPreference(app, "roamingTraffic", 300);
		// today() % 28 + 1 is never today and is always a day every month has: 27 gives 28, 28
		// gives 1, 31 gives 4.
		startTutorService(today() % 28 + 1); // another day: the month goes on
		startTutorService(today()); // a month later, the roll-over day again

		ArrayList<MonthlyTraffic> log = monthlyLog();
		assertEquals(2, log.size());
		assertNotNull(log.get(0).getEndDay());
		// The closed month holds the change since the first roll-over: mobile 1500 - 1000 = 500,
		// Wi-Fi (8000 - 5000) - 500 = 2500. The new offsets are the counters at the roll-over, and
		// roaming starts again from 0.
		assertEquals(500, log.get(0).getMobileTraffic());
		assertEquals(2500, log.get(0).getWifiTraffic());
		assertNull(log.get(1).getEndDay());
		assertEquals(8000, pref("totalTrafficBeforeRestart"));
		assertEquals(1500, pref("mobileTrafficBeforeRestart"));
		assertEquals(0, pref("roamingTraffic"));
	}

	@Test
	public void theCountersRollOverOnlyOnceOnTheirDay() {
		counters(5000, 1000);
		startTutorService(today());
		counters(8000, 1500);
		// A second run on the same roll-over day, with higher counters, must not close another
		// month or move the offsets.
		startTutorService(today());
		assertEquals(1, monthlyLog().size());
		assertEquals(5000, pref("totalTrafficBeforeRestart"));
	}

	@Test
	public void theStatsScreenShowsTheMonthAndAllTraffic() {
		Utils.setLongPreference(app, "totalTraffic", 10 * MB);
		Utils.setLongPreference(app, "mobileTraffic", 5 * MB);
		Utils.setLongPreference(app, "totalTrafficBeforeRestart", 9 * MB);
		Utils.setLongPreference(app, "mobileTrafficBeforeRestart", 5 * MB);
		counters(2 * MB, 100 * 1024);

		StatsActivity stats = openStats();
		assertEquals(com.obnonia.fon.TutorService.class.getName(),
				shadowOf(stats).getNextStartedService().getComponent().getClassName());
		assertEquals("Data usage", text(stats, R.id.header_title));
		// This month: total 10 + 2 - 9 = 3 MB, mobile 5 MB + 100 KB - 5 MB = 100 KB, so Wi-Fi is 3
		// MB - 100 KB, shown as 2.90 MB.
		assertEquals("2.90 MB", text(stats, R.id.stats_wifi));
		assertEquals("", text(stats, R.id.stats_mobile)); // too small a bar: the value goes beside it
		assertEquals("100.00 KB", text(stats, R.id.stats_mobile_text));

		stats.findViewById(R.id.stats_all).performClick();
		// All time: total 10 + 2 = 12 MB, mobile 5 MB + 100 KB shown as 5.10 MB, and Wi-Fi 12 MB
		// minus that, shown as 6.90 MB.
		assertEquals("6.90 MB", text(stats, R.id.stats_wifi));
		assertEquals("5.10 MB", text(stats, R.id.stats_mobile));
		assertEquals("", text(stats, R.id.stats_mobile_text));
		assertEquals(0xFFFFFFFF, ((TextView) stats.findViewById(R.id.stats_all)).getCurrentTextColor());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aNegativeTotalResetsTheStoredOffsetsAndSaysSo() {
		Utils.setLongPreference(app, "totalTraffic", -10000);
		counters(5000, 1000);

		// With totalTraffic at -10000, opening the screen zeroes it, takes the live counters 5000
		// and 1000 as the new offsets and shows a dialog.
		openStats();
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Counters reset", dialog.getTitleView().getText().toString());
		assertEquals(0, pref("totalTraffic"));
		assertEquals(5000, pref("totalTrafficBeforeRestart"));
		assertEquals(1000, pref("mobileTrafficBeforeRestart"));
	}
}
