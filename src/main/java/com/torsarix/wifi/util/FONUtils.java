/*
 * Static helpers for the Wi-Fi client: a portal check that fetches a fixed text resource and
 * treats the exact body CONNECTED as online, normalisers for SSID and BSSID strings, and a mapping
 * from WISPr response codes to localized notification texts. The object returned by getInstance
 * holds no state of its own, and every other member is static.
 */
package com.torsarix.wifi.util;

import android.content.Context;
import android.util.Log;

import com.torsarix.cm.lib.core.managers.HttpUtils;
import com.torsarix.util.DeviceUtils;
import com.torsarix.wifi.R;

import java.io.IOException;

public class FONUtils {
	private static String TAG = FONUtils.class.getName();
	private static FONUtils instance = null;

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static FONUtils getInstance() {
		if (instance == null) {
			instance = new FONUtils();
		}
		return instance;
	}
	
	//Use network and not bindProcessToNetwork. 
	//Warning: do not run this method on UI thread
	public static boolean isConnected() {
		Log.d(TAG, "isConnected CHECKING: http://portal-check.example/android.txt");
		
		String result;
		try {
			// An IOException leaves result null, and a null body or any body other than exactly
			// CONNECTED makes the method return false.
			result = HttpUtils.getUrl("http://portal-check.example/android.txt").getContent();
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		}
		
		Log.d(TAG, "isConnected RESULT: " + result);
		return "CONNECTED".equals(result);
	}
	
	//Use bindProcessToNetwork and not network
	//Warning: do not run this method on UI thread
	public static boolean isConnectedWifi(Context context) {
		Log.d(TAG, "isConnected CHECKING: http://portal-check.example/android.txt");
		
		String result = null;
		try {
			// Encapsulates httpRequest into process bind to wifi network
			if (DeviceUtils.isPostLollipop() && HttpUtils.bindProcessToWifiNetwork(context) == null) {
				return false;
			}
			
			result = HttpUtils.getUrl("http://portal-check.example/android.txt").getContent();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit from the try block, including the early return and an
			// IOException, so the binding is released in those cases too.
			HttpUtils.unbindProcessToWifiNetwork(context);
		}
		
		Log.d(TAG, "isConnected RESULT: " + result);
		return "CONNECTED".equals(result);
	}

	public static String cleanSSID(String SSID) {
		String res = null;
		if (SSID != null) {
			// Removes every double quote, so the quoted form "Home" becomes Home; null input gives
			// null.
			res = SSID.replace("\"", "");
		}
		return res;
	}

	public static String cleanBSSID(String BSSID) {
		String res = null;
		if (BSSID != null) {
			// Turns dashes into colons and upper-cases the result, e.g. aa-bb-cc-01-02-03 becomes
			// AA:BB:CC:01:02:03; null gives null.
			res = BSSID.replace("-", ":").toUpperCase();
		}
		return res;
	}

	public static String getConnectionError(Context context, int errorCode) {
		String errorText;
		// Several codes share one message: both invalid-credential codes, and the three
		// not-enough-credit codes. Any code not listed falls through to the generic unknown-error
		// text.
		switch (errorCode) {
			case WISPrConstants.WISPR_RESPONSE_CODE_LOGIN_FAILED:
				errorText = context.getString(R.string.notif_error_100);
				break;
			case WISPrConstants.INVALID_CREDENTIALS_ALT:
				errorText = context.getString(R.string.notif_error_invalid_credentials);
				break;
			case WISPrConstants.NOT_ENOUGH_CREDIT:
			case WISPrConstants.NOT_ENOUGH_CREDIT_2:
			case WISPrConstants.NOT_ENOUGH_CREDIT_3:
				errorText = context.getString(R.string.notif_error_not_enough_credit);
				break;
			case WISPrConstants.INVALID_CREDENTIALS:
				errorText = context.getString(R.string.notif_error_invalid_credentials);
				break;
			case WISPrConstants.USER_IN_BLACK_LIST:
				errorText = context.getString(R.string.notif_error_user_in_black_list);
				break;
			case WISPrConstants.USER_LIMIT_EXCEEDED:
				errorText = context.getString(R.string.notif_user_limit_exceeded);
				break;
			case WISPrConstants.SPOT_LIMIT_EXCEEDED:
				errorText = context.getString(R.string.notif_spot_limit_exceeded);
				break;
			case WISPrConstants.NOT_AUTHORIZED:
				errorText = context.getString(R.string.notif_error_not_authorized);
				break;
			case WISPrConstants.CUSTOMIZED_ERROR:
				errorText = context.getString(R.string.notif_customized_error);
				break;
			case WISPrConstants.INTERNAL_ERROR:
				errorText = context.getString(R.string.notif_internal_error);
				break;
			case WISPrConstants.UNKNOWN_ERROR:
				errorText = context.getString(R.string.notif_unknown_error_910);
				break;
			case WISPrConstants.INVALID_TEMPORARY_CREDENCIAL:
				errorText = context.getString(R.string.notif_invalid_temporary_autentification_error);
				break;
			case WISPrConstants.AUTHORIZATION_CONNECTION_ERROR:
				errorText = context.getString(R.string.notif_authorization_error);
				break;
			case WISPrConstants.CREDENTIALS_ERROR:
				errorText = context.getString(R.string.notif_no_credentials_text);
				break;
			default:
				errorText = context.getString(R.string.notif_error_unknown);
				break;
		}

		return errorText;
	}
}
