/*
 * Shows a compass that points toward the nearest offline hotspots of the map passed in the intent,
 * with a sliding list of those hotspots. onCreate starts location updates, builds the sliding info
 * panel and, if both accelerometer and magnetometer exist, launches DisplayHotspotsTask; otherwise
 * it finishes. The task loads the map's hotspots off the UI thread and sorts them by distance from
 * the location known at creation. onPostExecute then fills the list, makes the nearest hotspot the
 * destination and registers the sensors. Each sensor event filters its reading and calls
 * updateCompass, which turns the readings, the magnetic declination and the bearing to the
 * destination into the compass angles; onResume and onPause restart and stop location and sensors
 * once a destination exists.
 */
package com.torsarix.wifi.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.torsarix.cm.lib.core.beans.Hotspot;
import com.torsarix.cm.lib.core.exceptions.MapException;
import com.torsarix.cm.lib.core.managers.CartoDBMapManager;
import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.R;
import com.torsarix.wifi.map.MapManager;
import com.torsarix.wifi.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CompassActivity extends FonActivity implements MapManager.ShowGpsAlertListener{
	private static final String TAG = CompassActivity.class.getName();

	/**
	 * One map per hotspot with keys id, distance, distance_text, long and lat; the task appends to
	 * it and sorts it in place, and the list on screen is a view of its first entries.
	 */
	protected ArrayList<HashMap<String, Object>> spots = new ArrayList<HashMap<String, Object>>();

	private View mainContainer;
	private TextView mapName,  spotsAround, distanceText, units;
	private ListView spotsList;
	private View infoPanel, infoHeader, compassContainer;
	private View handler;
	private int mapid;

	private CompassView compassView;
	private Sensor accelerometer, magnetometer; 
	private SensorManager sensorManager;
	protected Location currentLocation;

	private LocationManager locationManager;
	private ProgressBar progressBar;

	private SimpleAdapter dataAdapter;
	/**
	 * Whether the info panel is open; only doInfoPanelClick flips it.
	 */
	private boolean infoAbierto = false;
	private PanelAnimationListener panelListener;
	private Location myLoc, destinationLoc;

	/**
	 * Caps the list length: 20 hotspots show 8, while 3 hotspots show all 3.
	 */
	protected static final int MAX_FONSPOTS = 8;
	/**
	 * Count of every hotspot returned for the map, shown in the spots-around text even when the
	 * list is capped.
	 */
	protected int totalHotspots = 0;

	protected String name;

	private float distance;

	/**
	 * Set once the listeners are registered, so onPause unregisters only what was registered.
	 */
	private boolean sersorrunning;
	/** Between onResume and onPause. */
	private boolean resumed;

	/**
	 * With 0.5, each filtered value moves halfway toward the new reading.
	 */
	private static final float ALPHA = 0.5f; // smoothing factor of the low-pass filter
	private SlidingPanel slidingPanel;

	MapManager mapManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compass);

		// Navegación
		headerLayout = (ViewGroup)findViewById(R.id.header_layout);

		headerText = (TextView)headerLayout.findViewById(R.id.header_title);

		headerText.setText(R.string.offline_maps_title);

		//start location manager to check is GPS finded
		mapManager = MapManager.getInstance();

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		mapManager.startLocation(this, this, locationManager, null, null, true);

		// Best location known at creation, possibly null; the task measures all distances from
		// this fixed point and returns null when it is absent.
		currentLocation = MapManager.getInstance().getCurrentBestLocation();

		infoPanel = findViewById(R.id.info_panel);
		infoHeader = findViewById(R.id.info_header);
		compassContainer = findViewById(R.id.compass_container);
		mapName = (TextView) findViewById(R.id.map_name);
		spotsAround = (TextView) findViewById(R.id.spots_around);
		handler = findViewById(R.id.handler);
		mainContainer = findViewById(R.id.main_container);

		panelListener = new PanelAnimationListener(this);

		spotsList = (ListView) findViewById(R.id.spots_list);

		slidingPanel = new SlidingPanel(infoPanel, infoHeader, handler, mainContainer, compassContainer, panelListener);

		slidingPanel.setScrollableView(spotsList);

		slidingPanel.initializePanelAnimation();

		distanceText = (TextView) findViewById(R.id.distance);

		progressBar = (ProgressBar) findViewById(R.id.progressBarLoading);

		units = (TextView) findViewById(R.id.distance_unit);


		//Retrive map id sent from offline maps view
		mapid = getIntent().getExtras().getInt("mapid");

		name = getIntent().getExtras().getString("name");

		mapName.setText(name);

		//initialize the compass
		compassView = (CompassView) findViewById(R.id.compass);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		FonApp.getFonAnalytics().track("CompassActivity created");

		// getRotationMatrix needs both sensors, so without either one no hotspots are loaded and
		// the screen closes.
		if (accelerometer != null && magnetometer != null) {
			//Load the offline hotspots of this map
			new DisplayHotspotsTask().execute();
		} else {

			Toast.makeText(this, "No ORIENTATION Sensor", Toast.LENGTH_LONG).show();

			sersorrunning = false;

			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		FonApp.getFonAnalytics().track("CompassActivity started");
	}

	@Override
	protected void onResume() {

		super.onResume();
		resumed = true;

		// Both are set only in onPostExecute, so before the task finishes this does nothing and
		// onPostExecute starts location and sensors itself.
		if(destinationLoc != null && dataAdapter!=null){

			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			MapManager.getInstance().startLocation(this, null, locationManager, null, null, true);

			if (accelerometer != null && magnetometer != null) {

				sensorManager.registerListener(mySensorEventListener, accelerometer,
						SensorManager.SENSOR_DELAY_NORMAL);

				sensorManager.registerListener(mySensorEventListener, magnetometer,
						SensorManager.SENSOR_DELAY_NORMAL);

				sersorrunning = true;
			} 

		}

	}

	@Override
	public void showGpsDialog() {
		// Asks only when fine location is granted but the GPS provider is switched off.
		if(mapManager.isFineLocationGranted(this) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			showGpsAlert().show();
		}
	}

	/**
	 * Method to execute on click on INFO PANEL
	 * @param view
	 */
	public void doInfoPanelClick(View view) {
		// Reads the compass area's current height before each move so the panel travel matches the
		// laid-out view.
		slidingPanel.viewHeight = findViewById(R.id.compass_container).getHeight();

		// Opening moves the panel up by modifierY; closing calls moveInfo() with no offset.
		if (!infoAbierto) {
			infoAbierto = true;
			slidingPanel.moveInfo(-slidingPanel.modifierY);
		} else {
			infoAbierto = false;
			slidingPanel.moveInfo();
		}
	}

	private Dialog showGpsAlert() {
		return new AlertDialogWrapper.Builder(this)
		.setTitle(R.string.enable_gps)
		.setMessage(R.string.enable_gps_dialog)
		.setNegativeButton(R.string.negative_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//Nothing happened when pressing cancel button
			}
		})
		.setPositiveButton(R.string.enable_gps, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(settingsIntent);
			}
		})
		.create();
	}

	/**
	 * Does nothing until a location is known, and updates the dial only after both filtered
	 * readings exist and a rotation matrix can be built.
	 */
	private void updateCompass() {

		myLoc = mapManager.getCurrentBestLocation();

		if(myLoc != null){

			// destinationLoc is set in onPostExecute before any sensor is registered, so it is
			// non-null when events arrive.
			distance = myLoc.distanceTo(destinationLoc);

			distanceText.setText(Utils.getDistance(distance));

			// Picks the unit at 1000 m: 850 shows meters, 1200 shows kilometres.
			if(distance >= 1000){
				units.setText(R.string.kms);
			}else{
				units.setText(R.string.meters);
			}

			//Retrieving the declination depending on our current location. This value is used when calculating the angle.
			GeomagneticField geoField = new GeomagneticField(
					Double.valueOf(myLoc.getLatitude()).floatValue(),
					Double.valueOf(myLoc.getLongitude()).floatValue(),
					Double.valueOf(myLoc.getAltitude()).floatValue(),
					System.currentTimeMillis()
					);

			if (mags != null && accels != null) {
				// Returns false when no matrix can be built from the readings; the dial then keeps
				// its last state.
				boolean res = SensorManager.getRotationMatrix(Rx, I, accels, mags);

				if (res) {

					// Passing AXIS_X and AXIS_Y keeps the device's own axes, so outR equals Rx.
					SensorManager.remapCoordinateSystem(Rx,
							SensorManager.AXIS_X, SensorManager.AXIS_Y, outR);

					SensorManager.getOrientation(outR, values);

					float azimuth = Utils.toPositiveDegrees(values[0]);

					// Adding the declination turns the magnetic heading into a heading from true
					// north, the same reference bearingTo uses.
					azimuth += geoField.getDeclination();

					// bearingTo gives degrees east of true north in the range -180 to 180, so
					// negatives are shifted to 0–360.
					float bearTo = myLoc.bearingTo(destinationLoc);

					if (bearTo < 0) {
						bearTo = bearTo + 360;
					}

					// Angle from the heading to the target: bearing 30 and azimuth 90 give -60,
					// shifted to 300.
					float direction = bearTo - azimuth;

					if (direction < 0) {
						direction = direction + 360;
					}

					compassView.update(azimuth, direction);
				}
			}
		}
	}

	/**
	 * Scratch arrays reused by every update: getRotationMatrix fills Rx and I, and getOrientation
	 * writes azimuth, pitch and roll into values.
	 */
	final int matrix_size = 9;
	float[] Rx = new float[matrix_size]; // The x-axis is horizontal and points to the right, the y-axis is vertical and points up
	float[] outR = new float[matrix_size];
	float[] I = new float[matrix_size];
	float[] values = new float[3]; 

	/**
	 * Stay null until the first reading of each sensor, which lowPass stores unchanged.
	 */
	float[] mags = null;
	float[] accels = null;

	float[] orients = null;

	/**
	 * Updates output in place: with output 10, input 20 and ALPHA 0.5 the result is 15; a null
	 * output returns input itself as the starting value.
	 */
	protected float[] lowPass( float[] input, float[] output ) {
		if ( output == null ) return input;

		for ( int i=0; i<input.length; i++ ) {
			output[i] = output[i] + ALPHA * (input[i] - output[i]);
		}
		return output;
	}

	/**
	 * Reading in the sensor data and starting display update
	 */
	private SensorEventListener mySensorEventListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {

			Sensor sensor = event.sensor;

			switch (sensor.getType()) {

			case Sensor.TYPE_ORIENTATION:

				orients = event.values;

				break;

			case Sensor.TYPE_MAGNETIC_FIELD:

				// The clone matters because the first call stores the passed array itself, which
				// would otherwise be the event's own array.
				mags = lowPass(event.values.clone(), mags);

				break;

			case Sensor.TYPE_ACCELEROMETER:

				accels = lowPass(event.values.clone(), accels);
				
				break;
			}

			// Runs after every reading from either sensor.
			updateCompass();
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;

		// Stops location updates and releases the sensors only if they were registered.
		mapManager.onStop(locationManager);

		if (sersorrunning) {
			sensorManager.unregisterListener(mySensorEventListener);
		}
	}

	//Show progress bar while seeking records and show the nearest records in the list
	private class DisplayHotspotsTask extends AsyncTask<Void, Void, List<HashMap<String, Object>>> {

		@Override
		protected void onPreExecute() {

			// Clears the count and hides the unit while the progress bar shows.
			spotsAround.setText("");

			if (progressBar != null) {

				progressBar.setVisibility(View.VISIBLE);
				units.setVisibility(View.GONE);

			}

		}

		@SuppressWarnings("deprecation")
		@Override
		protected List<HashMap<String, Object>> doInBackground(Void... args) {

			com.torsarix.cm.lib.core.managers.MapManager coreMapManager;

			try {
				// A MapException from creating the manager or loading hotspots is printed and the
				// task returns null.
				coreMapManager = new CartoDBMapManager(getApplicationContext());

				List<Hotspot> offlineHotspots = coreMapManager.getOfflineHotspots(name);

				// An area without hotspots comes back as null.
				if (offlineHotspots == null) {
					return null;
				}

				// Counted before the location check, so the total is kept even when no distances
				// can be computed.
				totalHotspots = offlineHotspots.size();

				// Without a location the list stays empty and no destination is set, so onResume
				// never starts the sensors either.
				if(currentLocation==null){

					return null;

				}else{

					//distanceBetween() writes the computed distance into the first element of this array
					float[] results = new float[] {0};

					double startLatitude = currentLocation.getLatitude();
					double startLongitude = currentLocation.getLongitude();

					for(Hotspot point : offlineHotspots){

						Location.distanceBetween(startLatitude, startLongitude, point.getLatitude(), point.getLongitude(), results);

						HashMap<String, Object> map = new HashMap<String, Object>();

						// getID must parse as a whole number.
						map.put("id", Long.parseLong(point.getID()));

						map.put("distance", results[0]);

						// Chooses the text format at 1000 m: 450 uses n_meters, 2300 uses n_kms.
						map.put("distance_text", getResources().getString(results[0] < 1000 ? R.string.n_meters : R.string.n_kms, Utils.getDistance(results[0])));

						map.put("long", point.getLongitude());
						map.put("lat", point.getLatitude());

						spots.add(map);

					}

					// Ascending by distance, so index 0 is the nearest hotspot.
					Collections.sort(spots, new CustomComparator());

					int max = spots.size() < MAX_FONSPOTS ? spots.size() : MAX_FONSPOTS;

					// The returned list is a view backed by spots, not a copy.
					return spots.subList(0, max);

				}

			} catch (MapException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(final List<HashMap<String, Object>> hashMaps) {

			if (progressBar != null) {

				progressBar.setVisibility(View.GONE);
				units.setVisibility(View.VISIBLE);

			}

			// A null or empty result leaves the list, the count and the destination unset.
			if(hashMaps!=null && hashMaps.size()>0){

				try{

					spotsAround.setText(getResources().getString(
							R.string.n_spots_around, totalHotspots));

					int[] to = new int[] {R.id.spot_id, R.id.spot_distance};

					//Using simple adapter
					dataAdapter = new SimpleAdapter(CompassActivity.this, hashMaps, R.layout.spot_list_item, new String[] {"id", "distance_text"}, to);

					spotsList.setAdapter(dataAdapter);

					HashMap<String, Object> spot = hashMaps.get(0);

					// The nearest hotspot becomes the first destination; "text" only labels the
					// provider.
					destinationLoc = new Location("text");

					destinationLoc.setLatitude((Double) spot.get("lat"));

					destinationLoc.setLongitude((Double) spot.get("long"));

					// Shows the distance at once; the dial waits until both sensors have reported.
					updateCompass();

					spotsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> parent, View container, int position, long id) {

							// position indexes the same capped list the adapter shows.
							HashMap<String, Object> spot = hashMaps.get(position);

							destinationLoc = new Location("text");

							destinationLoc.setLatitude((Double) spot.get("lat"));

							destinationLoc.setLongitude((Double) spot.get("long"));

							updateCompass();

							// Toggles the panel, so a pick made from the open list closes it.
							doInfoPanelClick(null);
						}
					});

					// Left before the hotspots arrived: onResume starts location and sensors on return.
					if (!resumed) {
						return;
					}

					// Same start-up as onResume, needed because onResume ran before a destination
					// existed.
					LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

					MapManager.getInstance().startLocation(CompassActivity.this, null, locationManager, null, null, true);

					if (accelerometer != null && magnetometer != null) {
						sensorManager.registerListener(mySensorEventListener, accelerometer,
								SensorManager.SENSOR_DELAY_NORMAL);

						sensorManager.registerListener(mySensorEventListener, magnetometer,
								SensorManager.SENSOR_DELAY_NORMAL);

						sersorrunning = true;
					} 

				}catch(Exception e){
				}
			}
		}
	}

	/**
	 * Custom Comparator to compare the cast distance values of each hotspot
	 */
	public class CustomComparator implements Comparator<HashMap<String, Object>> {
		@Override
		public int compare(HashMap<String, Object> a, HashMap<String, Object> b) {

			// Unboxes the stored Float distances and orders them ascending.
			return ((Float) a.get("distance")).compareTo(((Float) b.get("distance")));
		}
	}
}
