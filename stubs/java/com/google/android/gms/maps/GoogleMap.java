/*
 * Draws markers as their icon drawables over one flat colour with no map tiles, whereas the Google
 * Maps SDK draws a real map. animateCamera sets the final camera in a single step posted to the
 * main looper rather than animating towards it.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps SDK's GoogleMap (the SDK cannot be had here; no served version has
 * SupportMapFragment.getMap()). It keeps the camera, markers and listeners the app sets and draws the
 * markers on a plain background in the fragment's view: a tap on a marker's icon calls the marker
 * listener, a drag moves the camera while gestures are enabled. animateCamera moves the camera on the
 * main looper, then calls the camera listener. The my-location layer shows the newest last known
 * location of the device's location providers.
 */
public final class GoogleMap {

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final View view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private OnCameraChangeListener cameraListener;
	private OnMarkerClickListener markerListener;
	private boolean myLocationEnabled;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	GoogleMap(View view) {
		this.view = view;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.invalidate();
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public Location getMyLocation() {
		if (!myLocationEnabled) {
			return null;
		}
		LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			try {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				// no location permission: no location layer
			}
		}
		return best;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void animateCamera(final CameraUpdate update) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				moveTo(update.applyTo(camera));
			}
		});
	}

	public void clear() {
		markers.clear();
		view.invalidate();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, view);
		markers.add(marker);
		view.invalidate();
		return marker;
	}

	private void moveTo(CameraPosition position) {
		camera = position;
		view.invalidate();
		if (cameraListener != null) {
			cameraListener.onCameraChange(camera);
		}
	}

	void draw(Canvas canvas) {
		canvas.drawColor(0xFFE6E2D6);
		Projection projection = getProjection();
		for (Marker marker : markers) {
			Drawable icon = icon(marker);
			if (icon != null) {
				icon.setBounds(iconBounds(projection, marker, icon));
				icon.draw(canvas);
			}
		}
		Location me = getMyLocation();
		if (me != null) {
			Point p = projection.toScreenLocation(new LatLng(me.getLatitude(), me.getLongitude()));
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(0xFF1E6FB5);
			canvas.drawCircle(p.x, p.y, 6 * view.getResources().getDisplayMetrics().density, paint);
		}
	}

	boolean onTouch(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = event.getX();
				downY = lastY = event.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
				if (uiSettings.gesturesEnabled
						&& (dragging || Math.hypot(event.getX() - downX, event.getY() - downY) > slop)) {
					dragging = true;
					Point center = new Point((int) (view.getWidth() / 2 + lastX - event.getX()),
							(int) (view.getHeight() / 2 + lastY - event.getY()));
					camera = new CameraPosition(getProjection().fromScreenLocation(center), camera.zoom);
					view.invalidate();
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					moveTo(camera);
				} else {
					tap((int) event.getX(), (int) event.getY());
				}
				break;
		}
		return true;
	}

	private void tap(int x, int y) {
		Projection projection = getProjection();
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			Drawable icon = icon(marker);
			if (icon != null && iconBounds(projection, marker, icon).contains(x, y)) {
				if (markerListener != null) {
					// The listener's return value is ignored, so the SDK's default on false,
					// centring the camera and opening the info window, never happens.
					markerListener.onMarkerClick(marker);
				}
				return;
			}
		}
	}

	/**
	 * A marker with no icon resource is neither drawn nor tappable here, whereas the SDK shows its
	 * default marker when no icon is set.
	 */
	private Drawable icon(Marker marker) {
		return marker.getIconResource() == 0 ? null : view.getContext().getResources().getDrawable(marker.getIconResource());
	}

	/** The icon stands on the marker's position, centred above it. */
	private static android.graphics.Rect iconBounds(Projection projection, Marker marker, Drawable icon) {
		Point p = projection.toScreenLocation(marker.getPosition());
		int w = Math.max(icon.getIntrinsicWidth(), 1);
		int h = Math.max(icon.getIntrinsicHeight(), 1);
		return new android.graphics.Rect(p.x - w / 2, p.y - h, p.x + w - w / 2, p.y);
	}
}
