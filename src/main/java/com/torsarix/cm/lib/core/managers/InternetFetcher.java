/*
 * Downloads hotspots for a map area and tracks the device's current connectivity.
 * getHotspotsForRegion builds two bounding-box URLs and starts a background task that fetches both
 * lists, merges their add arrays and, on the main thread, turns each entry into a Hotspot for the
 * callback. The connectivity part keeps its state in static fields shared by every instance.
 * refreshConnectionStatus must run before getInternetStatus, getAvailableNetwork or
 * setLoginURLForAvailableNetwork report anything current. The file-content helpers fetch text over
 * HTTP and return null when the fetch throws an IOException.
 */
package com.torsarix.cm.lib.core.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.torsarix.cm.lib.core.beans.Hotspot;
import com.torsarix.cm.lib.core.beans.HotspotArea;
import com.torsarix.cm.lib.core.utils.DLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternetFetcher {


    /**
     * Returns at once, and the callback fires later on the main thread once both downloads finish.
     */
    public void getHotspotsForRegion(HotspotArea hotspotArea, MapManager.HotspotsForRegionDownloadCallback hotspotsForRegionDownloadCallback) {

        String fonURL = createURL(FON_SPOTS_URL, hotspotArea.getNeLatitude(), hotspotArea.getNeLongitude(), hotspotArea.getSwLatitude(), hotspotArea.getSwLongitude());
        String nonFonURL = createURL(NON_FON_SPOTS_URL, hotspotArea.getNeLatitude(), hotspotArea.getNeLongitude(), hotspotArea.getSwLatitude(), hotspotArea.getSwLongitude());

        new InternetFetcher.DownloadHotspotsTask(fonURL, nonFonURL, hotspotsForRegionDownloadCallback).execute();
    }


    // Downloads both hotspot lists in the background and hands the parsed hotspots to the callback
    private class DownloadHotspotsTask extends AsyncTask<Void, Integer, JSONArray> {
        private MapManager.HotspotsForRegionDownloadCallback mCallback;
        private String mFonHotspotsURL;
        private String mNonFonHotspotsURL;

        public DownloadHotspotsTask(String fonHotspotsURL, String nonFonHotspotsURL, MapManager.HotspotsForRegionDownloadCallback hotspotsForRegionDownloadCallback) {
            mCallback = hotspotsForRegionDownloadCallback;
            mFonHotspotsURL = fonHotspotsURL;
            mNonFonHotspotsURL = nonFonHotspotsURL;
        }

        /**
         * Runs off the main thread, with the two downloads done one after the other. If both fail,
         * the result is an empty array and the callback receives an empty list.
         */
        protected JSONArray doInBackground(Void... v) {

            JSONArray fonHotspotsList = getSpots(mFonHotspotsURL);
            JSONArray nonFonHotspotsList = getSpots(mNonFonHotspotsURL);
            JSONArray concatenatedArray = new JSONArray();
            try {
                concatenatedArray = concatenateJSONArray(fonHotspotsList, nonFonHotspotsList);
            } catch (JSONException e) {
                DLog.e("Exception", "Exception", e);
            }
            return concatenatedArray;
        }

        /**
         * Runs on the main thread. Each value is read as a string and then parsed. An entry
         * missing any of the five keys is logged and skipped while the rest are kept. These
         * hotspots get no address.
         */
        protected void onPostExecute(JSONArray result) {

            List<Hotspot> hotspotList = new ArrayList<>();
            for (int i = 0; i < result.length(); i++) {
                try {
                    JSONObject jsonObject = result.getJSONObject(i);

                    String id = jsonObject.getString(TAG_ID);
                    String lat = jsonObject.getString(TAG_LAT);
                    String lon = jsonObject.getString(TAG_LON);
                    String tid = jsonObject.getString(TAG_TID);
                    String bid = jsonObject.getString(TAG_BID);
                    Hotspot hotspot = new Hotspot(Double.parseDouble(lat), Double.parseDouble(lon));
                    hotspot.setID(id);
                    hotspot.setTid(Integer.parseInt(tid));
                    hotspot.setBid(Integer.parseInt(bid));
                    hotspotList.add(hotspot);

                } catch (JSONException e) {
                    DLog.e("Exception", "Exception", e);
                }
            }
            mCallback.onHotspotsForRegionDownloaded(hotspotList);
        }
    }

    /**
     * The arguments go in the order SW lat, SW lng, NE lat, NE lng, then 15 for the first %d. For
     * example, NE (41.4, 2.2) and SW (41.3, 2.1) with FON_SPOTS_URL give
     * swLat=41.3&swLng=2.1&neLat=41.4&neLng=2.2&zoom=15.
     */
    private static String createURL(String url, double topLatitude, double topLongitude, double bottomLatitude, double bottomLongitude) {
        return String.format(url,
                Double.toString(bottomLatitude),
                Double.toString(bottomLongitude),
                Double.toString(topLatitude),
                Double.toString(topLongitude),
                Integer.valueOf(15));
    }

    /**
     * Returns the reply's add array, or null when the fetch yields no JSON or the key is absent.
     */
    private JSONArray getSpots(String spotsURL) {
        JSONArray add = null;
        JSONObject json = JSONParser.getJSONFromUrl(spotsURL);

        if (json == null){
            return add;
        }

        try {
            add = json.getJSONArray(TAG_ADD);

        } catch (Exception e) {
            DLog.e("Exception", "Exception", e);
        }
        return add;
    }

    /**
     * Elements keep their order, with all of the first array before the second.
     */
    private JSONArray concatenateJSONArray(JSONArray... arr) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONArray anArr : arr) {
            // a failed download yields no array
            if (anArr == null) {
                continue;
            }
            for (int i = 0; i < anArr.length(); i++) {
                result.put(anArr.get(i));
            }
        }
        return result;
    }


    private static final String CONNECTION_CHECK_URL = "http://status.hotspots.example/android.txt";

    /**
     * Only getNetworksInfoFileContent uses these retry and timeout values, and getFileContent
     * relies on HttpUtils.getUrl's own defaults.
     */
    private static final int NETWORKS_INFO_RETRIES = 0;
    private static final int NETWORKS_INFO_TIMEOUT = 10000;


    /**
     * Shared by every instance. It is replaced only when refreshConnectionStatus finds a Wi-Fi
     * NetworkInfo; otherwise it keeps its last value, which starts as null.
     */
    private static AvailableNetwork mAvailableNetwork;


    private static String FON_SPOTS_URL =
            "http://maps.hotspots.example/ajax/getNodes?"
                    + "swLat=%s&swLng=%s&neLat=%s&neLng=%s"
                    + "&zoom=%d&forceRefresh=1&filters=4095&status=1";

    /**
     * Here zoom is written into the text, so the fifth format argument, 15, fills network= instead
     * of zoom.
     */
    private static String NON_FON_SPOTS_URL =
            "http://maps.hotspots.example/ajax/getNoFonNodes?"
                    + "swLat=%s&swLng=%s&neLat=%s&neLng=%s&zoom="
                    + "15"
                    + "&forceRefresh=1&filters=4095&status=1&network=%d";
    private static final String TAG_ID = "id";
    private static final String TAG_LAT = "lat";
    private static final String TAG_LON = "lon";
    private static final String TAG_TID = "tid";
    private static final String TAG_BID = "bid";
    public static final String TAG_ADD = "add";

    /**
     * These codes are stored in the static mInternetStatus. Until it is first set, that field
     * holds 0, the same value as STATUS_CONNECTED_TO_MANAGED_NETWORK.
     */
    public static final int STATUS_CONNECTED_TO_MANAGED_NETWORK = 0;
    public static final int STATUS_CONNECTED_TO_CELLULAR = 1;
    public static final int STATUS_CONNECTED_TO_WIFI = 2;
    public static final int STATUS_CONNECTED_TO_WIFI_DISCONNECTED = 3;
    public static final int STATUS_NOT_CONNECTED = -1;

    // Holds internet status information
    // Value is set only when refreshConnectionStatus() is called
    private static int mInternetStatus;


    /**
     * Retrieve connectivity test file content
     *
     * @return string representation of the file content
     */
    public String getConnectivityFileContent() {
        return getFileContent(CONNECTION_CHECK_URL);
    }

    /**
     * Retrieves the content of the file specified
     *
     * @param url
     * @return string representation of the file content
     */
    public String getNetworksInfoFileContent(String url) {
        //Read and return file content
        String content = null;
        try {
            HttpResult hResult = HttpUtils.getUrl(url, NETWORKS_INFO_RETRIES,
                    NETWORKS_INFO_TIMEOUT);
            // An IOException is swallowed, so callers get null and must check for it.
            content = hResult.getContent();
        } catch (IOException exception) {
        }

        return content;
    }

    public String getFileContent(String url) {
        //Read and return file content
        String content = null;
        try {
            HttpResult hResult = HttpUtils.getUrl(url);
            content = hResult.getContent();

        } catch (IOException exception) {
        }

        return content;
    }

    /**
     * Checks all Internet Connectivity possibilities and sets class connection
     * status. Call this method and then check the getInternetStatus() return
     * state
     *
     * @param context
     */
    public void refreshConnectionStatus(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        // No network is connected
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            setInternetStatus(STATUS_NOT_CONNECTED);
        } else {
            // The status is reset first, so a connected active network that is neither cellular
            // nor Wi-Fi leaves STATUS_NOT_CONNECTED.
            setInternetStatus(STATUS_NOT_CONNECTED);

            // Check if Cellular is connected
            NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (mobile != null && mobile.isConnected()) {
                setInternetStatus(STATUS_CONNECTED_TO_CELLULAR);
            }

            // Check for Wi-Fi connections
            NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // Whenever a Wi-Fi NetworkInfo exists, its state overrides the cellular result. For
            // example, with mobile connected and Wi-Fi not connected, the final status is
            // STATUS_CONNECTED_TO_WIFI_DISCONNECTED.
            if (wifi != null) {
                // gather BSSID and SSID info of the current wifi
                mAvailableNetwork = getCurrentAvailableWifiNetwork(context);

                // verify if Wi-Fi network connected
                if (wifi.isConnected()) {
                    setInternetStatus(STATUS_CONNECTED_TO_WIFI);
                } else {
                    setInternetStatus(STATUS_CONNECTED_TO_WIFI_DISCONNECTED);
                }
            }
        }
    }

    /**
     * Gets currently connected AvailableNetwork to Wi-Fi. If there is no
     * connection info or it has no SSID then null will be returned
     *
     * @param context
     * @return AvailableNetwork of the Wi-Fi network if available, otherwise null
     */
    public static AvailableNetwork getCurrentAvailableWifiNetwork(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();

        // Android reports the SSID wrapped in double quotes, and every quote is stripped, so
        // "HomeNet" with quotes becomes HomeNet.
        return ((wifiInfo != null) && (wifiInfo.getSSID() != null))
                ? new AvailableNetwork(wifiInfo.getSSID().replaceAll("\"", ""), wifiInfo.getBSSID())
                : null;
    }

    public int getInternetStatus() {
        return mInternetStatus;
    }

    public void setInternetStatus(int internetStatus) {
        mInternetStatus = internetStatus;
    }

    public void setLoginURLForAvailableNetwork(String loginURL) {
        // Needs mAvailableNetwork to be non-null, which requires an earlier
        // refreshConnectionStatus that found Wi-Fi info.
        mAvailableNetwork.setLoginURL(loginURL);
    }

    public AvailableNetwork getAvailableNetwork() {
        return mAvailableNetwork;
    }

}
