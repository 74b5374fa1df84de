package com.torsarix.wifi.map;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.torsarix.util.permissions.PermissionsManagerImpl;
import com.torsarix.wifi.util.DLog;

import java.io.IOException;
import java.util.List;

/**
 * The device location for the map and compass screens, one per process: listens to the GPS and network
 * providers and keeps the best fix. At every fix the nearest hotspot on the map is worked out, and while
 * updateLocation is set the map camera follows the fix. Asks for the location permission when told to,
 * and then lets the ShowGpsAlertListener offer to turn GPS on. Addresses come from the Geocoder.
 */
public class MapManager implements LocationListener {

	public interface ShowGpsAlertListener {
		void showGpsDialog();
	}

	private static final String TAG = MapManager.class.getName();
	private static final int LOCATION_PERMISSION_REQUEST = 1;
	private static final long MIN_TIME_MS = 10000;
	private static final float MIN_DISTANCE_M = 10;
	private static final long TWO_MINUTES_MS = 2 * 60 * 1000;
	/** Below this zoom the camera is brought to FOLLOW_ZOOM when it follows a fix (hotspots load from 10 on). */
	private static final float MIN_FOLLOW_ZOOM = 10;
	private static final float FOLLOW_ZOOM = 15;

	private static MapManager instance;

	private Location currentBestLocation;
	private boolean updateLocation = true;
	private LocationManager locationManager;
	private ShowGpsAlertListener gpsAlertListener;
	private FonSpotsMap fonMap;

	public static MapManager getInstance() {
		if (instance == null) {
			instance = new MapManager();
		}
		return instance;
	}

	/**
	 * Starts (or restarts) the location updates for a screen. fonMap may be null (no map to follow);
	 * providerButton is not used. Without a location permission, the permission is asked for when
	 * askPermission is set, and the updates start from onRequestPermissionsResult.
	 */
	public void startLocation(Activity activity, ShowGpsAlertListener gpsAlertListener, LocationManager locationManager,
			Button providerButton, FonSpotsMap fonMap, boolean askPermission) {
		this.locationManager = locationManager;
		this.gpsAlertListener = gpsAlertListener;
		this.fonMap = fonMap;
		if (new PermissionsManagerImpl(activity).someLocationGranted()) {
			requestUpdates();
		} else if (askPermission) {
			ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION }, LOCATION_PERMISSION_REQUEST);
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == LOCATION_PERMISSION_REQUEST && locationManager != null) {
			for (int result : grantResults) {
				if (result == PackageManager.PERMISSION_GRANTED) {
					requestUpdates();
					return;
				}
			}
		}
	}

	private void requestUpdates() {
		try {
			locationManager.removeUpdates(this);
			List<String> providers = locationManager.getAllProviders();
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (providers.contains(provider)) {
					locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
					Location last = locationManager.getLastKnownLocation(provider);
					if (last != null) {
						onLocationChanged(last);
					}
				}
			}
		} catch (SecurityException e) {
			DLog.e(TAG, "no location permission", e);
			return;
		}
		if (gpsAlertListener != null) {
			gpsAlertListener.showGpsDialog();
		}
	}

	public void onStop(LocationManager locationManager) {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (isBetterLocation(location, currentBestLocation)) {
			currentBestLocation = location;
			if (fonMap != null && updateLocation) {
				GoogleMap map = fonMap.getMap();
				LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
				map.animateCamera(map.getCameraPosition().zoom < MIN_FOLLOW_ZOOM
						? CameraUpdateFactory.newLatLngZoom(position, FOLLOW_ZOOM) : CameraUpdateFactory.newLatLng(position));
			}
		}
		if (fonMap != null) {
			fonMap.setNearestFonSpot(currentBestLocation);
		}
	}

	/**
	 * A fix is better when there is none yet, when it is more than two minutes newer, or when it is newer
	 * or more accurate without being much less accurate.
	 */
	protected boolean isBetterLocation(Location location, Location best) {
		if (best == null) {
			return true;
		}
		long timeDelta = location.getTime() - best.getTime();
		if (timeDelta > TWO_MINUTES_MS) {
			return true;
		} else if (timeDelta < -TWO_MINUTES_MS) {
			return false;
		}
		float accuracyDelta = location.getAccuracy() - best.getAccuracy();
		boolean sameProvider = location.getProvider() == null ? best.getProvider() == null
				: location.getProvider().equals(best.getProvider());
		return accuracyDelta < 0 || (timeDelta > 0 && accuracyDelta == 0)
				|| (timeDelta > 0 && accuracyDelta <= 200 && sameProvider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	public Location getCurrentBestLocation() {
		return currentBestLocation;
	}

	public void setUpdateLocation(boolean updateLocation) {
		this.updateLocation = updateLocation;
	}

	public boolean isUpdateLocation() {
		return updateLocation;
	}

	public boolean isFineLocationGranted(Context context) {
		return new PermissionsManagerImpl(context).granted(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** The address lines of a position, joined by ", ", or null when the Geocoder has none. */
	public static String getAddress(Context context, double latitude, double longitude) {
		Address address = getFullAddress(context, latitude, longitude);
		if (address == null) {
			return null;
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			text.append(i == 0 ? "" : ", ").append(address.getAddressLine(i));
		}
		return text.toString();
	}

	public static Address getFullAddress(Context context, double latitude, double longitude) {
		try {
			List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
			return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
		} catch (IOException e) {
			DLog.e(TAG, "no address", e);
			return null;
		}
	}
}
