package com.obnonia.fon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.managers.HttpUtils;
import com.torsarix.cm.lib.core.utils.CMConfiguration;
import com.torsarix.wifi.network.configuration.ConfigurationManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Shared steps of the hotspot tests: the device's Wi-Fi, stored credentials, started services, notifications. */
final class HotspotTestSupport {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Logs the stand-in portal out and forgets its session. */
	static void resetPortal() throws Exception {
		HttpUtils.getUrl("http://status.hotspots.example/__reset");
	}

	static void storeCredentials(String user, String password) throws Exception {
		CMConfiguration configuration = configuration();
		configuration.setUsername(user);
		configuration.setPassword(password);
		CoreLibrary.sharedInstance().saveConfiguration(app(), configuration);
	}

	static CMConfiguration configuration() {
		return CoreLibrary.sharedInstance().loadConfiguration(app());
	}

	/** The bundled rules stored as the newest there are: a rules update then writes no configuration. */
	static void storeBundledRulesAsNewest() throws Exception {
		CMConfiguration configuration = configuration();
		configuration.setManagedNetworksXMLURL(
				ConfigurationManagerImpl.readRawTextFile(app(), com.torsarix.cm.lib.R.raw.managed_networks_info));
		configuration.setTimestamp(String.valueOf(Long.MAX_VALUE));
		CoreLibrary.sharedInstance().saveConfiguration(app(), configuration);
	}

	/** The last Wi-Fi scan found this network only. */
	static void inRange(String ssid, String bssid, String capabilities) {
		ScanResult scan = new ScanResult();
		scan.SSID = ssid;
		scan.BSSID = bssid;
		scan.capabilities = capabilities;
		shadowOf(wifiManager()).setScanResults(Arrays.asList(scan));
	}

	static List<String> configuredSSIDs() {
		List<String> ssids = new ArrayList<String>();
		for (WifiConfiguration config : wifiManager().getConfiguredNetworks()) {
			ssids.add(config.SSID);
		}
		return ssids;
	}

	static WifiManager wifiManager() {
		return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
	}

	/** The device is associated with an open network: Wi-Fi info, configuration and connectivity say so. */
	static NetworkInfo associate(String ssid, String bssid) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		int id = wifiManager().addNetwork(config);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setBSSID(bssid);
		shadowOf(info).setNetworkId(id);
		shadowOf(wifiManager()).setConnectionInfo(info);
		wifiManager().setWifiEnabled(true);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).addNetwork(ShadowNetwork.newInstance(100), wifi);
		return wifi;
	}

	/** Associates, then sends the Wi-Fi state broadcast as the system does, and runs what it starts. */
	static void join(String ssid, String bssid) throws Exception {
		broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, associate(ssid, bssid)));
	}

	static void leave() throws Exception {
		NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, down));
	}

	/** Delivers the broadcast to the manifest receivers and runs every service started on the way. */
	static void broadcast(Intent intent) throws Exception {
		app().sendBroadcast(intent);
		runStartedServices();
	}

	/** Starts each service the app asked for, as the system would, until none is left. */
	static void runStartedServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		while (runNextStartedService() != null) {
		}
	}

	/** Starts the next service the app asked for and runs its intent; returns that intent, or null. */
	@SuppressWarnings("unchecked")
	static Intent runNextStartedService() throws Exception {
		Intent intent = shadowOf(app()).getNextStartedService();
		if (intent != null) {
			ComponentName component = intent.getComponent() != null ? intent.getComponent()
					: app().getPackageManager().resolveService(intent, 0).getComponentInfo().getComponentName();
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
			Service service = Robolectric.buildService(type, intent).create().get();
			Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(service, intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return intent;
	}

	static NotificationManager notificationManager() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The posted notification with this id, or null. */
	static Notification notification(int id) {
		return shadowOf(notificationManager()).getNotification(id);
	}

	static String title(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private HotspotTestSupport() {
	}
}
