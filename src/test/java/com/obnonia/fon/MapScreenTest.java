/*
 * Tests the map screen opened through MAP_ACTION while signed in with location, with a Geocoder
 * shadow that puts every position in Madrid. Helpers set the Wi-Fi and mobile network states and
 * then send CONNECTIVITY_ACTION and idle, so that the screen's receiver updates the panel before
 * its labels are read. Camera moves, fixes and marker taps come from ScreenTestSupport
 * (arriveAtSol, tapTheHotel, fixAt), and slow results are polled with waitFor.
 */
package com.obnonia.fon;

import static com.obnonia.fon.HotspotTestSupport.app;
import static com.obnonia.fon.HotspotTestSupport.inRange;
import static com.obnonia.fon.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.torsarix.wifi.FONStatus;
import com.torsarix.wifi.util.WISPrConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The map screen (issue #6), opened by MAP_ACTION with stored credentials, against the hotspot SQL API
 * stand-in (stubs/server/cartodb.py, hotspots of stubs/server/pois.csv).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapScreenTest.PlainGeocoder.class)
public class MapScreenTest {

	/** The device's geocoder: every position is in Madrid, its address line is the position. */
	@Implements(Geocoder.class)
	public static class PlainGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.US);
			address.setLocality("Madrid");
			// The address line is the position with four decimals: 40.4165, -3.7042 gives
			// "40.4165, -3.7042", and the panel assertions compare against that text.
			address.setAddressLine(0, String.format(Locale.US, "%.4f, %.4f", latitude, longitude));
			return Collections.singletonList(address);
		}
	}

	private MapActivity activity;

	@Before
	public void setUp() throws Exception {
		signedInWithLocation();
	}

	/** Opens the screen as the splash does: the activity that MAP_ACTION resolves to. */
	private void open() throws Exception {
		activity = launch(new Intent("com.obnonia.fon.MAP_ACTION"));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void connectivity(int type, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both infos take the detailed state of connected, but only the given type also takes it
		// as its State; the other stays DISCONNECTED. For example, connectivity(TYPE_MOBILE, true)
		// makes mobile CONNECTED and active while Wi-Fi stays DISCONNECTED, and connected false
		// leaves no active network.
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
				ConnectivityManager.TYPE_WIFI, 0, true, type == ConnectivityManager.TYPE_WIFI ? state
						: NetworkInfo.State.DISCONNECTED);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
				ConnectivityManager.TYPE_MOBILE, 0, true, type == ConnectivityManager.TYPE_MOBILE ? state
						: NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(connected ? (type == ConnectivityManager.TYPE_WIFI ? wifi : mobile) : null);
	}

	/** The device joins a Wi-Fi network (the system then broadcasts the connectivity change). */
	private void joinWifi(String ssid, String bssid) {
		WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf(wm).setConnectionInfo(info);
		connectivity(ConnectivityManager.TYPE_WIFI, true);
		// Sets only the Wi-Fi info and connectivity; unlike HotspotTestSupport.associate, it adds
		// no network to the Wi-Fi configuration.
		changed();
	}

	private static void changed() {
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Runs the pending work after the broadcast, so the receivers' updates are done before the
		// panel is read.
		idle();
	}

	private String nextAction() {
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Null when no activity was started, so a missing screen fails the assertEquals instead of
		// throwing.
		return next == null ? null : next.getAction();
	}

	@Test
	public void theScreenOpensWithItsLayoutAndTheConnectionState() throws Exception {
		open();
		assertNotNull(map(activity));
		assertEquals("Search a place", ((TextView) activity.findViewById(R.id.search)).getHint().toString());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu_layout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.stats_mini).getVisibility());
		assertEquals("alice", text(R.id.connected_user));
		assertEquals("Connected through mobile data", text(R.id.conn_type));
	}

	@Test
	public void theHotspotsOfTheVisibleRegionAreShownAndATooLargeRegionIsNotAsked() throws Exception {
		open();
		arriveAtSol(activity);
		assertEquals("Madrid", text(R.id.map_download_text1));
		assertEquals(15f, map(activity).getCameraPosition().zoom, 0f);

		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.err is captured because the refusal of a too-large region only shows in the log.
		// It is put back in finally so that later output is not lost.
		System.setErr(new PrintStream(log, true));
		try {
			map(activity).animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.5219, 13.4132), 12));
			idle();
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("The map area is too big."));
		// The count must still read 5 hotspots after the refused region.
		assertEquals("5 hotspots", text(R.id.map_download_text2));
	}

	@Test
	public void tappingAMarkerFocusesItAndOpensThePanelWithItsAddress() throws Exception {
		open();
		arriveAtSol(activity);
		tapTheHotel(activity);
		View mapView = activity.findViewById(R.id.map);
		assertEquals("40.4165, -3.7042", text(R.id.conn_desc));
		Point now = map(activity).getProjection().toScreenLocation(HOTEL);
		// The tapped marker is moved to 20% of the map's width and 30% of its height, within 2
		// pixels. For a 480 by 800 view that is (96, 240).
		assertEquals((int) (mapView.getWidth() * 0.2), now.x, 2);
		assertEquals((int) (mapView.getHeight() * 0.3), now.y, 2);
	}

	@Test
	public void thePanelFollowsTheDeviceConnection() throws Exception {
		open();
		connectivity(ConnectivityManager.TYPE_WIFI, false);
		changed();
		// With Wi-Fi down and no active network, the panel reads not connected.
		assertEquals("Not connected", text(R.id.conn_type));

		joinWifi("HomeNet", "00:11:22:33:44:55");
		assertEquals("Connected to Wi-Fi", text(R.id.conn_type));
		assertEquals("\"HomeNet\"", text(R.id.conn_name));

		joinWifi("HOTSPOTS_FREE", "AA:BB:CC:00:00:02");
		assertEquals("Connected to a hotspot", text(R.id.conn_type));
		assertEquals("\"HOTSPOTS_FREE\"", text(R.id.conn_name));

		connectivity(ConnectivityManager.TYPE_MOBILE, true);
		changed();
		assertEquals("Connected through mobile data", text(R.id.conn_type));
		arriveAtSol(activity);
		// Lets up to ten seconds of queued main-looper work run after the arrival, before the new
		// fix is set.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		fixAt(new LatLng(40.4172, -3.7035));
		changed();
		waitFor(() -> text(R.id.conn_name).startsWith("Nearest hotspot at "));
		// Distance from the new fix to the nearest hotspot, in whole metres. The description is a
		// PlainGeocoder address line, so it holds a position with four decimals.
		assertEquals("Nearest hotspot at 47 m", text(R.id.conn_name));
		assertEquals("40.4170, -3.7030", text(R.id.conn_desc));
	}

	@Test
	public void aRequestedLoginShowsConnectingThenTheFailureTheServiceReports() throws Exception {
		open();
		joinWifi("HomeNet", "00:11:22:33:44:55");
		inRange("HOTSPOTS_FREE", "aa:bb:cc:00:00:02", "[ESS]");

		activity.findViewById(R.id.login_container).performClick();
		assertEquals("Connecting…", text(R.id.login_text));
		// The click only queues the connect service; it is not run here, and the test plays out
		// its outcome below.
		assertEquals("com.obnonia.fon.ROUTER_CONNECT_ACTION", shadowOf(app()).getNextStartedService().getAction());

		// Records a service outcome: hotspots available and an invalid-credentials error for that
		// network. It then sends the service's broadcast so the screen reads that outcome.
		FONStatus.setFONAvailable(app(), true);
		FONStatus.error(app(), WISPrConstants.INVALID_CREDENTIALS, "HOTSPOTS_FREE", "aa:bb:cc:00:00:02");
		app().sendBroadcast(new Intent("com.wifi.fon.ACTION_FON_CONNECT_SERVICE_BROADCAST")
				.putExtra("ACTION_EXTRA", "com.wifi.fon.ACTION_CONNECT_TO_ROUTER"));
		idle();
		assertEquals("Connection failed", text(R.id.conn_type));
		assertEquals("The user name or password is wrong.", text(R.id.conn_desc));
		MaterialDialog alert = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals("Connection failed", alert.getTitleView().getText().toString());
	}

	@Test
	public void theMenuOpensEachScreenAndBackClosesIt() throws Exception {
		open();
		View menuButton = activity.findViewById(R.id.menu_button);
		int[] entries = { R.id.menu_myprofile, R.id.menu_usage, R.id.menu_help, R.id.menu_maps_offile,
				R.id.menu_account };
		String[] actions = { "PREFERENCES_ACTION", "STATS_ACTION", "HELP_ACTION", "OFFLINEMAPS_ACTION",
				"ACCOUNT_ACTION" };
		tap(menuButton, new Point(5, 5));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_layout).getVisibility());
		for (int i = 0; i < entries.length; i++) {
			activity.findViewById(entries[i]).performClick();
			// entries and actions are parallel arrays: entry i must start the screen whose action
			// is actions[i].
			assertEquals("com.obnonia.fon." + actions[i], nextAction());
		}
		idle();
		// After the clicks and the idling, the menu is hidden again, INVISIBLE as when the screen
		// opened.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.menu_layout).getVisibility());

		tap(menuButton, new Point(5, 5));
		activity.onBackPressed();
		// Back with the menu open closes it (GONE) and does not finish the screen.
		assertEquals(View.GONE, activity.findViewById(R.id.menu_layout).getVisibility());
		assertTrue(!activity.isFinishing());
	}

	@Test
	public void theCreditScreensOpen() throws Exception {
		open();
		// Passes a null view, which the handler must not need.
		activity.openFonCredit(null);
		assertEquals("com.obnonia.fon.FONCREDIT_ACTION", nextAction());
		// A stored NOTIFICATION_ERROR equal to the not-enough-credit message makes the next
		// connectivity change open the burn-credit screen. Any other message gives an error dialog
		// instead, as the next test shows.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString("NOTIFICATION_ERROR", activity.getString(R.string.notif_not_enough_credit_message)).commit();
		changed();
		assertEquals("com.obnonia.fon.FONBURN_CREDIT_ACTION", nextAction());
		for (String action : new String[] { "FONCREDIT_ACTION", "FONBURN_CREDIT_ACTION" }) {
			// Each credit screen must open through its action and stay open.
			Activity screen = launch(new Intent("com.obnonia.fon." + action));
			assertTrue(!screen.isFinishing());
		}
	}

	@Test
	public void theWifiAndGpsDialogsLeadToTheirSettings() throws Exception {
		((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With Wi-Fi and GPS off before opening, two dialogs are shown, Wi-Fi first, and each
		// positive button opens its settings screen.
		open();
		List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
		MaterialDialog wifi = (MaterialDialog) dialogs.get(0);
		assertEquals("Turn on Wi-Fi", wifi.getTitleView().getText().toString());
		wifi.getActionButton(DialogAction.POSITIVE).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, nextAction());
		MaterialDialog gps = (MaterialDialog) dialogs.get(1);
		assertEquals("Turn on GPS", gps.getTitleView().getText().toString());
		gps.getActionButton(DialogAction.POSITIVE).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextAction());

		android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString("NOTIFICATION_ERROR", "The hotspot refused the login.").commit();
		changed();
		MaterialDialog error = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals("Connection failed", error.getTitleView().getText().toString());
		assertEquals("The hotspot refused the login.", error.getContentView().getText().toString());
	}

	@Test
	public void directionsWithoutAFocusedMarkerLeadToTheNearestHotspotOfTheDevicePosition() throws Exception {
		open();
		arriveAtSol(activity);
		activity.findViewById(R.id.getdirection).performClick();
		// The directions start later than the click, so the test polls until an activity has been
		// started.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals("http://maps.google.com/maps?dirflg=w&saddr=40.4169,-3.7035&daddr=40.417, -3.703",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
