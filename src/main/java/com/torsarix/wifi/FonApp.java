package com.torsarix.wifi;

import android.app.Application;
import android.util.Log;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.beans.BillingAPIInfo;
import com.torsarix.cm.lib.core.beans.ManagedNetworksInfo;
import com.torsarix.cm.lib.core.beans.UserAPIInfo;
import com.torsarix.cm.lib.core.managers.ConnectionManager;
import com.torsarix.wifi.analytics.FonAnalytics;
import com.torsarix.wifi.blacklist.FonBlackListProvider;
import com.torsarix.wifi.connectivity.FonNetworkListProvider;
import com.torsarix.wifi.network.configuration.ConfigurationManagerImpl;
import com.torsarix.wifi.util.IntentActionsFactory;

import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The application: sets up what every component reads (intent actions, the core library, the providers).
 */
public class FonApp extends Application {

	private static final String TAG = FonApp.class.getSimpleName();

	public static String NETWORKS_CONFIGURATION_FILE_URL = BuildConfig.NETWORKS_CONFIGURATION_FILE_URL;
	public static String PAYMENT_URL = BuildConfig.PAYMENT_URL;

	/** Analytics services are not rebuilt: each event is written to the log. */
	private static final FonAnalytics sFonAnalytics = new FonAnalytics() {
		@Override
		public void track(String name) {
			Log.i(TAG, "track: " + name);
		}

		@Override
		public void track(String name, JSONObject sampleProperties) {
			Log.i(TAG, "track: " + name + " " + sampleProperties);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentActionsFactory.init(getPackageName());
		FonNetworkListProvider.init(getPackageName());
		FonBlackListProvider.init(getPackageName());
		try {
			CoreLibrary.sharedInstanceWithInfo(null,
					new UserAPIInfo(new URL(BuildConfig.EAMUSER_URL), BuildConfig.EAMUSER_USER, BuildConfig.EAMUSER_PASS),
					new BillingAPIInfo(new URL(BuildConfig.EAMBILLING_URL), BuildConfig.EAMBILLING_USER,
							BuildConfig.EAMBILLING_PASS),
					new ManagedNetworksInfo(new URL(BuildConfig.NETWORKS_INFO_URL), new URL(BuildConfig.TIMESTAMP_URL)),
					null, null, null, showLogs());
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
		// A process started by a broadcast (boot, scan, Wi-Fi state) needs the managed-network rules before
		// its services run: the stored ones, else the bundled ones (MapActivity fetches newer ones).
		String rules = CoreLibrary.sharedInstance().loadConfiguration(this).getManagedNetworksXMLURL();
		new ConnectionManager().updateManagedNetworks(rules != null ? rules
				: ConfigurationManagerImpl.readRawTextFile(this, com.torsarix.cm.lib.R.raw.managed_networks_info));
	}

	public static boolean showLogs() {
		return BuildConfig.DEBUG;
	}

	public static FonAnalytics getFonAnalytics() {
		return sFonAnalytics;
	}
}
