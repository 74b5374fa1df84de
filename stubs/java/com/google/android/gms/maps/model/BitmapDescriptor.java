package com.google.android.gms.maps.model;

/**
 * Stand-in for the Google Maps SDK's BitmapDescriptor (the SDK cannot be had here): the drawable
 * resource a marker is drawn with.
 */
public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
