package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's VisibleRegion (the SDK cannot be had here): the positions at the
 * corners of the map view that the app reads; "near" is the bottom edge, "far" the top.
 */
public final class VisibleRegion {
	public final LatLng nearLeft;
	public final LatLng nearRight;
	public final LatLng farRight;

	public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farRight) {
		this.nearLeft = nearLeft;
		this.nearRight = nearRight;
		this.farRight = farRight;
	}
}
