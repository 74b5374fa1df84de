package com.google.android.gms.maps;

import android.content.Context;

/**
 * Stand-in for the Google Maps SDK's initializer (the SDK cannot be had here): the map stand-in needs no
 * set-up.
 */
public final class MapsInitializer {

	public static void initialize(Context context) {
	}
}
