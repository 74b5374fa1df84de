/*
 * Builds a Hotspot at given coordinates and sets two integer codes on it. The codes come from
 * looking up the network ID and the category name in two fixed tables built when the class loads.
 */
package com.torsarix.cm.lib.core.beans;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HotspotFactory {
	private static final String NO_FON = "noFon";
	private static final String RESIDENTIAL_AP = "residential_AP";
	private static final String HOTEL = "hotel";
	private static final String OFFICE = "office";
	private static final String PARK = "park";
	private static final String TRAIN_STATION = "train_station";
	
	private static final String FON_NETWORK_ID = "Fon:TO";
	private static final String KPN_NETWORK_ID = "FonKPN:NL";
	/**
	 * Filled once in the static block below and wrapped unmodifiable, so it can only be read
	 * afterwards.
	 */
	private static final Map<String,Integer> mNetworkIDMap;
    static {
        Map<String,Integer> aMap = new HashMap<String,Integer>();
        aMap.put(FON_NETWORK_ID, 4);
        aMap.put(KPN_NETWORK_ID, 18);
        mNetworkIDMap = Collections.unmodifiableMap(aMap);
    }
    
    private static final Map<String,Integer> mBidMap;
    static {
        Map<String,Integer> aMap = new HashMap<String,Integer>();
        aMap.put(RESIDENTIAL_AP, 1001);
        aMap.put(HOTEL, 601);
        aMap.put(OFFICE, 402);
        aMap.put(PARK, 1101);
        aMap.put(TRAIN_STATION, 103);
        aMap.put(NO_FON, 1002);
        mBidMap = Collections.unmodifiableMap(aMap);
    }
	
    private static String TAG = HotspotFactory.class.getName();
    
	/**
	 * Any unknown, differently cased or null key gets 0, because HashMap.get returns null for it.
	 * Example: "Fon:TO" with "hotel" sets tid 4 and bid 601, while "Fon:TO" with "cafe" sets tid 4
	 * and bid 0.
	 */
	public static Hotspot createHotspot(final String networkID,final String categoryName,
                                        final double latitude,final double longitude){
        final Hotspot hotspot = new Hotspot(latitude,longitude);

        // The first get only tests that the key is present; the second fetches the value.
        if(mNetworkIDMap.get(networkID)!=null)
            hotspot.setTid(mNetworkIDMap.get(networkID));
        else
            hotspot.setTid(0);

        if(mBidMap.get(categoryName)!=null)
            hotspot.setBid(mBidMap.get(categoryName));
        else
            hotspot.setBid(0);

        return hotspot;
	}
}
