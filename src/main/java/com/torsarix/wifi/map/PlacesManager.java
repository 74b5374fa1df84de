package com.torsarix.wifi.map;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.google.android.gms.maps.model.LatLng;
import com.torsarix.cm.lib.core.managers.HttpUtils;
import com.torsarix.wifi.util.DLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Place search of the map screen through the places service: suggestions for the typed text
 * ({"predictions": [{"description", "reference"}]}) and the position of a chosen place
 * ({"result": {"geometry": {"location": {"lat", "lng"}}}}).
 */
public class PlacesManager {

	private static final String TAG = PlacesManager.class.getName();
	private static final String PLACES_API_BASE = "https://places.hotspots.example/place";
	private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
	private static final String TYPE_DETAILS = "/details";
	private static final String OUT_JSON = "/json";

	public static class Place {
		public String description;
		public String reference;

		@Override
		public String toString() {
			return description;
		}
	}

	/** The suggestions for a text; none when the service cannot be reached or its reply cannot be read. */
	private static List<Place> autocomplete(String input) {
		List<Place> places = new ArrayList<Place>();
		try {
			JSONArray predictions = new JSONObject(HttpUtils.getUrl(PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON
					+ "?input=" + URLEncoder.encode(input, "UTF-8")).getContent()).getJSONArray("predictions");
			for (int i = 0; i < predictions.length(); i++) {
				Place place = new Place();
				place.description = predictions.getJSONObject(i).getString("description");
				place.reference = predictions.getJSONObject(i).getString("reference");
				places.add(place);
			}
		} catch (IOException | JSONException e) {
			DLog.e(TAG, "no place suggestions for " + input, e);
		}
		return places;
	}

	/** The position of a place, or null when the service cannot be reached. */
	public static LatLng getPositionForPlace(String reference) throws JSONException {
		String reply;
		try {
			reply = HttpUtils.getUrl(PLACES_API_BASE + TYPE_DETAILS + OUT_JSON + "?reference="
					+ URLEncoder.encode(reference, "UTF-8")).getContent();
		} catch (IOException e) {
			DLog.e(TAG, "no position for place " + reference, e);
			return null;
		}
		JSONObject location = new JSONObject(reply).getJSONObject("result").getJSONObject("geometry")
				.getJSONObject("location");
		return new LatLng(location.getDouble("lat"), location.getDouble("lng"));
	}

	/** Suggestions for an AutoCompleteTextView, asked for on the filter's thread. */
	public static class PlacesAutoCompleteAdapter extends ArrayAdapter<Place> {
		private List<Place> resultList = new ArrayList<Place>();

		public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public int getCount() {
			return resultList.size();
		}

		@Override
		public Place getItem(int index) {
			return resultList.get(index);
		}

		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					if (constraint != null) {
						List<Place> places = autocomplete(constraint.toString());
						results.values = places;
						results.count = places.size();
					}
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					if (results != null && results.count > 0) {
						resultList = (List<Place>) results.values;
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
			};
		}
	}
}
