/*
 * Declares a single operation that loads a JSON object from a URL.
 */
package com.torsarix.wifi.util;

import org.json.JSONObject;

public interface JSONGetter {
	public JSONObject getJSONFromURL(String url);
}
