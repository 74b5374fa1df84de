package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (the library cannot be had here): the result code
 * that GooglePlayServicesUtil gives.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
}
