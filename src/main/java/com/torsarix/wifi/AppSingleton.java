/*
 * Tracks, for the whole process, access points marked as failed and when, so a BSSID stays locked
 * for a retry window. setFailedBSSID stamps the time, isLockedBSSID compares it with the window,
 * and the remove and reset methods drop entries.
 */
package com.torsarix.wifi;

import com.torsarix.wifi.util.DLog;
import com.torsarix.wifi.util.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AppSingleton {
    private static AppSingleton instance = null;
    private static String TAG = AppSingleton.class.getName();
    Map<String, Date>  failedBSSIDS = new HashMap<String, Date>();
    /**
     * Default three minutes (180000 ms), kept only when the context is null.
     */
    private long retry_time = 1000 * 60 * 3;
    private FonApp context;



    public final static int FON_TID = 4;
    public final static int FON_BID = 1001;
    public final static int NON_FON_BID = 1002;
    public final static int KPN_TID = 18;
    public final static int VFNZ_TID = 20;

    protected AppSingleton(FonApp context) {
        this.context = context;
        if (context != null) {
            // The key holds seconds: 120 becomes 120000 ms; non-numeric text makes parseInt throw.
            retry_time = Integer.parseInt(Utils.getKey(context, "retry_bssid_secs")) * 1000;
        }

    }

    public void setFailedBSSID(String bssid) {
        DLog.d(TAG, "setFailedBSSID: " + bssid);
        if (bssid != null && !bssid.equals("")) {
            failedBSSIDS.put(bssid, new Date());
        }
    }

    public void resetFailedBSSIDS() {
        failedBSSIDS = new HashMap<String, Date>();
    }

    public boolean isLockedBSSID(String bssid) {
        boolean result =false;
        DLog.d(TAG, "isLockedBSSID: " + bssid);
        if (bssid != null && !bssid.equals("") && failedBSSIDS.get(bssid) != null) {
            Date now = new Date();
            DLog.d(TAG, "isLockedBSSID: " + ( now.getTime() - failedBSSIDS.get(bssid).getTime() < retry_time));
            // Locked while elapsed time is under the window: at 180000 ms, 100 s after failing is
            // locked, 200 s is not.
            result = now.getTime() - failedBSSIDS.get(bssid).getTime() < retry_time;
        }
        return result;
    }

    /**
     * Only the first call builds the object; later context arguments are ignored.
     */
    public static AppSingleton getInstance(FonApp context) {
        if (instance == null) {
            instance = new AppSingleton(context);
        }
        return instance;
    }


    public void removeFailedBSSIS(String bssid) {
        DLog.d(TAG, "removeFailedBSSIS: "+bssid);
        failedBSSIDS.remove(bssid);
    }
}
