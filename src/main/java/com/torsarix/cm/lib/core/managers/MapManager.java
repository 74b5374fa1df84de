/*
 * Finds and stores hotspots for a map. Subclasses supply the online queries getHotspots and
 * getPremiumHotspots, and this class builds nearest-hotspot lookups and offline storage on top of
 * them. getNearestHotspot turns a location into a bounding box, asks getHotspots for it and picks
 * the closest result, while saveOfflineHotspots writes downloaded hotspots into mHotspotsDB under
 * an area name. The offline read, delete and list methods work directly on mHotspotsDB cursors, so
 * the setters must supply the database before any of them run.
 */
package com.torsarix.cm.lib.core.managers;

import android.database.Cursor;
import android.location.Location;

import com.dorvirio.CartoDBClientIF;
import com.torsarix.cm.lib.core.beans.Hotspot;
import com.torsarix.cm.lib.core.beans.HotspotArea;
import com.torsarix.cm.lib.core.beans.OfflineRegion;
import com.torsarix.cm.lib.core.exceptions.MapException;
import com.torsarix.cm.lib.core.utils.DLog;

import java.util.ArrayList;
import java.util.List;

public abstract class MapManager {

	public final static String RESIDENTIAL = "Residential";
	public final static String PARTNER = "Partner";
	public final static String PARTNER_PREMIUM = "Partner Premium";
	public final static String MERCHANT = "Merchant";
	private final static String TAG = MapManager.class.getCanonicalName();
	
	/**
	 * saveOfflineHotspots treats a null or empty list received here as an area with no hotspots.
	 */
	public interface HotspotsForRegionDownloadCallback {
		void onHotspotsForRegionDownloaded(List<Hotspot> downloadedHotspots);
	}
	
	/**
	 * Receives one OfflineSaveResult each time the download callback inside saveOfflineHotspots
	 * runs.
	 */
	public interface HotspotsForRegionSavedCallback {
		void onHotspotsForRegionSaved(OfflineSaveResult result);
	}
	
	public interface NearestHotspotCallback {
		// If the request failed(f.e. because there are no hotspots in range), the
		// @success parameter will be false. The second parameter will be null in
		// this case.
		// @success is true -> nearest hotspot is filled in @nearestHotspot
		// @success is false -> the request failed for some reason and @success is notified
		void onNearestHotspotObtained(boolean success, Hotspot nearestHotspot);
	}
	
	/**
	 * These collaborators are supplied through the protected setters below; the offline methods
	 * dereference mHotspotsDB, so it has to be set first.
	 */
	protected InternetFetcher mInternetFetcher;
	protected HotspotsDB mHotspotsDB; 
	protected CartoDBClientIF mCartoDBClient; 

	public abstract void getPremiumHotspots(HotspotArea hotspotsArea, List<String> partnerIDs, HotspotsForRegionDownloadCallback callback) throws MapException;
	/**
	 * Results come back through the callback, not as a return value.
	 */
	public abstract void getHotspots(HotspotArea hotspotArea, HotspotsForRegionDownloadCallback callback) throws MapException;

	/**
	 * Gets nearest hotspot from the user current location. Radius is 0.5
	 * kilometers.
	 */
	public void getNearestHotspot(final Location location,
								final List<Integer> partnerIDs,
								final NearestHotspotCallback callback) throws MapException {
		/* Radius size is 0.5 kilometers */
		getHotspotsInsideCircle(location, 0.5, partnerIDs, new HotspotsForRegionDownloadCallback() {
			
			@Override
			public void onHotspotsForRegionDownloaded(List<Hotspot> downloadedHotspots) {
				// Runs when the download finishes; the static overload picks the closest
				// downloaded hotspot and reports it to the caller's callback.
				MapManager.getNearestHotspot(downloadedHotspots, location, callback);
			}
		});
	}
	
	/**
	 * Scans every saved offline region in turn and calls the callback once per region with that
	 * region's nearest hotspot, so a caller with three regions gets three calls. A region whose
	 * lookup throws MapException is logged and skipped, and with no regions the callback is never
	 * called.
	 */
	public void getNearestOfflineHotspot(final Location location, final NearestHotspotCallback callback) throws MapException {
		List<OfflineRegion> offlineRegions =  getOfflineRegions();
		for (OfflineRegion offlineRegion : offlineRegions) {
			try {
				List<Hotspot> offlineHotspots = getOfflineHotspots(offlineRegion.getName());
				final double latitude = location.getLatitude();
				final double longitude = location.getLongitude();
				// -1 marks that no distance has been recorded yet, since real distances are never
				// negative.
				float minDistance = -1;
				float distance[] = new float[] {0};
				Hotspot nearestHotspot = null;
				for (Hotspot currentHotspot : offlineHotspots) {
					Location.distanceBetween(latitude, longitude, currentHotspot.getLatitude(), currentHotspot.getLongitude(), distance);
					if ((minDistance == -1) || distance[0] < minDistance) {
						minDistance = distance[0];
						nearestHotspot = currentHotspot;
					}
				}
				if (nearestHotspot != null) {
					nearestHotspot.setDistance(minDistance);
					callback.onNearestHotspotObtained(true, nearestHotspot);
				} else {
					callback.onNearestHotspotObtained(false, null);
				}
			} catch (MapException e) {
				DLog.e("Exception", "Exception", e);
			}
		}
	}
	
