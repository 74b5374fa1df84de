package com.google.android.gms.maps.model;

import android.view.View;

/**
 * Stand-in for the Google Maps SDK's Marker (the SDK cannot be had here): a marker on the map stand-in,
 * at a position, drawn with an icon (getIconResource gives the map view its drawable).
 */
public final class Marker {
	private final LatLng position;
	private BitmapDescriptor icon;
	private final View mapView;

	public Marker(MarkerOptions options, View mapView) {
		this.position = options.position;
		this.icon = options.icon;
		this.mapView = mapView;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		mapView.invalidate();
	}

	public int getIconResource() {
		return icon == null ? 0 : icon.resourceId;
	}
}
