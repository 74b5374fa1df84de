package com.google.android.gms.maps;

/**
 * Stand-in for the Google Maps SDK's UiSettings (the SDK cannot be had here): whether the user may move
 * the map by dragging it.
 */
public final class UiSettings {
	boolean gesturesEnabled = true;

	public void setAllGesturesEnabled(boolean enabled) {
		gesturesEnabled = enabled;
	}
}
