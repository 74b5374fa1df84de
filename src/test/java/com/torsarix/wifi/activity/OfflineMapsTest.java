/*
 * Tests offline maps across three screens: MapActivity saves the visible area's hotspots under a
 * checked name, OfflineMapsActivity lists saved areas and opens, deletes or leaves them, and
 * CompassActivity lists an area's hotspots by distance from the fix and points at the nearest.
 * Each test first signs in with location permission; saved areas are read back through
 * CartoDBMapManager.getOfflineRegions and can be created directly with HotspotsDB.insertSpots,
 * skipping the map. Dialogs and toasts are read from Robolectric's latest-dialog and latest-toast
 * records, so each check has to follow the action that raises them.
 */
package com.torsarix.wifi.activity;

import static com.obnonia.fon.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.torsarix.cm.lib.core.beans.Hotspot;
import com.torsarix.cm.lib.core.beans.OfflineRegion;
import com.torsarix.cm.lib.core.managers.CartoDBMapManager;
import com.torsarix.cm.lib.core.managers.HotspotsDB;
import com.torsarix.wifi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Offline maps (issue #8): saving the visible area from the map screen, the list of saved areas, and
 * the compass of one area; the hotspots come from the SQL API stand-in (stubs/server/pois.csv).
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapsTest {

	/** Hotspots aa-bb-cc-00-00-02 (nearest to SOL, 74 m) and -05 of pois.csv. */
	private static final Hotspot HOTEL = new Hotspot(40.4165, -3.7042), PARK = new Hotspot(40.4152, -3.7080);

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Stores the credentials, grants location and clears the MapManager singleton, so each
		// test starts with no fix.
		signedInWithLocation();
	}

	/**
	 * Reads the saved areas anew on each call, so assertions see whatever the screens have written
	 * so far.
	 */
	private List<OfflineRegion> regions() {
		return new CartoDBMapManager(app).getOfflineRegions();
	}

	/**
	 * insertSpots returns true when the area is stored; the test fails here otherwise.
	 */
	private void saveArea(String name, Hotspot... hotspots) {
		assertTrue(new HotspotsDB(app).insertSpots(name, Arrays.asList(hotspots)));
	}

	/** The map over Puerta del Sol with its hotspots shown. */
	private MapActivity mapAtSol() throws Exception {
		// The action resolves through the manifest to MapActivity; arriveAtSol then waits until
		// the five hotspots around Sol are counted.
		MapActivity map = launch(new Intent("com.obnonia.fon.MAP_ACTION"));
		arriveAtSol(map);
		return map;
	}

	/** Taps "save for offline", types the name and taps Save; gives the dialog. */
	private static MaterialDialog saveForOffline(MapActivity map, String name) {
		map.findViewById(R.id.map_download).performClick();
		idle();
		// Each tap opens a new dialog, so the latest dialog is the one just shown.
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.map_name_edit)).setText(name);
		// A refused name leaves the dialog open, so callers may still close it with the negative
		// button.
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		idle();
		return dialog;
	}

	/**
	 * Reads the message of the newest dialog, used for the alerts that appear instead of a save.
	 */
	private static String alertText() {
		return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
	}

	@Test
	public void theVisibleAreaIsSavedUnderANewName() throws Exception {
		MapActivity map = mapAtSol();
		// An empty name is refused with a toast while the dialog stays open, so it is dismissed
		// before the next attempt.
		MaterialDialog empty = saveForOffline(map, "");
		assertEquals("Enter a name for the area.", ShadowToast.getTextOfLatestToast());
		assertTrue(empty.isShowing());
		empty.getActionButton(DialogAction.NEGATIVE).performClick();

		MaterialDialog home = saveForOffline(map, "Home");
		// Saving runs in the background and the dialog closes only when it is done, so the regions
		// are read after that.
		waitFor(() -> !home.isShowing());
		assertEquals(1, regions().size());
		assertEquals("Home", regions().get(0).getName());
		assertEquals(5, regions().get(0).getNumHotspots());

		// A repeated name is refused and the region count stays at one.
		MaterialDialog again = saveForOffline(map, "Home");
		assertEquals("An area with this name already exists.", ShadowToast.getTextOfLatestToast());
		assertTrue(again.isShowing());
		assertEquals(1, regions().size());
	}

	@Test
	public void badNamesEmptyAndTooLargeAreasAreRefused() throws Exception {
		MapActivity map = mapAtSol();
		// My home in Madrid has 17 characters, over the 15 allowed; Home! then fails on the
		// exclamation mark.
		saveForOffline(map, "My home in Madrid").getActionButton(DialogAction.NEGATIVE).performClick();
		assertEquals("The name may have at most 15 characters.", ShadowToast.getTextOfLatestToast());
		saveForOffline(map, "Home!").getActionButton(DialogAction.NEGATIVE).performClick();
		assertEquals("Use only letters (a-z), numbers (0-9) and spaces.", ShadowToast.getTextOfLatestToast());

		cameraAt(map, new LatLng(10, 10), 15);
		MaterialDialog nowhere = saveForOffline(map, "Nowhere");
		// At 10,10 there are no hotspots; the alert appears only after the background check, so
		// the test waits for a dialog other than the name dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() != nowhere);
		assertEquals("There are no hotspots in this area.", alertText());

		// Zoom 11 shows far more ground than 15, and the save is refused; neither refused attempt
		// stores a region.
		cameraAt(map, SOL, 11);
		saveForOffline(map, "Madrid");
		assertEquals("The area is too large. Zoom in and try again.", alertText());
		assertTrue(regions().isEmpty());
	}

	/**
	 * Moves the camera and runs the looper so the visible area is the new one before the next
	 * save.
	 */
	private static void cameraAt(MapActivity map, LatLng target, float zoom) {
		map(map).animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
		idle();
	}

	@Test
	public void theListShowsEachAreaOpensItsCompassDeletesItAndReturnsToTheMap() throws Exception {
		// Stored directly, so the list opens with one row holding two hotspots.
		saveArea("Home", HOTEL, PARK);
		OfflineMapsActivity list = launch(new Intent("com.obnonia.fon.OFFLINEMAPS_ACTION"));
		ListView maps = (ListView) list.findViewById(R.id.map_list);
		View row = maps.getChildAt(0);
		assertEquals("Home", text(row, R.id.mapname_title));
		assertEquals("2 hotspots", text(row, R.id.mapspots_count));

		row.performClick();
		Intent compass = shadowOf(list).getNextStartedActivity();
		assertEquals("com.obnonia.fon.COMPASS_ACTION", compass.getAction());
		assertEquals("Home", compass.getStringExtra("name"));
		// The -1 default means a missing mapid extra fails the compare with the stored area's
		// numeric id.
		assertEquals(Integer.parseInt(regions().get(0).getId()), compass.getIntExtra("mapid", -1));

		// Deleting removes the row from the adapter and the area from storage.
		row.findViewById(R.id.map_delete).performClick();
		idle();
		assertEquals(0, maps.getAdapter().getCount());
		assertTrue(regions().isEmpty());

		// The add button starts the map with CLEAR_TOP and finishes the list screen.
		list.findViewById(R.id.add_button).performClick();
		Intent map = shadowOf(list).getNextStartedActivity();
		assertEquals("com.obnonia.fon.MAP_ACTION", map.getAction());
		assertTrue((map.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(list.isFinishing());
	}

	private static Intent compassOf(String name) {
		// Always mapid 1; the empty-area test pairs it with a name no saved area has.
		return new Intent("com.obnonia.fon.COMPASS_ACTION").putExtra("mapid", 1).putExtra("name", name);
	}

	private static ShadowSensorManager sensors() {
		// Shadow of the application's SensorManager, where sensors are added and registered
		// listeners inspected.
		return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
	}

	@Test
	public void theCompassListsTheNearestHotspotsAndPointsAtTheNearest() throws Exception {
		// The compass needs both an accelerometer and a magnetometer; without them it closes, as
		// the last test shows.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors().addSensor(accelerometer);
		sensors().addSensor(magnetometer);
		// The park is stored before the hotel, yet the list shows 74 m before 426 m, so rows come
		// sorted by distance.
		saveArea("Home", PARK, HOTEL);
		fixAt(SOL);
		List<Runnable> loading = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(loading::add); // the hotspots load when the test says
		ActivityController<com.obnonia.fon.CompassActivity> screen = Robolectric.buildActivity(
				com.obnonia.fon.CompassActivity.class, compassOf("Home")).setup();
		CompassActivity compass = screen.get();
		ListView spots = (ListView) compass.findViewById(R.id.spots_list);
		// Left before the hotspots arrive: the sensors are listened to only once the screen is back.
		screen.pause();
		loading.forEach(Runnable::run);
		idle();
		// No listener while paused and some after resuming: registration follows resume, not the
		// end of loading.
		assertTrue(sensors().getListeners().isEmpty());
		screen.resume();
		assertFalse(sensors().getListeners().isEmpty());
		assertEquals("2 hotspots around", text(compass, R.id.spots_around));
		assertEquals(2, spots.getAdapter().getCount());
		// From Sol the hotel is 74 m away and the park 426 m.
		assertEquals("74 m", text(spots.getChildAt(0), R.id.spot_distance));
		assertEquals("426 m", text(spots.getChildAt(1), R.id.spot_distance));

		// The device lies flat, its top towards magnetic north.
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 0, 0, 9.81f }).build());
		// A field with no east component and its horizontal part along the device's y axis gives a
		// magnetic heading of 0 for a device lying flat.
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
				.setValues(new float[] { 0, 22, -40 }).build());
		// The large readout shows the nearest hotspot's distance, split into number and unit.
		assertEquals("74", text(compass, R.id.distance));
		assertEquals("m", text(compass, R.id.distance_unit));
		Location here = new Location("test");
		here.setLatitude(SOL.latitude);
		here.setLongitude(SOL.longitude);
		Location hotel = new Location("test");
		hotel.setLatitude(HOTEL.getLatitude());
		hotel.setLongitude(HOTEL.getLongitude());
		// Declination at Sol at altitude 0 for the current time.
		float declination = new GeomagneticField((float) SOL.latitude, (float) SOL.longitude, 0,
				System.currentTimeMillis()).getDeclination();
		CompassView view = (CompassView) compass.findViewById(R.id.compass);
		// True heading = magnetic heading (0) plus the declination.
		assertEquals(declination, view.azimuth, 0.1f);
		// The needle angle is the bearing to the hotel from true north minus the declination;
		// adding 360 before the modulo keeps a negative bearing in 0..360.
		assertEquals((here.bearingTo(hotel) + 360 - declination) % 360, view.direction, 0.1f);
	}

	@Test
	public void withoutSensorsTheCompassSaysSoAndClosesAndAnEmptyAreaShowsNoHotspots() throws Exception {
		saveArea("Home", HOTEL);
		// With no sensors added, the compass shows a toast and finishes at once.
		CompassActivity withoutSensors = launch(compassOf("Home"));
		assertEquals("No ORIENTATION Sensor", ShadowToast.getTextOfLatestToast());
		assertTrue(withoutSensors.isFinishing());

		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		// A name with no saved area loads nothing: the spinner is hidden, the screen stays open
		// and the list never gets an adapter.
		CompassActivity empty = launch(compassOf("Nowhere"));
		waitFor(() -> empty.findViewById(R.id.progressBarLoading).getVisibility() == View.GONE);
		assertFalse(empty.isFinishing());
		assertEquals(null, ((ListView) empty.findViewById(R.id.spots_list)).getAdapter());
	}
}
