/*
 * Sends named analytics events, optionally with a JSON object of properties.
 */
package com.torsarix.wifi.analytics;

import org.json.JSONObject;

public interface FonAnalytics {

	public void track(String name);
	public void track(String name, JSONObject sampleProperties);
	
}
