/*
 * Exercises the map screen's actions under Robolectric, with the XML shadow and a Wi-Fi manager
 * shadow that records disconnect(). Before each test the portal session is reset, the user is
 * signed in with location and the drop flag is cleared. After each test SDK_INT is put back,
 * because the log-in test lowers it. Services the screen starts are run by hand through
 * HotspotTestSupport, results that arrive later are polled with waitFor, and the portal status is
 * read back over HTTP to see whether a log-in took effect.
 */
package com.obnonia.fon;

import static com.obnonia.fon.HotspotTestSupport.*;
import static com.obnonia.fon.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.torsarix.cm.lib.core.managers.HttpUtils;
import com.torsarix.wifi.FONStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * The actions of the map screen (issue #7): hotspot log in and log off, speed test, directions, place search
 * (places stand-in, stubs/server/places.py), sharing. The app's screen (com.obnonia.fon.MapActivity) hides the
 * speed test and the log-off; those two run on the library's screen it builds on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowXml.class, MapActionsTest.DroppingWifiManager.class })
public class MapActionsTest {

	/** The device's Wi-Fi; it notes when the app drops the network. */
	@Implements(WifiManager.class)
	public static class DroppingWifiManager extends ShadowWifiManager {
		/**
		 * Static, so setUp must clear it; otherwise a drop recorded by an earlier test could
		 * satisfy a later assertion.
		 */
		static boolean dropped;

		@Implementation
		protected boolean disconnect() {
			// Returns true as a successful disconnect would; the base shadow's disconnect is not
			// called.
			dropped = true;
			return true;
		}
	}

	private com.torsarix.wifi.activity.MapActivity activity;
	// Read when the test instance is built, before any test changes SDK_INT, so tearDown restores
	// the real value.
	private final int sdk = Build.VERSION.SDK_INT;

	@Before
	public void setUp() throws Exception {
		resetPortal();
		signedInWithLocation();
		DroppingWifiManager.dropped = false;
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
	}

	/** The app's map screen, as the splash opens it (MAP_ACTION). */
	private void open() throws Exception {
		activity = launch(new Intent("com.obnonia.fon.MAP_ACTION"));
	}

	private void open(Class<? extends Activity> screen) {
		// Launches the named class with the MAP_ACTION intent instead of resolving the action,
		// which would pick the app's own screen.
		activity = launch(screen, new Intent("com.obnonia.fon.MAP_ACTION"));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private LatLng camera() {
		return map(activity).getCameraPosition().target;
	}

	private boolean cameraAt(LatLng position) {
		// Exact double comparison: waitFor polls this until the camera comes to rest on these very
		// coordinates, so a camera that is still moving reads false.
		return camera().latitude == position.latitude && camera().longitude == position.longitude;
	}

	private void gpsOn() {
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	private Intent nextActivity() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The device is on this Wi-Fi network only (no mobile data). */
	private static void onWifi(String ssid, String bssid) {
		associate(ssid, bssid);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks mobile data disconnected so that the screen reports a Wi-Fi connection rather than
		// mobile data.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void logInToAHotspotFromThePanelThenLogOff() throws Exception {
		// the connect service acts before Android 6 only (later the system joins the saved hotspots)
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
		onWifi("HomeNet", "00:11:22:33:44:55");
		inRange("HOTSPOTS_FREE", "aa:bb:cc:00:00:02", "[ESS]");
		open(com.torsarix.wifi.activity.MapActivity.class);
		// Drains the start requests the screen made while opening, so the runNextStartedService
		// call below runs the request from the log-in click.
		while (shadowOf(app()).getNextStartedService() != null) {
			// what the screen started on its own
		}
		assertEquals("Connected to Wi-Fi", text(R.id.conn_type));
		assertEquals("Log in to the hotspot", text(R.id.login_text));

		CheckBox login = (CheckBox) activity.findViewById(R.id.login);
		login.performClick();
		assertEquals("Connecting…", text(R.id.login_text));
		Intent connect = runNextStartedService();
		assertEquals("com.obnonia.fon.ROUTER_CONNECT_ACTION", connect.getAction());
		assertTrue(connect.getBooleanExtra("EXTRA_AUTOCONNECT", false));
		// The connect service enabled a configured network. Its id, the first element of
		// getLastEnabledNetwork, must belong to the hotspot in range, whose SSID is stored in
		// quotes.
		assertEquals("\"HOTSPOTS_FREE\"", wifiManager().getConfiguredNetworks().stream()
				.filter(c -> c.networkId == shadowOf(wifiManager()).getLastEnabledNetwork().first)
				.findFirst().get().SSID);

		// Plays the system joining that hotspot: the state broadcast reaches the receivers and
		// each service it starts is run, after which the portal status must read CONNECTED.
		join("HOTSPOTS_FREE", "aa:bb:cc:00:00:02");
		assertEquals("Connected to a hotspot", text(R.id.conn_type));
		assertEquals("Log off the hotspot", text(R.id.login_text));
		assertTrue(login.isChecked() && login.isEnabled());
		assertEquals("CONNECTED", HttpUtils.getUrl("http://status.hotspots.example/android.txt").getContent());

		login.performClick();
		// The log-off result is polled rather than read at once; after it shows, the status, the
		// Wi-Fi drop and the portal session are checked.
		waitFor(() -> "Disconnecting…".equals(text(R.id.login_text)));
		assertEquals(FONStatus.DISCONNECTED, FONStatus.getStatus(app()));
		assertTrue(DroppingWifiManager.dropped);
		assertNotEquals("CONNECTED", HttpUtils.getUrl("http://status.hotspots.example/android.txt").getContent());
	}

	@Test
	public void theSpeedTestShowsTheMbpsAndItsBandOrTheRetryText() throws Exception {
		onWifi("HomeNet", "00:11:22:33:44:55");
		open(com.torsarix.wifi.activity.MapActivity.class);
		assertEquals("Connected to Wi-Fi", text(R.id.conn_type));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.speed_test).getVisibility());
		activity.findViewById(R.id.speed_test_button).performClick();
		assertEquals("Testing the speed…", text(R.id.test_result_text));
		waitFor(() -> text(R.id.test_result_text).contains("Mbps"));
		// Rate with two decimals, then the retry prompt on two lines, e.g. "12.34 Mbps\nTap to
		// test\nagain". The first argument shows the actual text if the match fails.
		assertTrue(text(R.id.test_result_text), text(R.id.test_result_text).matches("\\d+\\.\\d\\d Mbps\\nTap to test\\nagain"));
		ImageView band = (ImageView) activity.findViewById(R.id.test_result_background);
		// a download over the loopback is faster than 1 Mbps: the top band
		assertEquals(R.drawable.test4, shadowOf(band.getDrawable()).getCreatedFromResId());

		ProxySelector system = ProxySelector.getDefault();
		// Routes only the speed-test host through an HTTP proxy on loopback port 1, where the
		// connection is expected to fail. Other hosts keep the system selector, so the rest of the
		// app still reaches its servers.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// the speed-test server cannot be reached
				return !"speedtest.hotspots.example".equals(uri.getHost()) ? system.select(uri)
						: Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
		try {
			activity.findViewById(R.id.test_result).performClick();
			waitFor(() -> text(R.id.test_result_text).startsWith("The connection failed."));
		} finally {
			// Restores the default even if waitFor fails, because ProxySelector's default is
			// shared by the whole JVM and would affect later tests.
			ProxySelector.setDefault(system);
		}
		assertEquals("The connection failed.\nTap to try again.", text(R.id.test_result_text));
		// After a failure the speed band image is cleared.
		assertNull(band.getDrawable());
	}

	@Test
	public void directionsLeadToTheTappedHotspot() throws Exception {
		open();
		fixAt(SOL);
		tapTheHotel(activity);
		activity.findViewById(R.id.getdirection).performClick();
		Intent directions = nextActivity();
		// The URL carries the fixed position as saddr and the tapped hotel as daddr, and the
		// intent must be bound to the maps app's package.
		assertEquals("http://maps.google.com/maps?dirflg=w&saddr=40.4169,-3.7035&daddr=40.4165, -3.7042",
				directions.getDataString());
		assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
	}

	@Test
	public void withoutAFixDirectionsAskForGpsAndTheNearestHotspotPathShowsNoHint() throws Exception {
		gpsOn();
		open();
		activity.findViewById(R.id.getdirection).performClick();
		idle();
		// With neither a fix nor a focused marker, the first click must show no toast and no
		// dialog.
		assertNull(ShadowToast.getLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		// Puts the hotel marker on screen so it can be tapped; the device still has no fix.
		map(activity).animateCamera(CameraUpdateFactory.newLatLngZoom(SOL, 15));
		tapTheHotel(activity);
		activity.findViewById(R.id.getdirection).performClick();
		// With a focused marker and no fix, the click opens the GPS dialog and starts no activity.
		assertEquals("Turn on GPS", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
		assertNull(nextActivity());
	}

	/** Types the text into the search box and picks the first suggestion the places service gives. */
	private void searchAndPick(String typed, String suggestion) throws Exception {
		AutoCompleteTextView search = (AutoCompleteTextView) activity.findViewById(R.id.search);
		search.requestFocus();
		search.setText(typed);
		// Suggestions come from the places service over the network, so the adapter is polled
		// until it fills.
		waitFor(() -> search.getAdapter().getCount() > 0);
		assertEquals(suggestion, search.getAdapter().getItem(0).toString());
		// Robolectric's window never reports itself visible, so the framework neither opens nor lays out the list:
		// it is opened here and its first row tapped
		search.showDropDown();
		ListView rows = ((ListPopupWindow) ReflectionHelpers.getField(search, "mPopup")).getListView();
		// Clicking row 0 runs the text view's item-click handling, as a user's tap on the first
		// suggestion would.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
	}

	@Test
	public void aPickedPlaceMovesTheCameraAndCancelReturnsToTheUser() throws Exception {
		open();
		fixAt(SOL);
		searchAndPick("pl", "Plaza Mayor, Madrid");
		// The pick moves the camera to the place's coordinates; this is polled because the lookup
		// and the animation finish later.
		waitFor(() -> cameraAt(new LatLng(40.4155, -3.7074)));
		assertEquals("Plaza Mayor, Madrid", text(R.id.map_download_text1));
		View cancel = activity.findViewById(R.id.search_cancel);
		assertEquals(View.VISIBLE, cancel.getVisibility());

		cancel.performClick();
		idle();
		// With a fix, cancelling brings the camera back to the device position and swaps the
		// cancel button for the menu button.
		assertTrue(cameraAt(SOL));
		assertEquals(View.GONE, cancel.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_button).getVisibility());
	}

	@Test
	public void cancellingASearchWithoutAFixKeepsThePlace() throws Exception {
		open();
		searchAndPick("da", "Dam Square, Amsterdam");
		waitFor(() -> cameraAt(new LatLng(52.3731, 4.8926)));
		activity.findViewById(R.id.search_cancel).performClick();
		idle();
		// Without a fix there is no position to return to, so the camera stays on the picked
		// place.
		assertTrue(cameraAt(new LatLng(52.3731, 4.8926)));
	}

	@Test
	public void sharingOpensTheSharePagesOrAShareApp() throws Exception {
		open();
		// A touch at (5, 5), inside the button's bounds, opens the menu before the share buttons
		// are clicked.
		tap(activity.findViewById(R.id.menu_button), new Point(5, 5));
		activity.findViewById(R.id.twitter_button).performClick();
		// While no app handles plain-text ACTION_SEND, each share button opens a web page. Its
		// text and URL are percent-encoded: spaces as %20, brackets as %5B and %5D.
		assertEquals("https://twitter.com/intent/tweet?source=webclient&text="
				+ "I%20find%20Wi-Fi%20hotspots%20near%20me%20with%20this%20app.", nextActivity().getDataString());
		activity.findViewById(R.id.google_button).performClick();
		assertEquals("https://plus.google.com/share?url=http%3A%2F%2Fhotspot-share.example",
				nextActivity().getDataString());
		activity.findViewById(R.id.facebook_button).performClick();
		assertEquals("http://m.facebook.com/sharer.php?u=hotspot-share.example&p%5Burl%5D=http%3A%2F%2Fhotspot-share.example"
				+ "&p%5Bdescription%5D=I%20find%20Wi-Fi%20hotspots%20near%20me%20with%20this%20app.",
				nextActivity().getDataString());

		ResolveInfo shareApp = new ResolveInfo();
		shareApp.activityInfo = new ActivityInfo();
		shareApp.activityInfo.packageName = "org.example.twitclient";
		shareApp.activityInfo.name = "org.example.twitclient.Compose";
		shareApp.activityInfo.applicationInfo = new ApplicationInfo();
		shareApp.activityInfo.applicationInfo.packageName = "org.example.twitclient";
		// Registers one app for plain-text ACTION_SEND. From here on the same button must send the
		// text straight to that app's component instead of opening a page.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("text/plain"), shareApp);
		activity.findViewById(R.id.twitter_button).performClick();
		Intent send = nextActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("org.example.twitclient.Compose", send.getComponent().getClassName());
		assertEquals("I find Wi-Fi hotspots near me with this app.", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
