/*
 * Keeps a time-limited blacklist of access points, keyed by SSID and BSSID, through
 * FonBlackListProvider's URI. addToBlackList stamps the pair with the current time, updating its
 * row or inserting one. isBlackListed answers true for five minutes after that stamp and deletes
 * the row once it has expired. Both methods catch and log any exception, and isBlackListed then
 * answers false.
 */
package com.torsarix.wifi.blacklist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

public class FonBlackListManager {
	private static final String TAG = FonBlackListManager.class.getCanonicalName();

	/**
	 * 5 × 60 × 1000 = 300,000 ms.
	 */
	private static final long BLACK_LIST_WINDOW_TIME = 5 * 60 * 1000; // 5 mins

	public static boolean isBlackListed(Context context, String ssid, String bssid) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(FonBlackListProvider.getBlackListUri(), null,
					"ssid=? and bssid=? ", new String[] { ssid, bssid }, null);
			if (cursor.moveToFirst()) { 
				// Column 3 of the full row is taken as the stamp; only the first matching row is
				// checked.
				long blackListTime = cursor.getLong(3);
				
				// Example: stamped at t, a check at t + 299,999 ms returns true; at t + 300,001 ms
				// the row is deleted and false is returned.
				if (blackListTime + BLACK_LIST_WINDOW_TIME >= System.currentTimeMillis()) {
					return true;	// still blacklisted
				} else {
					// forget entries that have been blacklisted for over 5 mins
					context.getContentResolver().delete(FonBlackListProvider.getBlackListUri(), "ssid=? and bssid=? ", new String[] { ssid, bssid });
				}
			}
			
			return false;
		} catch (Exception e) {
			Log.d(TAG, "EXCEPTION IN SQLite: " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return false;
	}

	public static void addToBlackList(Context context, String ssid, String bssid) {
		ContentValues values = new ContentValues();
		values.put("ssid", ssid);
		values.put("bssid", bssid);
		values.put("time", System.currentTimeMillis());

		Cursor cursor = null;
		try {

			cursor = context.getContentResolver().query(FonBlackListProvider.getBlackListUri(), null,
					"ssid=? and bssid=? ", new String[] { ssid, bssid }, null);
			// Querying first keeps one row per pair; a repeat call only refreshes the time,
			// restarting the five-minute window.
			if (cursor.moveToFirst()) {
				context.getContentResolver().update(FonBlackListProvider.getBlackListUri(), values,
						"ssid=? and bssid=? ", new String[] { ssid, bssid });
			} else {
				context.getContentResolver().insert(FonBlackListProvider.getBlackListUri(), values);
			}
		} catch (Exception e) {
			Log.d(TAG, "EXCEPTION IN SQLite: " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}
}
