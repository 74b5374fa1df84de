/*
 * Wraps android.util.Log with tags built from a caller object, and reads
 * CoreLibrary.sharedInstance().getDebugLog() on each call; d, i, v, w and println output only when
 * it is true, while both e overloads always log.
 */
package com.torsarix.cm.lib.core.utils;

import android.util.Log;

import com.torsarix.cm.lib.core.CoreLibrary;

public class DLog {

	/**
	 * Evaluates to "DLog-", the prefix of every tag except the one for null.
	 */
	private static final String PREFIX = DLog.class.getSimpleName() + "-";

	public static void d(Object object, String msg){
		if(showLogs())
			Log.d(getTag(object), msg);
	}

	public static void e(Object object, String msg){
		Log.e(getTag(object), msg);
	}

	public static void i(Object object, String msg){
		if(showLogs())
			Log.i(getTag(object), msg);
	}

	public static void v(Object object, String msg){
		if(showLogs())
			Log.v(getTag(object), msg);
	}

	public static void w(Object object, String msg){
		if(showLogs())
			Log.w(getTag(object), msg);
	}

	public static void d(Object object, String msg, Throwable tr){
		if(showLogs())
			Log.d(getTag(object), msg, tr);
	}

	public static void e(Object object, String msg, Throwable tr){
		Log.e(getTag(object), msg, tr);
	}

	public static void i(Object object, String msg, Throwable tr){
		if(showLogs())
			Log.i(getTag(object), msg, tr);
	}

	public static void v(Object object, String msg, Throwable tr){
		if(showLogs())
			Log.v(getTag(object), msg, tr);
	}

	public static void w(Object object, String msg, Throwable tr){
		if(showLogs())
			Log.w(getTag(object), msg, tr);
	}

	/**
	 * Writes to System.out instead of Log, with a blank line between the tag and the message.
	 */
	public static void println(Object object, String msg) {
		if(showLogs())
			System.out.println("TAG: " + getTag(object) + "\n\n" + msg);
	}

	public static String getStackTraceString (Throwable tr){
		return Log.getStackTraceString(tr);
	}

	/**
	 * A String becomes the tag itself, so "Exception" gives "DLog-Exception"; other objects give
	 * their class's simple name, and null gives "null".
	 */
	private static String getTag(Object object){
		return object == null ? "null" : object instanceof String ? PREFIX + object : PREFIX + object.getClass().getSimpleName();
	}

	private static boolean showLogs(){
		return CoreLibrary.sharedInstance().getDebugLog();
	}
}
