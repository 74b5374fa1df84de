/*
 * Holds an id, a display name and a hotspot count for one region; only the constructor sets them,
 * and there are no setters.
 */
package com.torsarix.cm.lib.core.beans;

public class OfflineRegion {
    private String mId;
    private String mName;
    private long mNumHotspots;
    
    public OfflineRegion(final String id,final String name,final long numHotspots) {
    	mId=id;
    	mName=name;
    	mNumHotspots=numHotspots;
    }
    
    public String getId() {
    	return mId;
    }
    
    public String getName() {
    	return mName;
    }
    
    public long getNumHotspots() {
    	return mNumHotspots;
    }
}
