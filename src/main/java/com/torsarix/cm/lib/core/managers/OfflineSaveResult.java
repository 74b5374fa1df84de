/*
 * Possible outcomes delivered to HotspotsForRegionSavedCallback by saveOfflineHotspots.
 */
package com.torsarix.cm.lib.core.managers;

public enum OfflineSaveResult {
	OFFLINE_SAVE_RESULT_SUCCESS, OFFLINE_SAVE_RESULT_AREA_WITHOUT_HOTSPOTS, OFFLINE_SAVE_RESULT_ERROR
}
