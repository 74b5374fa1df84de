package com.torsarix.wifi.stats;

import java.io.Serializable;
import java.util.Date;

/**
 * One period of the monthly traffic log kept by DataBase: TutorService opens an entry with its start
 * day at each roll-over and closes the previous one with its end day and the mobile and Wi-Fi bytes
 * of the period. The no-argument entry matches every entry in a query by example.
 */
public class MonthlyTraffic implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date startDay;
	private Date endDay;
	private long mobileTraffic;
	private long wifiTraffic;
	private long roamingTraffic;

	public MonthlyTraffic() {
	}

	public MonthlyTraffic(Date startDay, Date endDay, long mobileTraffic, long wifiTraffic,
			long roamingTraffic) {
		this.startDay = startDay;
		this.endDay = endDay;
		this.mobileTraffic = mobileTraffic;
		this.wifiTraffic = wifiTraffic;
		this.roamingTraffic = roamingTraffic;
	}

	public Date getEndDay() {
		return endDay;
	}

	public void setEndDay(Date endDay) {
		this.endDay = endDay;
	}

	public long getMobileTraffic() {
		return mobileTraffic;
	}

	public void setMobileTraffic(long mobileTraffic) {
		this.mobileTraffic = mobileTraffic;
	}

	public long getWifiTraffic() {
		return wifiTraffic;
	}

	public void setWifiTraffic(long wifiTraffic) {
		this.wifiTraffic = wifiTraffic;
	}
}
