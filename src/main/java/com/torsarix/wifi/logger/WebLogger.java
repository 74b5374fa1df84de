/*
 * Holds two shared constants: a status label and a connectivity check URL.
 */
package com.torsarix.wifi.logger;

public interface WebLogger {

	public static final String CONNECTED = "CONNECTED";

	public static final String CONNECTION_CHECK_URL = "http://check.hotspot-net.example/android.txt";

}
