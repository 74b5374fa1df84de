/*
 * Exercises the app's broadcast receivers, content providers and notification handler under
 * Robolectric with the ShadowXml shadow. Each test sets up state through HotspotTestSupport
 * (credentials, scan results in range, FONStatus errors) and then delivers a system broadcast or
 * fires a notification's pending intent. It checks the saved Wi-Fi configurations, FONStatus,
 * posted notifications, the blacklist provider or the alarm manager. Pending intents that start
 * NotificationHandlerService are followed by running that service at once, so its effects can be
 * asserted right after.
 */
package com.obnonia.fon;

import static com.obnonia.fon.HotspotTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.torsarix.wifi.FONStatus;
import com.torsarix.wifi.blacklist.FonBlackListManager;
import com.torsarix.wifi.blacklist.FonBlackListProvider;
import com.torsarix.wifi.connectivity.ConnectivityUtis;
import com.torsarix.wifi.connectivity.FonNetworkListProvider;
import com.torsarix.wifi.notification.FONNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;


/** Background handlers (issue #4): scan results, notification actions, blacklist, boot alarms, status reset. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class BackgroundHandlersTest {

	/**
	 * One BSSID shared by every test; blacklist checks use it together with the SSID.
	 */
	private static final String BSSID = "00:bb:00:00:00:01";

	/** Runs the scan broadcast as on Android 5.1, the last version RouterConnectService acts on. */
	private static void scanOnLollipop() throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is a static final field, so it is rewritten by reflection. The finally block
		// restores the real level even if the broadcast throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		try {
			broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	/** Fires the notification's tap or dismiss intent and runs the notification handler it starts. */
	private static void tap(java.util.function.Function<Notification, android.app.PendingIntent> which, int id)
			throws Exception {
		// send() fires the pending intent. Idling the main looper delivers it, and
		// runNextStartedService runs the started service, whose intent must name
		// NotificationHandlerService.
		which.apply(notification(id)).send();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(NotificationHandlerService.class.getName(), runNextStartedService().getComponent().getClassName());
	}

	@Test
	public void scanResultsConnectToAHotspotInRangeWhereTheServiceActs() throws Exception {
		storeCredentials("alice", "secret");
		inRange("HOTSPOTS_FREE", BSSID, "[ESS]");
		// At the default SDK level the same scan saves no network, which shows that only the
		// level-22 run below does the joining.
		broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		assertFalse(configuredSSIDs().contains("\"HOTSPOTS_FREE\""));

		scanOnLollipop();
		assertTrue(configuredSSIDs().contains("\"HOTSPOTS_FREE\""));
		// Besides saving the open network, the scan marks the hotspot as available and posts the
		// status notification with that title.
		assertTrue(FONStatus.isFonAvailable(app()));
		assertEquals("Hotspot available", title(notification(FONNotificationManager.NOTIFICATION_ID_STATUS)));
	}

	@Test
	public void securedPausedOrUnknownNetworksAreNotJoined() throws Exception {
		storeCredentials("alice", "secret");
		// Each of the three scans has one reason to skip: a secured capability string, an SSID the
		// app does not handle, and an open handled hotspot while FONStatus is paused. The saved
		// list stays empty throughout.
		inRange("HOTSPOTS_FREE", BSSID, "[WPA2-PSK-CCMP][ESS]");
		scanOnLollipop();
		inRange("OTHER_NETWORK", BSSID, "[ESS]");
		scanOnLollipop();
		assertFalse(FONStatus.isFonAvailable(app()));
		inRange("HOTSPOTS_FREE", BSSID, "[ESS]");
		FONStatus.pause(app());
		scanOnLollipop();
		assertEquals("[]", configuredSSIDs().toString());
	}

	@Test
	public void notificationActionsDoWhatTheySay() throws Exception {
		// Tapping an error notification opens the account screen with the code in EXTRA_ERROR and
		// sets the status to disconnected.
		FONStatus.error(app(), 902, "HOTSPOTS_FREE", BSSID);
		tap(n -> n.contentIntent, FONNotificationManager.NOTIFICATION_ID_ERROR);
		Intent account = shadowOf(app()).getNextStartedActivity();
		assertEquals("com.obnonia.fon.ACCOUNT_ACTION", account.getAction());
		assertEquals(902, account.getIntExtra("EXTRA_ERROR", 0));
		assertEquals(FONStatus.DISCONNECTED, FONStatus.getStatus(app()));

		// The credit error's tap carries NOT_ENOUGH_CREDIT_EXTRA instead, while code 255's tap
		// opens a web address given as the intent data.
		FONStatus.errorFONNotEnoughCredit(app(), "HOTSPOTS_FREE");
		tap(n -> n.contentIntent, FONNotificationManager.NOTIFICATION_ID_ERROR);
		assertTrue(shadowOf(app()).getNextStartedActivity().getBooleanExtra("NOT_ENOUGH_CREDIT_EXTRA", false));

		FONStatus.error(app(), 255, "HOTSPOTS_FREE", BSSID);
		tap(n -> n.contentIntent, FONNotificationManager.NOTIFICATION_ID_ERROR);
		assertEquals(Uri.parse("http://www.google.com"), shadowOf(app()).getNextStartedActivity().getData());

		FONStatus.error(app(), 903, "HOTSPOTS_FREE", BSSID);
		// Dismissing the error notification through its deleteIntent blacklists that SSID and
		// BSSID and removes the notification.
		tap(n -> n.deleteIntent, FONNotificationManager.NOTIFICATION_ID_ERROR);
		assertTrue(FonBlackListManager.isBlackListed(app(), "HOTSPOTS_FREE", BSSID));
		assertNull(notification(FONNotificationManager.NOTIFICATION_ID_ERROR));

		FONStatus.fonAvailable(app());
		// Tapping the availability notification starts RouterConnectService with EXTRA_AUTOCONNECT
		// set. fonAvailable is called again before the dismiss so that a status notification is
		// posted for it, and dismissing that one pauses FONStatus.
		tap(n -> n.contentIntent, FONNotificationManager.NOTIFICATION_ID_STATUS);
		Intent connect = shadowOf(app()).getNextStartedService();
		assertEquals(RouterConnectService.class.getName(), connect.getComponent().getClassName());
		assertTrue(connect.getBooleanExtra("EXTRA_AUTOCONNECT", false));
		FONStatus.fonAvailable(app());
		tap(n -> n.deleteIntent, FONNotificationManager.NOTIFICATION_ID_STATUS);
		assertTrue(FONStatus.isPaused(app()));
	}

	@Test
	public void aDismissedHotspotIsSkippedForFiveMinutes() throws Exception {
		shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		storeCredentials("alice", "secret");
		inRange("HOTSPOTS_FREE", BSSID, "[ESS]");
		FONStatus.error(app(), 903, "HOTSPOTS_FREE", BSSID);
		tap(n -> n.deleteIntent, FONNotificationManager.NOTIFICATION_ID_ERROR);
		// Right after the dismissal the hotspot is blacklisted, so the scan does not save it and
		// getFonNetworkSSID finds no hotspot.
		scanOnLollipop();
		assertFalse(configuredSSIDs().contains("\"HOTSPOTS_FREE\""));
		assertNull(new ConnectivityUtis(app()).getFonNetworkSSID(app()));

		ContentValues sixMinutesAgo = new ContentValues();
		// Backdating every blacklist row (null selection) by 6 minutes puts it past the 5-minute
		// window. The next lookup then returns the hotspot with its BSSID at index 1, and by then
		// the provider holds no row at all.
		sixMinutesAgo.put("time", System.currentTimeMillis() - 6 * 60 * 1000);
		app().getContentResolver().update(FonBlackListProvider.getBlackListUri(), sixMinutesAgo, null, null);
		assertEquals(BSSID, new ConnectivityUtis(app()).getFonNetworkSSID(app())[1]);
		Cursor rows = app().getContentResolver().query(FonBlackListProvider.getBlackListUri(), null, null, null, null);
		assertEquals(0, rows.getCount());
		rows.close();
	}

	@Test
	public void theNetworkListProviderAnswersItsUri() {
		ContentValues values = new ContentValues();
		values.put(FonNetworkListProvider.NetworkListTable.COLUMN_SSID, "HOTSPOTS_FREE");
		app().getContentResolver().insert(FonNetworkListProvider.getNetworkListUri(), values);
		// The selection is lower case while the row was inserted in upper case, so the test
		// expects the provider to compare SSIDs without regard to case.
		Cursor cursor = app().getContentResolver().query(FonNetworkListProvider.getNetworkListUri(), null,
				"ssid=?", new String[] { "hotspots_free" }, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("HOTSPOTS_FREE", cursor.getString(FonNetworkListProvider.NetworkListTable.INDEX_SSID));
		cursor.close();
	}

	@Test
	public void bootSetsTheStatsAndInternetCheckAlarms() throws Exception {
		// With Wi-Fi on, the boot broadcast is expected to schedule exactly two alarms: a service
		// alarm for the tutor action repeating daily, and a broadcast alarm repeating every 15
		// minutes.
		wifiManager().setWifiEnabled(true);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		assertEquals(2, alarms.getScheduledAlarms().size());
		// The two alarms are told apart by whether their pending intent targets a service or a
		// broadcast, not by their order.
		ShadowAlarmManager.ScheduledAlarm tutor = alarms.getScheduledAlarms().stream()
				.filter(a -> shadowOf(a.operation).isServiceIntent()).findFirst().get();
		assertEquals("com.obnonia.fon.TUTOR_ACTION", shadowOf(tutor.operation).getSavedIntent().getAction());
		assertEquals(AlarmManager.INTERVAL_DAY, tutor.interval);
		ShadowAlarmManager.ScheduledAlarm check = alarms.getScheduledAlarms().stream()
				.filter(a -> shadowOf(a.operation).isBroadcastIntent()).findFirst().get();
		assertEquals(15 * 60 * 1000L, check.interval);

		// Firing the 15-minute alarm and idling the looper delivers its broadcast, whose receiver
		// starts FonCheckConnectService.
		alarms.fireAlarm(check);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(FonCheckConnectService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void switchingWifiEndsThePauseAndForgetsTheError() throws Exception {
		FONStatus.pause(app());
		FONStatus.error(app(), 903, "HOTSPOTS_FREE", BSSID);
		// A Wi-Fi state change to disabled ends the pause, clears the stored error code and failed
		// SSID, and cancels the error notification.
		broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		assertFalse(FONStatus.isPaused(app()));
		assertEquals(0, FONStatus.getError(app()));
		assertNull(FONStatus.getFailedSSI(app()));
		assertNull(notification(FONNotificationManager.NOTIFICATION_ID_ERROR));
	}
}
