package com.torsarix.cm.lib.core.managers;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * GETs a URL and reads the reply as a JSON object.
 */
public class JSONParser {

	/** The parsed object, or null when the request or the parsing fails. */
	public static JSONObject getJSONFromUrl(String url) {
		try {
			return new JSONObject(HttpUtils.getUrl(url).getContent());
		} catch (IOException | JSONException e) {
			Logger.logDebug("JSONParser", "getJSONFromUrl " + url + ": " + e);
			return null;
		}
	}
}
