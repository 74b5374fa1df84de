/*
 * Maps one hotspot kind to an id and to drawable resource ids for each marker state that
 * FonSpotsMap switches between.
 */
package com.torsarix.wifi.map;

public abstract class HotspotMarker {
	public abstract int getId();
	
	public abstract int getMarkerIcon();
	
	public abstract int getIcon();
	public abstract int getIconFocused();
	public abstract int getIconSelected();
	public abstract int getIconConnected();
	public abstract int getIconConnectedFocused();
}
