/*
 * Fetches hotspot data and draws it as Google Maps markers, keeping each marker's icon in step
 * with three states: selected, focused and connected. loadHotSpots clears the map, adds a thinned
 * set of markers through distributeHotspots and rebuilds the markers, markerIDs and bssids
 * lookups. It then re-applies the connected, selected and focused states by BSSID, so they survive
 * a reload. Each state setter takes its icon from the HotspotMarker registered in
 * hotspotMarkerTable for the marker's key, checking the other states so that a connected marker
 * keeps a connected icon. getFonSpots parses node lists from URLs built by createURL and
 * createNonFonSpotsURL.
 */
package com.torsarix.wifi.map;

import android.content.Context;
import android.location.Location;

import com.torsarix.cm.lib.core.beans.Hotspot;
import com.torsarix.cm.lib.core.exceptions.MapException;
import com.torsarix.cm.lib.core.managers.CartoDBMapManager;
import com.torsarix.wifi.AppSingleton;
import com.torsarix.wifi.util.FONUtils;
import com.torsarix.wifi.util.JSONParser;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FonSpotsMap {

	private static String TAG = FonSpotsMap.class.getName();
	/**
	 * Filled by createURL: four %s corner strings for swLat, swLng, neLat and neLng, then an
	 * integer zoom.
	 */
	private static String FON_SPOTS_URL = "http://maps.hotspot-net.example/ajax/getNodes?swLat=%s&swLng=%s&neLat=%s&neLng=%s&zoom=%d&forceRefresh=1&filters=4095&status=1";
	/**
	 * Same corners as FON_SPOTS_URL, but the zoom is fixed in the text and the final %d takes a
	 * network id.
	 */
	private static String NON_FON_SPOTS_URL = "http://maps.hotspot-net.example/ajax/getNoFonNodes?swLat=%s&swLng=%s&neLat=%s&neLng=%s&zoom=15&forceRefresh=1&filters=4095&status=1&network=%d";

	public static final String TAG_ID = "id";
	public static final String TAG_LAT = "lat";
	public static final String TAG_LON = "lon";
	public static final String TAG_TID = "tid";
	public static final String TAG_BID = "bid";
	public static final String TAG_ADD = "add";

	/**
	 * A soft cap, since distributeHotspots turns it into a sampling step; the drawn count can
	 * exceed it.
	 */
	protected int maxFonSpots = 60;

	/**
	 * Markers of the latest load. loadHotSpots replaces the list rather than clearing it, and it
	 * stays null until the first non-null load, which setNearestFonSpot checks.
	 */
	protected List<Marker> markers;
	/**
	 * Maps a cleaned BSSID to its marker; when two hotspots clean to the same id, the later marker
	 * wins.
	 */
	protected Map<String, Marker> bssids = new HashMap<String, Marker>();
	/**
	 * Maps a marker to its hotspotMarkerTable key; every icon change reads it to find the marker's
	 * HotspotMarker.
	 */
	protected Map<Marker, Integer> markerIDs = new HashMap<Marker, Integer>();
	private String nearestAddress;

	protected GoogleMap map;
	
	private Marker selectedMarker;
	private Marker focusedMarker;

	/**
	 * Stored in cleaned form and kept across reloads, so loadHotSpots can mark the connected
	 * hotspot again on the new markers.
	 */
	private String connectedBSSID;

	private LatLng nearestFonSpot;
	private int nearestDistance;

	private Context context;
	private com.torsarix.cm.lib.core.managers.MapManager mapManager;

	/**
	 * Static, so every FonSpotsMap shares it and each instance's constructor rebuilds it.
	 */
	protected static HashMap<Integer, HotspotMarker> hotspotMarkerTable;

	public FonSpotsMap(Context ctx, GoogleMap map) {
		this.context = ctx;
		this.map = map;
		mapManager = new CartoDBMapManager(ctx);
		initHotspotTable();
	}

	/**
	 * Calls back with (false, null) when no best location is known or the manager throws
	 * MapException; otherwise it forwards the manager's result unchanged. The location comes from
	 * this package's MapManager singleton, not from the library MapManager held in mapManager.
	 */
	public void getNearestFonSpot(final com.torsarix.cm.lib.core.managers.MapManager.NearestHotspotCallback callback) {
		Location bestLocation = MapManager.getInstance().getCurrentBestLocation();
		if (bestLocation != null) {
			try {
				mapManager.getNearestHotspot(bestLocation, null, new com.torsarix.cm.lib.core.managers.MapManager.NearestHotspotCallback() {
					@Override
					public void onNearestHotspotObtained(boolean success, Hotspot nearestHotspot) {
						callback.onNearestHotspotObtained(success, nearestHotspot);
					}
				});
			} catch (MapException e) {
				callback.onNearestHotspotObtained(false, null);
			}
		} else {
			callback.onNearestHotspotObtained(false, null);
		}
	}

	/**
	 * Only keys present here produce markers; distributeHotspots skips any hotspot whose key has
	 * no entry.
	 */
	protected void initHotspotTable() {
		hotspotMarkerTable = new HashMap<Integer, HotspotMarker>();
		hotspotMarkerTable.put(new Integer(AppSingleton.FON_BID), new FonHotspotMarker());
		hotspotMarkerTable.put(new Integer(AppSingleton.KPN_TID), new KPNHotspotMarker());
	}
	
	public static String createNonFonSpotsURL(VisibleRegion region, int networkID) {

		// farRight fills the ne parameters and nearLeft fills the sw ones.
		LatLng cornerTop = region.farRight;
		LatLng cornerDown = region.nearLeft;

		Double doubleTopPointLatitude = cornerTop.latitude;
		Double doubleTopPointLongitude = cornerTop.longitude;

		Double doubleDownPointLatitude = cornerDown.latitude;
		Double doubleDownPointLongitude = cornerDown.longitude;

		return String.format(NON_FON_SPOTS_URL, doubleDownPointLatitude.toString(), doubleDownPointLongitude.toString(),
				doubleTopPointLatitude.toString(), doubleTopPointLongitude.toString(), networkID);
	}

	public static String createURL(VisibleRegion region) {

		LatLng cornerTop = region.farRight;
		LatLng cornerDown = region.nearLeft;

		Double doubleTopPointLatitude = cornerTop.latitude;
		Double doubleTopPointLongitude = cornerTop.longitude;

		Double doubleDownPointLatitude = cornerDown.latitude;
		Double doubleDownPointLongitude = cornerDown.longitude;

		// Always 15, whatever the camera's actual zoom.
		int defaultZoom = 15;

		return String.format(FON_SPOTS_URL, doubleDownPointLatitude.toString(), doubleDownPointLongitude.toString(),
				doubleTopPointLatitude.toString(), doubleTopPointLongitude.toString(), defaultZoom);
	}

	/**
	 * Returns the "add" array of the fetched JSON. It returns null when the fetch yields null or
	 * when there is no array under that key; in that case the JSONException is printed, not
	 * thrown.
	 */
	public JSONArray getFonSpots(String fonsUrl) {

		JSONObject json = JSONParser.getJSONFromUrl(fonsUrl);

		if (json == null)
			return null;

		JSONArray add = null;
		try {
			// Getting Array of nodes
			add = json.getJSONArray(TAG_ADD);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return add;

	}

	/**
	 * Non-Fon responses share the same "add" layout, so parsing is delegated unchanged.
	 */
	public JSONArray getNonFonSpots(String nonFonsUrl) {
		return getFonSpots(nonFonsUrl);
	}

	public void loadHotSpots(List<Hotspot> list) {

		// A null list leaves the current markers and states untouched.
		if (list != null) {

			// The states are remembered by BSSID before the clear, because the old Marker objects
			// leave both the map and the lookups.
			String selBssid = getBSSIDForMarker(selectedMarker);
			String focBssid = getBSSIDForMarker(focusedMarker);

			markers = new ArrayList<Marker>();
			markerIDs.clear();
			bssids.clear();

			try {
				// Any exception from here on is printed and ends the load with only the markers
				// added so far; this includes an unparsable key in distributeHotspots.
				map.clear();

				distributeHotspots(list);

				// Connected goes first because the selected and focused setters check
				// getConnectedMarker to choose connected icon variants.
				setConnectedMarker(connectedBSSID);
				
				// An old BSSID with no marker in the new load yields null, which clears that
				// state.
				setSelectedMarker(bssids.get(selBssid));
				setFocusedMarker(bssids.get(focBssid));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	protected void distributeHotspots(List<Hotspot> list) throws JSONException {

		int jump;

		// Example: 150 hotspots with maxFonSpots 60 give jump 2, drawing indices 0, 2, ..., 148,
		// which is 75 markers. 40 hotspots give jump 1, so all of them are drawn.
		if (list.size() > maxFonSpots) {
			jump = list.size() / maxFonSpots;
		} else {
			jump = 0;
		}

		if (jump == 0) {
			jump = 1;
		}

		for (int i = 0; i < list.size(); i = (i + jump)) {
			Hotspot hotspot = list.get(i);

			String id = hotspot.getID();
			double lat = hotspot.getLatitude();
			double lon = hotspot.getLongitude();
			int tid = hotspot.getTid();
			int bid = hotspot.getBid();
			
			LatLng posiion = new LatLng(lat, lon);
			
			// Non-Fon spots are keyed by their type id; Fon spots by "1001" + type id,
			// falling back to the plain Fon marker
			Integer key;
			if (bid == AppSingleton.NON_FON_BID) {
				key = tid;
			} else {
				// Concatenates digits, so tid 7 gives 10017. A negative tid yields text such as
				// "1001-7", which Integer.valueOf rejects with NumberFormatException.
				key = Integer.valueOf("1001"+tid);
				if (!hotspotMarkerTable.containsKey(key)) {
					key = AppSingleton.FON_BID;
				}
			}
			
			
			HotspotMarker hotspotMarker = hotspotMarkerTable.get(key);
			// A hotspot whose key has no table entry gets no marker, for example a non-Fon tid
			// that is not registered.
			if (hotspotMarker != null) {
				int resourceID = hotspotMarker.getMarkerIcon();
	
				MarkerOptions markerOpts = new MarkerOptions().position(posiion).title("Fon").snippet("Fon Spot")
						.icon(BitmapDescriptorFactory.fromResource(resourceID));
				Marker marker = map.addMarker(markerOpts);
	
				markers.add(marker);
				markerIDs.put(marker, key);
	
				// The BSSID is stored cleaned so that it matches the cleaned value that
				// setConnectedMarker looks up.
				id = FONUtils.cleanBSSID(id);
				bssids.put(id, marker);
	
			}
		}
	}

	public void setNearestFonSpot(Location lastGPSUpdate) {
		if (markers == null || markers.size() == 0 || lastGPSUpdate == null) {
			return;
		}

		double lat1 = lastGPSUpdate.getLatitude();
		double lon1 = lastGPSUpdate.getLongitude();

		// -1 means no distance yet; distanceBetween writes the metres into results[0].
		float dist = -1;
		Marker nearestMarker = null;
		float[] results = { 0 };
		for (int i = 0; i < markers.size(); i++) {
			Location.distanceBetween(lat1, lon1, markers.get(i).getPosition().latitude, markers.get(i).getPosition().longitude, results);

			if ((dist == -1) || results[0] < dist) {
				dist = results[0];
				nearestMarker = markers.get(i);
			}
		}

		// The cast truncates, so 123.9 m becomes 123. nearestMarker is non-null here because
		// markers is non-empty.
		nearestDistance = (int) dist;
		nearestFonSpot = nearestMarker.getPosition();

		nearestAddress = MapManager.getAddress(context, nearestMarker.getPosition().latitude, nearestMarker.getPosition().longitude);
	}

	public void replaceIcon(Marker marker, int resourceId) {
		if (marker != null) {
			marker.setIcon(BitmapDescriptorFactory.fromResource(resourceId));
		}
	}

	/**
	 * Reverse lookup by a linear scan of bssids. It returns null for a null marker or for one not
	 * in the latest load.
	 */
	private String getBSSIDForMarker(Marker marker) {
		String bssid = null;
		if (marker != null) {
			for (Map.Entry<String, Marker> entry : bssids.entrySet()) {
				if (marker.equals(entry.getValue())) {
					bssid = entry.getKey();
					break;
				}
			}
		}

		return bssid;
	}

	public int getNearestDistance() {
		return nearestDistance;
	}

	public GoogleMap getMap() {
		return map;
	}

	public String getNearestAddress() {
		return nearestAddress;
	}

	/**
	 * A null bssid means disconnect. Otherwise the cleaned id is stored even when no marker
	 * matches yet, so a later loadHotSpots can apply it.
	 */
	public void setConnectedMarker(String bssid) {
		
		if (bssid == null) {
			disconnect();
		} else {
			connectedBSSID = FONUtils.cleanBSSID(bssid);
			Marker con = bssids.get(connectedBSSID);

			if (con != null) {
				// con came from bssids of the current load, so markerIDs holds its key for the
				// unboxing.
				int connectedID = markerIDs.get(con);
				
				if(con.equals(focusedMarker)) {
					replaceIcon(con, hotspotMarkerTable.get(connectedID).getIconConnectedFocused());
				} else {
					replaceIcon(con, hotspotMarkerTable.get(connectedID).getIconConnected());
				}
			}
		}
	}

	public void disconnect() {
		// Read before connectedBSSID is cleared, because getConnectedMarker resolves the marker
		// through it.
		Marker con = getConnectedMarker();

		if (con != null) {
			// Restores the icon of the state the marker still has, with focused taking priority
			// over selected; otherwise the plain icon.
			if (con.equals(focusedMarker)) {
				int focusedID = markerIDs.get(focusedMarker);
				replaceIcon(focusedMarker, hotspotMarkerTable.get(focusedID).getIconFocused());
			} else if (con.equals(selectedMarker)) {
				int selectedID = markerIDs.get(selectedMarker);
				replaceIcon(selectedMarker, hotspotMarkerTable.get(selectedID).getIconSelected());
			} else {
				int connectedID = markerIDs.get(con);
				replaceIcon(con, hotspotMarkerTable.get(connectedID).getIcon());
			}

		}

		connectedBSSID = null;
	}

	public Marker getConnectedMarker() {
		Marker connected = null;
		if (bssids != null && connectedBSSID != null) {
			connected = bssids.get(connectedBSSID);
		}
		
		return connected;
	}

	public void unFocusMarker() {
		if (focusedMarker != null) {

			Integer focusedIDInteger = markerIDs.get(focusedMarker);

			if (focusedIDInteger != null) {

				int focusedID = focusedIDInteger.intValue();

				Marker connectedMarker = getConnectedMarker();

				// A focused marker that is also connected falls back to the connected icon, not
				// the plain one.
				if (focusedMarker.equals(connectedMarker)) {
					replaceIcon(focusedMarker, hotspotMarkerTable.get(focusedID).getIconConnected());
				} else {
					replaceIcon(focusedMarker, hotspotMarkerTable.get(focusedID).getIcon());
				}

			}

			focusedMarker = null;
		}
	}

	public void setFocusedMarker(Marker focusedMarker) {

		if (focusedMarker == null) {
			unFocusMarker();
		} else {
			// A marker not from the latest load has no key, so its icon is left alone, but it
			// still becomes the focused marker.
			Integer focusedMarkerIDInteger = markerIDs.get(focusedMarker);

			if (focusedMarkerIDInteger != null) {
				int focusedMarkerID = focusedMarkerIDInteger.intValue();
				if (focusedMarker.equals(getConnectedMarker())) {
					replaceIcon(focusedMarker, hotspotMarkerTable.get(focusedMarkerID).getIconConnectedFocused());
				} else {
					replaceIcon(focusedMarker, hotspotMarkerTable.get(focusedMarkerID).getIconFocused());
				}
			}

		}

		this.focusedMarker = focusedMarker;
	}

	public void unSelectMarker() {
		if (selectedMarker != null) {
			// Null for a marker of the cleared map (loadHotSpots), which has no icon to restore.
			Integer selectedID = markerIDs.get(selectedMarker);

			if (selectedID != null) {
				if (selectedMarker.equals(getConnectedMarker())) {
					replaceIcon(selectedMarker, hotspotMarkerTable.get(selectedID).getIconConnected());
				} else {
					replaceIcon(selectedMarker, hotspotMarkerTable.get(selectedID).getIcon());
				}
			}

			selectedMarker = null;
		}
	}

	public void setSelectedMarker(Marker selectedMarker) {
		if (selectedMarker != null) {
			// Precondition: selectedMarker must come from the latest load, because a missing key
			// cannot be unboxed to int.
			int selectedID = markerIDs.get(selectedMarker);

			if (selectedMarker.equals(getConnectedMarker())) {
				// A selected marker that is also connected uses the connected-focused icon, so
				// selection and focus look the same here.
				replaceIcon(selectedMarker, hotspotMarkerTable.get(selectedID).getIconConnectedFocused());
			} else {
				replaceIcon(selectedMarker, hotspotMarkerTable.get(selectedID).getIconSelected());
			}
		} else {
			unSelectMarker();
		}

		this.selectedMarker = selectedMarker;
	}

	public Marker getFocusedMarker() {
		return focusedMarker;
	}

	public boolean isFocused() {
		return focusedMarker != null;
	}
}
