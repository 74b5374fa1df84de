package com.torsarix.util;

import android.os.Build;

/**
 * Checks of the Android version the app runs on.
 */
public class DeviceUtils {

	public static boolean isPostLollipop() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isPostMarshmallow() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
}