	/**
	 * Downloads the hotspots for hotspotArea and stores them under areaName inside the callback.
	 * The outcome reaches the caller only through the saved callback, as one of the three
	 * OfflineSaveResult values.
	 */
	public void saveOfflineHotspots(final String areaName, final HotspotArea hotspotArea, final HotspotsForRegionSavedCallback callback) throws MapException {
		getHotspots(hotspotArea, new HotspotsForRegionDownloadCallback() {

			@Override
			public void onHotspotsForRegionDownloaded(List<Hotspot> downloadedHotspots) {
				if (downloadedHotspots == null || downloadedHotspots.size() == 0) {
					Logger.logDebug(TAG, "The area couldn't be saved because there are no hotspots in it.");
					callback.onHotspotsForRegionSaved(OfflineSaveResult.OFFLINE_SAVE_RESULT_AREA_WITHOUT_HOTSPOTS);
					return;
				}
				
				// A false from insertSpots becomes OFFLINE_SAVE_RESULT_ERROR, and success is
				// reported only after the insert returns true.
				if (mHotspotsDB.insertSpots(areaName, downloadedHotspots) == false) {
					Logger.logDebug(TAG, "There was a problem trying to add hotspots to the DB.");
					callback.onHotspotsForRegionSaved(OfflineSaveResult.OFFLINE_SAVE_RESULT_ERROR);
					return;
				}
				
				callback.onHotspotsForRegionSaved(OfflineSaveResult.OFFLINE_SAVE_RESULT_SUCCESS);
			}
		});
	}
	
