package com.torsarix.wifi.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torsarix.wifi.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Helpers shared by the app: default SharedPreferences, the key file res/raw/fon, and formatting.
 */
public class Utils {

	private static Properties sKeys;

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static long getLongPreference(Context context, String key, long defValue) {
		return prefs(context).getLong(key, defValue);
	}

	public static void setLongPreference(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	public static boolean getBooleanPreference(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	public static void setBooleanPreference(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static void savePreference(Context context, String key, boolean value) {
		setBooleanPreference(context, key, value);
	}

	public static int getIntPreference(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static String getStringPreference(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static void removePreference(Context context, String key) {
		prefs(context).edit().remove(key).commit();
	}

	/**
	 * A value of the key file res/raw/fon (Java properties), or null when the key is absent.
	 */
	public static synchronized String getKey(Context context, String key) {
		if (sKeys == null) {
			Properties keys = new Properties();
			try (InputStream in = context.getResources().openRawResource(R.raw.fon)) {
				keys.load(in);
			} catch (IOException e) {
				DLog.e(Utils.class, "getKey", e);
			}
			sKeys = keys;
		}
		return sKeys.getProperty(key);
	}

	/** Bytes as B, KB, MB or GB with two decimals above bytes. */
	public static String parseBytesToReadableValue(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		String[] units = { "KB", "MB", "GB" };
		double value = bytes;
		int unit = -1;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.2f %s", value, units[unit]);
	}

	/** Metres as a number without unit: whole metres below 1000, kilometres with one decimal above. */
	public static String getDistance(float meters) {
		if (meters < 1000) {
			return String.valueOf(Math.round(meters));
		}
		return String.format(Locale.US, "%.1f", meters / 1000f);
	}

	/** Radians (-pi..pi) as degrees in 0..360. */
	public static float toPositiveDegrees(float radians) {
		float degrees = (float) Math.toDegrees(radians);
		return degrees < 0 ? degrees + 360 : degrees;
	}
}
