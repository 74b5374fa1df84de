package com.torsarix.wifi.util;

import android.util.Log;

import com.torsarix.wifi.FonApp;

/**
 * Class for printing logs with the same prefix.
 */
public class DLog {

	/**
	 * Tags are "DLog-" followed by the caller's tag, so every app entry can be filtered by one
	 * prefix.
	 */
	private static final String PREFIX = DLog.class.getSimpleName() + "-";

	/**
	 * Send a debug message to the log.
	 * 
	 * @param object
	 *            if String instance it is used as a tag. Otherwise, class name is used as tag.
	 * @param message
	 *            message to log
	 */
	public static void d(Object object, String message) {
		// Debug, info, verbose and warning output is dropped unless FonApp.showLogs() is true;
		// only the error overloads log unconditionally.
		if (FonApp.showLogs()) {
			Log.d(getTag(object), message);
		}
	}

	/**
	 * Send an error message to the log.
	 * 
	 * @param object
	 *            if String instance it is used as a tag. Otherwise, class name is used as tag.
	 * @param message
	 *            message to log
	 */
	public static void e(Object object, String message) {
		// Errors bypass the showLogs() switch, so failures are always recorded.
		Log.e(getTag(object), message);
	}

	/**
	 * Send an info message to the log.
	 * 
	 * @param object
	 *            if String instance it is used as a tag. Otherwise, class name is used as tag.
	 * @param message
	 *            message to log
	 */
	public static void i(Object object, String message) {
		if (FonApp.showLogs()) {
			Log.i(getTag(object), message);
		}
	}

	/**
	 * Send a verbose message to the log.
	 * 
	 * @param object
	 *            if String instance it is used as a tag. Otherwise, class name is used as tag.
	 * @param message
	 *            message to log
	 */
	public static void v(Object object, String message) {
		if (FonApp.showLogs()) {
			Log.v(getTag(object), message);
		}
	}

	/**
	 * Send a warning message to the log.
	 * 
	 * @param object
	 *            if String instance it is used as a tag. Otherwise, class name is used as tag.
	 * @param message
	 *            message to log
	 */
	public static void w(Object object, String message) {
		if (FonApp.showLogs()) {
			Log.w(getTag(object), message);
		}
	}

	/**
	 * Send a debug message to the log.
	 * 
	 * @param object
	 *            if String instance it is used as a tag. Otherwise, class name is used as tag.
	 * @param message
	 *            message to log
	 * @param throwable
	 *            stack trace to log
	 */
	public static void d(Object object, String message, Throwable throwable) {
		if (FonApp.showLogs()) {
			Log.d(getTag(object), message, throwable);
		}
	}

	/**
	 * Send an error message to the log.
	 * 
	 * @param object
	 *            if String instance it is used as a tag. Otherwise, class name is used as tag.
	 * @param message
	 *            message to log
	 * @param throwable
	 *            stack trace to log
	 */
	public static void e(Object object, String message, Throwable throwable) {
		Log.e(getTag(object), message, throwable);
	}

	/**
	 * Send an info message to the log.
	 * 
	 * @param object
	 *            if String instance it is used as a tag. Otherwise, class name is used as tag.
	 * @param message
	 *            message to log
	 * @param tr
	 *            stack trace to log
	 */
	public static void i(Object object, String message, Throwable tr) {
		if (FonApp.showLogs()) {
			Log.i(getTag(object), message, tr);
		}
	}

	/**
	 * Send a verbose message to the log.
	 * 
	 * @param object
	 *            if String instance it is used as a tag. Otherwise, class name is used as tag.
	 * @param message
	 *            message to log
	 * @param tr
	 *            stack trace to log
	 */
	public static void v(Object object, String message, Throwable tr) {
		if (FonApp.showLogs()) {
			Log.v(getTag(object), message, tr);
		}
	}

	/**
	 * Send a warning message to the log.
	 * 
	 * @param object
	 *            if String instance it is used as a tag. Otherwise, class name is used as tag.
	 * @param message
	 *            message to log
	 * @param tr
	 *            stack trace to log
	 */
	public static void w(Object object, String message, Throwable tr) {
		if (FonApp.showLogs()) {
			Log.w(getTag(object), message, tr);
		}
	}

	/**
	 * Get stack trace string from given trace throwable.
	 * 
	 * @param tr
	 *            trace to convert
	 * @return stack trace letters
	 */
	public static String getStackTraceString(Throwable tr) {
		// Plain passthrough, so callers need only this class to get stack-trace text.
		return Log.getStackTraceString(tr);
	}

	/**
	 * Create tag for a log entry from given object.
	 * 
	 * @param object
	 *            object to make a tag out of
	 * @return tag formed from given object (if String) or given class name properly prefixed
	 */
	private static String getTag(Object object) {
		// A null object yields the bare tag "null", without the prefix.
		if (object == null) {
			return "null";
		} else if (object instanceof String) {
			// A String becomes the tag text itself; for example "Sync" gives "DLog-Sync".
			return PREFIX + object;
		} else {
			// Otherwise the runtime class's simple name is used, so a subclass instance is tagged
			// with the subclass name, not the declaring class.
			return PREFIX + object.getClass().getSimpleName();
		}
	}
}