	public List<Hotspot> getOfflineHotspots(String areaName) throws MapException {
		List<Hotspot> result = null;
		
		Cursor cursor = mHotspotsDB.getHotspotsForRegion(areaName);
		if (cursor == null) {
			result = null;
		} else {
			// Returns null both when the database gives no cursor and when the cursor has no rows;
			// otherwise it returns a non-empty list.
			if (cursor.moveToFirst()) {
				result = new ArrayList<Hotspot>();
				do {
					// Columns are read by position as strings: 0 id, 1 longitude, 2 latitude, 3
					// tid, 4 bid, 5 address. Longitude comes before latitude here, while the
					// Hotspot constructor takes latitude first.
					String id = cursor.getString(0);
					double longitude = Double.parseDouble(cursor.getString(1));
					double latitude = Double.parseDouble(cursor.getString(2));
					// parseDouble and parseInt throw an unchecked NumberFormatException on
					// non-numeric text, which propagates out of this method.
					int tid = Integer.parseInt(cursor.getString(3));
					int bid = Integer.parseInt(cursor.getString(4));
					
					Hotspot hotspot = new Hotspot(latitude, longitude);
					hotspot.setTid(tid);
					hotspot.setBid(bid);
					hotspot.setAddress(cursor.getString(5));
					hotspot.setID(id);
					result.add(hotspot);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return result;
	}
	
	/**
	 * Turns a false from deleteRegion into a MapException, so callers learn of the failure only
	 * through the exception.
	 */
	public void deleteOfflineHotspots(String areaName) throws MapException {
		if (mHotspotsDB.deleteRegion(areaName) == false) {
			throw new MapException("Error while trying to remove an offline region.");
		}
	}
	
	/**
	 * Reads columns 0 region id, 1 name and 2 hotspot count; with no rows the result is an empty
	 * list.
	 */
	public List<OfflineRegion> getOfflineRegions() {
		List<OfflineRegion> result = new ArrayList<OfflineRegion>();
		Cursor cursor = mHotspotsDB.getRegions();
		if (cursor.moveToFirst()) {
			do {
				String regionID = cursor.getString(0);
				String name = cursor.getString(1);
				long numOfHotspots = cursor.getLong(2);
				OfflineRegion offlineRegion = new OfflineRegion(regionID, name, numOfHotspots);
				result.add(offlineRegion);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return result;
	}

	
	/**
	 * A null or empty name returns false without querying the database.
	 */
	public boolean existsAreaName(String areaname) {
		boolean result = false;
		if (areaname != null && areaname.length() != 0) {
			result = mHotspotsDB.existsLocation(areaname);
		}
		return result;
	}
	////////////////////////////End API/////////////////////////////
	
	protected void setInternetFetcher(InternetFetcher internetFetcher) {
		this.mInternetFetcher = internetFetcher;
	}
	
	protected void setHotspotsDB(HotspotsDB hotspotsDB) {
		this.mHotspotsDB = hotspotsDB;
	}
	
	/**
	 * Does a linear scan that keeps the smallest distance, with distanceBetween writing metres
	 * into distance[0]. Only a strictly smaller distance replaces the current best, so distances
	 * 120, 80, 80 select the second hotspot at 80. An empty list reports false with null.
	 */
	protected static void getNearestHotspot(List<Hotspot> downloadedHotspots,
												Location location,
												NearestHotspotCallback callback) {
		final double latitude = location.getLatitude();
		final double longitude = location.getLongitude();
		float minDistance = -1;
		float distance[] = new float[] {0};
		Hotspot nearestHotspot = null;
		for (Hotspot currentHotspot : downloadedHotspots) {
			Location.distanceBetween(latitude, longitude, currentHotspot.getLatitude(), currentHotspot.getLongitude(), distance);
			if ((minDistance == -1) || distance[0] < minDistance) {
				minDistance = distance[0];
				nearestHotspot = currentHotspot;
			}
		}
		if (nearestHotspot != null) {
			nearestHotspot.setDistance(minDistance);
			callback.onNearestHotspotObtained(true, nearestHotspot);
		} else {
			callback.onNearestHotspotObtained(false, null);
		}
	
	}
	
	protected void setCartoDBClient(CartoDBClientIF cartoDBClient) {
		this.mCartoDBClient = cartoDBClient;
	}
	
	/**
	 * The north-east and south-west corners lie radius km from the centre along the diagonals, so
	 * with radius 0.5 each side of the box is about 0.5 × √2 ≈ 0.707 km, with the centre at its
	 * midpoint.
	 */
	protected void getHotspotsInsideCircle(Location latlng,
										double radius,
										List<Integer> partnerstypes,
										HotspotsForRegionDownloadCallback callback) throws MapException {
		// radius is in kilometres. Headings are degrees clockwise from north, so 45 gives the
		// north-east corner and 225 the south-west.
		Location northeastCornerLocation = getDestination(latlng, 45, radius);
		Location southwestCornerLocation =  getDestination(latlng, 225, radius);


		HotspotArea hotspotsArea = new HotspotArea(northeastCornerLocation.getLatitude(), 
											northeastCornerLocation.getLongitude(), 
											southwestCornerLocation.getLatitude(), 
											southwestCornerLocation.getLongitude());
		getHotspots(hotspotsArea, callback);
	}
	
	// Get offset position from a location
	// Distance in kilometers, heading in degrees
	private Location getDestination(Location location, double heading, double distance){
		 // Uses the spherical destination-point formula with an Earth radius of 6371 km. d is the
		 // angular distance, so 0.5 km gives 0.5 / 6371 ≈ 0.0000785 radians.
		 int R = 6371;
		 double d = distance / R;
		 // The heading is converted in place, so after this line the parameter holds radians, not
		 // degrees.
		 heading = toRad(heading);
		 double lat1 = toRad(location.getLatitude());
		 double lon1 = toRad(location.getLongitude());
		 double lat2 = Math.asin( Math.sin(lat1)*Math.cos(d) + Math.cos(lat1)*Math.sin(d)*Math.cos(heading) );
		 double lon2 = lon1 + Math.atan2(Math.sin(heading)*Math.sin(d)*Math.cos(lat1), Math.cos(d)-Math.sin(lat1)*Math.sin(lat2));
		 // Wraps the longitude into the range from -π up to π; for example, 3.2 rad becomes (3.2 +
		 // 9.4248) mod 6.2832 − π ≈ −3.083 rad.
		 lon2 = (lon2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI;
		 
		 // The provider string only labels the Location; here it just carries the computed
		 // coordinates.
		 Location newloc = new Location("provider"); 
			newloc.setLatitude(toDeg(lat2)); 
			newloc.setLongitude(toDeg(lon2));

		 return newloc;
	}	
		
	// Degrees to radians
	private double toRad(double degree) {
		 return (Math.PI * degree) / 180.0;
	}
	
	// Radians to degrees
	private double toDeg(double rad) {
		 return (180.0 * rad)/Math.PI;
	}


}
