/*
 * Wraps one static db4o embedded container that stores MonthlyTraffic records. openDb must succeed
 * before any other method is called, since each of them uses the shared container directly. Writes
 * are committed at once.
 */
package com.torsarix.wifi.util;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.torsarix.wifi.stats.MonthlyTraffic;

import java.util.ArrayList;

public class DataBase {

	public static String DATA_BASE_MONTHLY_TRAFFIC = "monthly_traffic";
	private static ObjectContainer db;

	/**
	 * Returns false for a null path or when opening throws; the exception is swallowed and any
	 * previously opened container stays in place.
	 */
	public static boolean openDb(String database) {
		boolean res = false;
		if (database != null) {
			try {
				db = Db4oEmbedded.openFile(Db4oEmbedded.newConfiguration(),
						database);
				res = true;
			} catch (Exception e) {
			}
		}
		return res;
	}

	public static void closeDb() {
		db.close();
	}

	public static void emptyDb() {
		Object obj = new Object();
		// A bare Object is used as the query template, and each object the query returns is
		// deleted; no commit follows here.
		ObjectSet ob = db.queryByExample(obj);
		while (ob.hasNext()) {
			Object obs = ob.next();
			db.delete(obs);
		}
	}

	public static void storeMonthlyTraffic(MonthlyTraffic mTraffic) {
		db.store(mTraffic);
		db.commit();
	}

	public static ArrayList<MonthlyTraffic> getAllMonthlyTraffic() {
		ArrayList<MonthlyTraffic> result = new ArrayList<MonthlyTraffic>();
		MonthlyTraffic mTraffic = new MonthlyTraffic();
		ObjectSet<MonthlyTraffic> ob = db.queryByExample(mTraffic);
		while (ob.hasNext()) {
			result.add(ob.next());
		}
		return result;
	}

	public static boolean updateLastMonthlyTraffic(MonthlyTraffic newMonth) {
		MonthlyTraffic monthToFind = new MonthlyTraffic();
		boolean result = false;

		// The template is a default MonthlyTraffic. The last element of the result set is treated
		// as the latest month, and its end day and both traffic totals are overwritten. False is
		// returned when nothing matches.
		ObjectSet<MonthlyTraffic> oldTraffic = db.queryByExample(monthToFind);
		if (oldTraffic.hasNext()) {
			MonthlyTraffic updatedMonthlyTraffic = oldTraffic
					.get(oldTraffic.size() - 1);
			updatedMonthlyTraffic.setEndDay(newMonth.getEndDay());
			updatedMonthlyTraffic.setMobileTraffic(newMonth.getMobileTraffic());
			updatedMonthlyTraffic.setWifiTraffic(newMonth.getWifiTraffic());
			db.store(updatedMonthlyTraffic);
			db.commit();
			result = true;
		}
		return result;
	}
}
