/*
 * Contract for any logger that signs in with a username and password.
 */
package com.obnonia.fon.logger;

public interface WebLogger {
	public static String CONNECTED = "CONNECTED";
	public static final String BLOCKED_URL = "http://ubuntuone.com/p/F6b/";
	
	public LoggerResult login(String username, String password);
}
