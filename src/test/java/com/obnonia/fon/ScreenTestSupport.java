package com.obnonia.fon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.torsarix.wifi.map.MapManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the screen tests: opening a screen by its action, running the main looper, and for the map
 * screens a signed-in user with the location permission, a GPS fix, the map stand-in and taps on it.
 */
public final class ScreenTestSupport {

	public static final LatLng SOL = new LatLng(40.4169, -3.7035);
	/** Hotspot aa-bb-cc-00-00-02 of pois.csv. */
	public static final LatLng HOTEL = new LatLng(40.4165, -3.7042);

	/** Starts the activity that the intent's action resolves to, as startActivity would. */
	public static <T extends Activity> T launch(Intent intent) throws Exception {
		String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		return launch(Class.forName(name).asSubclass(Activity.class), intent);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Class<? extends Activity> screen, Intent intent) {
		T activity = (T) Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true).get();
		idle();
		return activity;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** Runs the main looper until the condition holds (background requests to the stand-ins end on it). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(50);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** alice/secret stored and the location permission granted, in a new process: no fix yet. */
	public static void signedInWithLocation() throws Exception {
		HotspotTestSupport.storeCredentials("alice", "secret");
		// MapActivity's background rules update then writes no configuration while onResume reads the
		// credentials from it.
		HotspotTestSupport.storeBundledRulesAsNewest();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		ReflectionHelpers.setStaticField(MapManager.class, "instance", null);
	}

	/** GPS on and a fix at this position. */
	public static void fixAt(LatLng position) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(position.latitude);
		location.setLongitude(position.longitude);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(location);
		idle();
	}

	/** Arrives at Puerta del Sol; the map follows and shows its five hotspots. */
	public static void arriveAtSol(Activity map) throws InterruptedException {
		fixAt(SOL);
		waitFor(() -> text(map, R.id.map_download_text2).equals("5 hotspots"));
	}

	/** Taps the hotel's marker once the hotspots around Sol are on the map. */
	public static void tapTheHotel(FragmentActivity activity) throws InterruptedException {
		waitFor(() -> "5 hotspots".equals(text(activity, R.id.map_download_text2)));
		Point hotel = map(activity).getProjection().toScreenLocation(HOTEL);
		tap(activity.findViewById(R.id.map), new Point(hotel.x, hotel.y - 5));
	}

	public static GoogleMap map(FragmentActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	public static void tap(View view, Point point) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
		idle();
	}

	private ScreenTestSupport() {
	}
}
