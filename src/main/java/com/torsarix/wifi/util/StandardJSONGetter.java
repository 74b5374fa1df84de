/*
 * Implements JSONGetter by handing the URL straight to JSONParser.getJSONFromUrl.
 */
package com.torsarix.wifi.util;

import org.json.JSONObject;

public class StandardJSONGetter implements JSONGetter {

	@Override
	public JSONObject getJSONFromURL(String url) {
		return JSONParser.getJSONFromUrl(url);
	}
}
