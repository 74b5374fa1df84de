package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for the Google Maps SDK's Projection (the SDK cannot be had here): Web Mercator, as the real
 * map draws it. At zoom z the world is 256 * 2^z density-independent pixels wide, and the camera
 * target sits at the centre of the map view.
 */
public final class Projection {
	private final double worldSize;
	private final double centerX;
	private final double centerY;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height, float density) {
		this.worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
		this.width = width;
		this.height = height;
		this.centerX = x(camera.target.longitude);
		this.centerY = y(camera.target.latitude);
	}

	private double x(double longitude) {
		return (longitude + 180.0) / 360.0 * worldSize;
	}

	private double y(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round(x(location.longitude) - centerX + width / 2.0),
				(int) Math.round(y(location.latitude) - centerY + height / 2.0));
	}

	public LatLng fromScreenLocation(Point point) {
		double longitude = (point.x - width / 2.0 + centerX) / worldSize * 360.0 - 180.0;
		double n = Math.PI * (1 - 2 * (point.y - height / 2.0 + centerY) / worldSize);
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), longitude);
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, height)),
				fromScreenLocation(new Point(width, 0)));
	}
}
