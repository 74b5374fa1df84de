package com.torsarix.cm.lib.core.beans;

/**
 * A hotspot on the map: position, network type (tid: 4 community, 18 partner), category (bid: 1001
 * residential ... 1002 not a community spot), id (external id or BSSID online, row id offline), address
 * and distance to a location.
 */
public class Hotspot {

	private final double latitude;
	private final double longitude;
	private int tid;
	private int bid;
	private String ID;
	private String address;
	private float distance;

	public Hotspot(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public int getBid() {
		return bid;
	}

	public void setBid(int bid) {
		this.bid = bid;
	}

	public String getID() {
		return ID;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}
}
