/*
 * Fetches Wi-Fi hotspots inside a small map rectangle from CartoDB SQL queries and hands them to a
 * callback. getHotspots and getPremiumHotspots check the rectangle size, format a bounding-box
 * query, and start a FetchPointsFromCartoDB task with either the default or the premium client.
 * That task runs on a background thread. It first loads the set of known category names, then runs
 * the area query, keeps only rows whose category is in that set, and delivers the list to the
 * callback on the main thread.
 */
package com.torsarix.cm.lib.core.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dorvirio.CartoDBClientIF;
import com.dorvirio.CartoDBException;
import com.dorvirio.impl.CartoDBClient;
import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.beans.Hotspot;
import com.torsarix.cm.lib.core.beans.HotspotArea;
import com.torsarix.cm.lib.core.beans.HotspotFactory;
import com.torsarix.cm.lib.core.exceptions.MapException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartoDBMapManager extends MapManager {
    private static final String TAG = CartoDBMapManager.class.getCanonicalName();

    /**
     * Largest allowed span in degrees on each axis. A rectangle whose north-east minus south-west
     * difference reaches 0.1 in latitude or longitude is rejected before any query runs.
     */
    private static final double MAX_LATITUDE_RANGE = 0.1;
    private static final double MAX_LONGITUDE_RANGE = 0.1;

    private static final String PREMIUM_USER = "example_premium_user";
    private static final String PREMIUM_API_VERSION = "2";

    private String defaultUser = "example_default_user";
    private final String defaultApiVersion = "1";

    private CartoDBClientIF mCartoDBClient;

    private CartoDBClientIF mCartoDBClientPremium;

    /**
     * The %s slots are filled by String.format: the first with the ST_MakeEnvelope arguments and,
     * in the premium query, the second with the joined partner IDs. Both keep only rows with
     * status true. The default query excludes the noFon category, while the premium one requires
     * it and a listed network_id.
     */
    private String hotspotsInAreaQuery = "SELECT external_id, ST_Y(the_geom) AS lat, ST_X(the_geom) AS lon, network_id, category_NAME, status, hotspots, metadata FROM pois WHERE the_geom && ST_MakeEnvelope(%s) AND status = true AND category_name <> 'noFon'";
    private String premiumHotspotsInAreaQuery = "SELECT created_at, updated_at, ST_Y(the_geom) AS lat, ST_X(the_geom) AS lon, network_id, category_name, status, hotspots, metadata FROM pois WHERE the_geom && ST_MakeEnvelope(%s) AND status = true AND category_name = 'noFon' AND network_id in (%s)";
    /**
     * Lists every distinct category_name in pois; the result becomes the allow-list that
     * getHotspots filters rows against.
     */
    protected String categoriesQuery = "SELECT DISTINCT category_name FROM pois";

    /**
     * Last ST_MakeEnvelope argument; 4326 is the WGS 84 longitude/latitude system, matching the
     * degree values from HotspotArea.
     */
    private final int srid = 4326;

    public static String PARTNER_KPN_NL = "'FonKPN:NL'";
    public static String PARTNER_VODAFONE_ES = "'VodESP:ES'";
    public static String PARTNER_VODAFONE_IT = "'VodITA:IT'";

    public CartoDBMapManager(HotspotsDB hotspotsDB) {
        initialize();
        mHotspotsDB = hotspotsDB;
    }

    public CartoDBMapManager(Context context) {
        initialize();
        mHotspotsDB = new HotspotsDB(context);
    }


    /**
     * Builds both clients and a new InternetFetcher, so calling it again replaces any client set
     * through setCartoDBClient. The default user and API version fall back separately when
     * CoreLibrary returns null, while the premium client always uses the fixed constants.
     */
    public void initialize(){
        String user = CoreLibrary.sharedInstance().getCartoDBMapsUser();
        if (user == null) {
            user = defaultUser;
        }
        
        String apiVersion = CoreLibrary.sharedInstance().getCartoDBMapsApiVersion();
        if (apiVersion == null) {
        	apiVersion = defaultApiVersion;
        }
        
        mCartoDBClient = new CartoDBClient(user, apiVersion);
        mCartoDBClientPremium = new CartoDBClient(PREMIUM_USER, PREMIUM_API_VERSION);
        mInternetFetcher = new InternetFetcher();
    }

    @Override
    public void getHotspots(HotspotArea hotspotArea, HotspotsForRegionDownloadCallback hotspotsForRegionDownloadCallback) throws MapException{
    	double maxLatitude = hotspotArea.getNeLatitude();
        double maxLongitude = hotspotArea.getNeLongitude();
        double minLatitude = hotspotArea.getSwLatitude();
        double minLongitude = hotspotArea.getSwLongitude();

        // Example: south-west (40.00, -3.70) and north-east (40.05, -3.65) give spans of 0.05 and
        // pass, but a span of exactly 0.1 fails because the test is >=. Only the differences are
        // checked, so swapped corners give a negative span and pass.
        if ((maxLatitude - minLatitude) >= MAX_LATITUDE_RANGE || (maxLongitude - minLongitude) >= MAX_LONGITUDE_RANGE) {
            throw new MapException("The map area is too big.");
        }

        String formattedQuery = getDefaultFormattedQuery(hotspotsInAreaQuery, minLongitude, minLatitude, maxLongitude, maxLatitude, srid);
        // Returns at once; results arrive later through the callback, and query or JSON errors
        // show up there as an empty list rather than as an exception.
        new FetchPointsFromCartoDB(mCartoDBClient, formattedQuery, hotspotsForRegionDownloadCallback).execute();
    }
    
    /* 
     * Get hotspots for premium accounts in the given area
     */
    @Override
	public void getPremiumHotspots(HotspotArea hotspotArea, List<String> partnerIDs,
                                   HotspotsForRegionDownloadCallback hotspotsForRegionDownloadCallback)
                    throws MapException {
        double maxLatitude = hotspotArea.getNeLatitude();
        double maxLongitude = hotspotArea.getNeLongitude();
        double minLatitude = hotspotArea.getSwLatitude();
        double minLongitude = hotspotArea.getSwLongitude();

        if ((maxLatitude - minLatitude) >= MAX_LATITUDE_RANGE || (maxLongitude - minLongitude) >= MAX_LONGITUDE_RANGE) {
            throw new MapException("The map area is too big.");
        }

        // Same size limit and envelope as getHotspots, but the query also restricts network_id to
        // partnerIDs and runs through the premium client.
        String formattedQuery = getPremiumFormattedQuery(premiumHotspotsInAreaQuery, partnerIDs, minLongitude, minLatitude, maxLongitude, maxLatitude, srid);
        new FetchPointsFromCartoDB(mCartoDBClientPremium, formattedQuery, hotspotsForRegionDownloadCallback).execute();
    }
    
    /**
     * Replaces only the default client; premium lookups keep the client built in initialize.
     */
    @Override
    public void setCartoDBClient(CartoDBClientIF client) {
        mCartoDBClient = client;
    }

    /**
     * Builds the ST_MakeEnvelope arguments in xmin, ymin, xmax, ymax, SRID order, so longitude
     * comes before latitude. Example: -3.7, 40.0, -3.65, 40.05 with SRID 4326 gives "-3.7, 40.0,
     * -3.65, 40.05, 4326".
     */
    private String getDefaultFormattedQuery(String query, double minLong, double minLat, double maxLong, double maxLat, int SRID) {
        String minLongString = Double.toString(minLong);
        String minLatString = Double.toString(minLat);
        String maxLongString = Double.toString(maxLong);
        String maxLatString = Double.toString(maxLat);

        String envelopeString = minLongString + ", " + minLatString + ", " + maxLongString + ", " + maxLatString + ", " + SRID;
        return String.format(query, envelopeString);
    }
    
    /**
     * Joins partnerIDs with ", " into the second slot exactly as given, so each ID must already be
     * a quoted SQL literal, as the PARTNER_ constants are; two of them give 'a', 'b' style text.
     */
    private String getPremiumFormattedQuery(String query, List<String> partnerIDs,
                                            double minLong, double minLat,
                                            double maxLong, double maxLat,
                                            int SRID) {
        String minLongString = Double.toString(minLong);
        String minLatString = Double.toString(minLat);
        String maxLongString = Double.toString(maxLong);
        String maxLatString = Double.toString(maxLat);

        String envelopeString = minLongString +
                ", " +
                minLatString +
                ", " +
                maxLongString +
                ", " +
                maxLatString +
                ", " +
                SRID;

        String partnerList = TextUtils.join(", ", partnerIDs);

        return String.format(query, envelopeString, partnerList);
    }

    /**
     * One-shot AsyncTask per request: it holds the client, the finished SQL and the callback, runs
     * both queries off the main thread and reports back in onPostExecute.
     */
    protected class FetchPointsFromCartoDB extends AsyncTask<Void, Void, List<Hotspot>> {
        private CartoDBClientIF cartoDBClient;
        private String mQuery;
        private HotspotsForRegionDownloadCallback mCallback;

        public FetchPointsFromCartoDB(CartoDBClientIF cartoDBClient, String query, HotspotsForRegionDownloadCallback callback) {
            this.cartoDBClient = cartoDBClient;
            mQuery = query;

            mCallback = callback;
        }

        @Override
        protected List<Hotspot> doInBackground(Void... params) {
            try {
                HashSet<String> categoriesSet = getCategories(cartoDBClient);
                return getHotspots(cartoDBClient, mQuery, categoriesSet);
            } catch (CartoDBException e) {
                Logger.logDebug(TAG, "A CartoDB exception occurred while retrieving hotspots: " +
                        e.getMessage());
            } catch (JSONException e) {
                Logger.logDebug(TAG, "An error occurred while parsing CartoDB's JSON response: " +
                        e.getMessage());
            }
            return new ArrayList<Hotspot>();
        }
        
        /**
         * A null response yields an empty list. A response without rows, or a row lacking
         * category_name, lat, lon or network_id, throws JSONException.
         */
        protected List<Hotspot> getHotspots(CartoDBClientIF cartoDBClient,
                                            String formattedHotspotsInAreaQuery,
                                            HashSet<String> categoriesSet)
                throws CartoDBException, JSONException {
            List<Hotspot> hotspotList = new ArrayList<Hotspot>();

        	String hotspotsJSON = cartoDBClient.executeQuery(formattedHotspotsInAreaQuery);
        	
		        if (hotspotsJSON != null) {
		            JSONObject jsonResult = new JSONObject(hotspotsJSON);
		
		            JSONArray rowsArray = jsonResult.getJSONArray("rows");
		            
		            for (int i = 0; i < rowsArray.length(); i++) {
		                JSONObject hotspotJSONObject = rowsArray.getJSONObject(i);

                        String categoryName = hotspotJSONObject.getString("category_name");
                        // If the category query returned nothing, the set is empty and every row
                        // is dropped here.
                        if (categoriesSet.contains(categoryName)) {
		                    double latitude = hotspotJSONObject.getDouble("lat");
		                    double longitude = hotspotJSONObject.getDouble("lon");
		                    String networkID = hotspotJSONObject.getString("network_id");
                            // optString gives an empty string when the column is absent, which is
                            // always the case for premium rows because that query does not select
                            // external_id.
                            String externalID = hotspotJSONObject.optString("external_id");
                            if (externalID == null) {
                                externalID = "";
                            }
		
		                    Hotspot hotspot = HotspotFactory.createHotspot(networkID, categoryName, latitude, longitude);
		                    hotspot.setID(externalID);
		                    hotspotList.add(hotspot);
		                }
		            }
        	}
        	
        	return hotspotList;
        } 

        /**
         * A null response gives an empty set; duplicates collapse in the HashSet.
         */
        protected HashSet<String> getCategories(CartoDBClientIF cartoDBClient)
                throws CartoDBException, JSONException {
            HashSet<String> categoriesSet = new HashSet<String>();

            String categoriesJSON = cartoDBClient.executeQuery(categoriesQuery);

            if (categoriesJSON != null) {
                JSONObject jsonResult = new JSONObject(categoriesJSON);

                JSONArray rowsCategoriesArray = jsonResult.getJSONArray("rows");

                for (int i = 0; i < rowsCategoriesArray.length(); i++) {
                    JSONObject object = rowsCategoriesArray.getJSONObject(i);
                    String categoryName = object.getString("category_name");

                    categoriesSet.add(categoryName);
                }
            }

            return categoriesSet;
        }

        @Override
        protected void onPostExecute(List<Hotspot> hotspots) {
            mCallback.onHotspotsForRegionDownloaded(hotspots);
        }
    }

}
