/*
 * Supplies the standard pin drawables under AppSingleton.FON_BID. FonSpotsMap uses this marker for
 * that key and as the fallback when a Fon hotspot has no type-specific entry. The focused and
 * connected-focused states use the big pin variants.
 */
package com.torsarix.wifi.map;

import com.torsarix.wifi.AppSingleton;
import com.torsarix.wifi.R;

public class FonHotspotMarker extends HotspotMarker {

	@Override
	public int getId() {
		return AppSingleton.FON_BID;
	}

	@Override
	public int getMarkerIcon() {
		return R.drawable.pin;
	}

	@Override
	public int getIcon() {
		return R.drawable.pin;
	}

	@Override
	public int getIconFocused() {
		return R.drawable.pin_big_pressed;
	}

	@Override
	public int getIconSelected() {
		return R.drawable.pin_pressed;
	}

	@Override
	public int getIconConnected() {
		return R.drawable.pin_conected;
	}

	@Override
	public int getIconConnectedFocused() {
		return R.drawable.pin_big_conected;
	}

}
