/*
 * Map manager that creates its own hotspot database and InternetFetcher and passes area requests
 * straight to that fetcher, without the size limit or SQL used by the CartoDB variant.
 */
package com.torsarix.cm.lib.core.managers;

import android.content.Context;

import com.torsarix.cm.lib.core.beans.HotspotArea;
import com.torsarix.cm.lib.core.exceptions.MapException;

import java.util.List;

public class DefaultMapManager extends MapManager {
    private final static String TAG = DefaultMapManager.class.getCanonicalName();

    public DefaultMapManager(Context context) {
        mHotspotsDB = new HotspotsDB(context);
        mInternetFetcher = new InternetFetcher();
    }

    @Override
    public void getHotspots(HotspotArea hotspotArea, HotspotsForRegionDownloadCallback hotspotsForRegionDownloadCallback) {
        mInternetFetcher.getHotspotsForRegion(hotspotArea, hotspotsForRegionDownloadCallback);
    }

    /**
     * Empty body: no fetch starts, and the callback is never invoked for premium requests.
     */
    @Override
    public void getPremiumHotspots(HotspotArea hotspotArea, List<String> partnerIDs, HotspotsForRegionDownloadCallback hotspotsForRegionDownloadCallback) throws MapException {
    }
}
