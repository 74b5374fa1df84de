package com.torsarix.cm.lib.core.managers;

/**
 * This is a mutable holder; nothing is validated or copied. Only SSID and BSSID are set at
 * construction, so security, type and login URL stay null and strength stays 0 until their setters
 * run.
 */
public class AvailableNetwork {

	private String mSSID;
	private String mBSSID;
	private String mSecurity;
	private String mType;
	private int mStrength;
	private String mLoginURL;
	
	/**
	 * Constructor that minimally set SSID and BSSID
	 * all other data must be set by using setter methods
	 * 
	 * @param SSID
	 * @param BSSID
	 */
	public AvailableNetwork(String SSID, String BSSID)
	{
		mSSID = SSID;
		mBSSID = BSSID;
	}
	
	public String getSSID()
	{
		return mSSID;
	}
	
	public String getBSSID()
	{
		return mBSSID;
	}
	
	public String getSecurity()
	{
		return mSecurity;
	}
	
	public String getType()
	{
		return mType;
	}
	
	public int getStrength()
	{
		return mStrength;
	}
	
	public String getLoginURL()
	{
		return mLoginURL;
	}
	
	/**
	 * @param loginURL the loginURL to set
	 */
	public void setLoginURL(String loginURL) {
		mLoginURL = loginURL;
	}

	/**
	 * @param SSID the SSID to set
	 */
	public void setSSID(String SSID) {
		this.mSSID = SSID;
	}

	/**
	 * @param BSSID the BSSID to set
	 */
	public void setBSSID(String BSSID) {
		this.mBSSID = BSSID;
	}

	/**
	 * @param security the security to set
	 */
	public void setSecurity(String security) {
		this.mSecurity = security;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.mType = type;
	}

	/**
	 * @param strength the strength to set
	 */
	public void setStrength(int strength) {
		this.mStrength = strength;
	}
	
}
