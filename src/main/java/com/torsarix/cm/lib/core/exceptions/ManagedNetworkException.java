/*
 * Checked exception about network state that can also carry a TYPE plus the SSID and BSSID
 * involved. Only the four-argument constructor sets these three values; after any other
 * constructor, all three getters return null.
 */
package com.torsarix.cm.lib.core.exceptions;

public class ManagedNetworkException extends Exception {

	/**
	 * Three values are defined, but callers must also handle getType returning null.
	 */
	public enum TYPE {
		NO_WIFI,
		NO_MANAGED,
		NO_SECURE,
	}
	
	private TYPE type = null;
	private String ssid = null;
	private String bssid = null;
	
	public ManagedNetworkException() {
		super();
	}

	public ManagedNetworkException(String message) {
		super(message);
	}

	public ManagedNetworkException(String detailMessage, TYPE type, String ssid, String bssid) {
		super(detailMessage);
		this.type = type;
		this.ssid = ssid;
		this.bssid = bssid;
	}
	
	public ManagedNetworkException(final String detailMessage, final Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ManagedNetworkException(final Throwable throwable) {
		super(throwable);
	}

	public TYPE getType(){
		return type;
	}
	
	public String getSsid(){
		return ssid;
	}
	
	public String getBssid(){
		return bssid;
	}
}
