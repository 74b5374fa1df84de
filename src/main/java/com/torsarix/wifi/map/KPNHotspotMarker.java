/*
 * Supplies drawables under AppSingleton.KPN_TID, which FonSpotsMap uses for non-Fon hotspots
 * carrying that tid. The connected states reuse the plain pin, and the focused and selected states
 * share one pressed pin.
 */
package com.torsarix.wifi.map;

import com.torsarix.wifi.AppSingleton;
import com.torsarix.wifi.R;

public class KPNHotspotMarker extends HotspotMarker {

	@Override
	public int getId() {
		return AppSingleton.KPN_TID;
	}

	@Override
	public int getMarkerIcon() {
		return R.drawable.kpn_pin;
	}

	@Override
	public int getIcon() {
		return R.drawable.kpn_pin;
	}

	@Override
	public int getIconFocused() {
		return R.drawable.kpn_pin_big_pressed;
	}

	@Override
	public int getIconSelected() {
		return R.drawable.kpn_pin_big_pressed;
	}

	@Override
	public int getIconConnected() {
		return R.drawable.kpn_pin;
	}

	@Override
	public int getIconConnectedFocused() {
		return R.drawable.kpn_pin;
	}

}
