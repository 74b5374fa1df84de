/*
 * Runs the hotspot login path, with resetPortal resetting the portal before each test. join and
 * associate from HotspotTestSupport deliver Wi-Fi broadcasts for a given SSID and BSSID. The test
 * then reads FONStatus, the posted notifications, the stored configuration and the portal's check
 * pages through HttpUtils. The stored user name decides the portal's answer, one user per kind of
 * refusal. Later tests cover loading the managed-network rules, downloading the networks file into
 * saved Wi-Fi configurations, and parsing a Hotspot 2.0 subscription tree into NetworkConfig
 * objects.
 */
package com.obnonia.fon;

import static com.obnonia.fon.HotspotTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torsarix.cm.lib.core.hs20.NetworkConfig;
import com.torsarix.cm.lib.core.hs20.SppPostDevDataResponse;
import com.torsarix.cm.lib.core.managers.AvailableNetwork;
import com.torsarix.cm.lib.core.managers.ConnectionManager;
import com.torsarix.cm.lib.core.managers.HttpUtils;
import com.torsarix.wifi.AppSingleton;
import com.torsarix.wifi.FONStatus;
import com.torsarix.wifi.FonApp;
import com.torsarix.wifi.network.configuration.ConfigurationManagerImpl;
import com.torsarix.wifi.notification.FONNotificationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Hotspot login (issue #3): Wi-Fi broadcasts to FonConnectService, WISPr login at the stand-in portal, status. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class HotspotLoginTest {

	@Before
	public void setUp() throws Exception {
		resetPortal();
	}

	private static boolean managed(String ssid) {
		// Asks a new ConnectionManager whether the SSID matches its network rules; every call uses
		// the same fixed BSSID.
		return new ConnectionManager().isManagedNetwork(new AvailableNetwork(ssid, "00:11:22:33:44:55"));
	}

	@Test
	public void joiningAHotspotLogsInAndLeavingItDisconnects() throws Exception {
		storeCredentials("alice", "secret");
		// The BSSID is recorded as failed before joining, and after the login isLockedBSSID
		// reports it unlocked.
		AppSingleton.getInstance((FonApp) app()).setFailedBSSID("00:aa:00:00:00:01");
		join("HOTSPOTS_FREE", "00:aa:00:00:00:01");
		assertEquals(FONStatus.FON_LOGGED_IN, FONStatus.getStatus(app()));
		assertEquals("Logged in at HOTSPOTS_FREE.", text(notification(FONNotificationManager.NOTIFICATION_ID_STATUS)));
		// The login stores the portal's logoff URL, and the portal's check page then answers
		// CONNECTED, so the session is open on the portal's side too.
		assertEquals("https://portal.hotspots.example/logoff", configuration().getLogoffURL());
		assertFalse(AppSingleton.getInstance((FonApp) app()).isLockedBSSID("00:aa:00:00:00:01"));
		assertEquals("CONNECTED", HttpUtils.getUrl("http://portal-check.example/android.txt").getContent());

		// Leaving the network sets the status to disconnected and removes the status notification.
		leave();
		assertEquals(FONStatus.DISCONNECTED, FONStatus.getStatus(app()));
		assertNull(notification(FONNotificationManager.NOTIFICATION_ID_STATUS));
	}

	@Test
	public void aWrongPasswordIsClearedTheHotspotLockedAndTheUserTold() throws Exception {
		storeCredentials("alice", "wrong");
		// A refused password is cleared from the configuration while the user name stays. The
		// BSSID is locked, and error 902 posts its own text.
		join("HOTSPOTS_FREE", "00:aa:00:00:00:02");
		assertNull(configuration().getPassword());
		assertEquals("alice", configuration().getUsername());
		assertTrue(AppSingleton.getInstance((FonApp) app()).isLockedBSSID("00:aa:00:00:00:02"));
		assertEquals(902, FONStatus.getError(app()));
		assertEquals("The user name or password is wrong.",
				text(notification(FONNotificationManager.NOTIFICATION_ID_ERROR)));
	}

	@Test
	public void otherRefusalsNotifyWithTheirOwnText() throws Exception {
		// This user is answered with code 901. The error notification is titled for missing
		// credit, and a NOT_ENOUGH_CREDIT_MESSAGE broadcast carries the SSID to the receiver the
		// manifest declares. Unlike the wrong-password case, the password is kept.
		storeCredentials("bob", "secret");
		join("HOTSPOTS_FREE", "00:aa:00:00:00:03");
		assertEquals(901, FONStatus.getError(app()));
		assertEquals("Not enough credit", title(notification(FONNotificationManager.NOTIFICATION_ID_ERROR)));
		Intent credit = shadowOf(app()).getBroadcastIntents().stream()
				.filter(i -> "com.obnonia.fon.NOT_ENOUGH_CREDIT_MESSAGE".equals(i.getAction())).findFirst().get();
		assertEquals("HOTSPOTS_FREE", credit.getStringExtra("SSID"));
		assertEquals("com.torsarix.wifi.payments.NotEnoughCreditReceiver",
				app().getPackageManager().queryBroadcastReceivers(credit, 0).get(0).activityInfo.name);
		assertEquals("secret", configuration().getPassword());

		// The next user gets 903, a blocked-account text and a locked BSSID. With no credentials
		// stored, the notification says so and no login reaches the portal.
		storeCredentials("carol", "secret");
		join("HOTSPOTS_FREE", "00:aa:00:00:00:04");
		assertEquals(903, FONStatus.getError(app()));
		assertEquals("This account is blocked.", text(notification(FONNotificationManager.NOTIFICATION_ID_ERROR)));
		assertTrue(AppSingleton.getInstance((FonApp) app()).isLockedBSSID("00:aa:00:00:00:04"));

		storeCredentials(null, null);
		join("HOTSPOTS_FREE", "00:aa:00:00:00:05");
		assertEquals("No account stored", title(notification(FONNotificationManager.NOTIFICATION_ID_ERROR)));
		assertFalse(HttpUtils.getUrl("http://portal-check.example/android.txt").getContent().equals("CONNECTED"));
	}

	@Test
	public void alreadyOnlineNoLoginIsPostedAndTheStatusSaysConnected() throws Exception {
		// A POST straight to the login form first puts the portal online. The join then finds the
		// connection already working, so it sets logged-in with a different title and stores no
		// logoff URL.
		Map<String, String> form = new HashMap<String, String>();
		form.put("UserName", "WISPR/alice");
		form.put("Password", "secret");
		HttpUtils.getUrlByPost("https://portal.hotspots.example/login", form);
		storeCredentials("alice", "secret");
		join("HOTSPOTS_FREE", "00:aa:00:00:00:06");
		assertEquals(FONStatus.FON_LOGGED_IN, FONStatus.getStatus(app()));
		assertEquals("Connected to a hotspot", title(notification(FONNotificationManager.NOTIFICATION_ID_STATUS)));
		assertNull(configuration().getLogoffURL());
	}

	@Test
	public void theInternetCheckLogsInAgainWhileWifiIsConnected() throws Exception {
		storeCredentials("alice", "secret");
		associate("HOTSPOTS_FREE", "00:aa:00:00:00:07");
		// Both the internet-check alarm and the user-present broadcast must log in again while the
		// network is associated. Each round first resets the portal and the status, and the
		// assertion message names the action that failed.
		for (String action : new String[] { "com.obnonia.fon.INTERNET_CHECK_ALARM_ACTION", Intent.ACTION_USER_PRESENT }) {
			resetPortal();
			FONStatus.disconnected(app());
			broadcast(new Intent(action));
			assertEquals(action, FONStatus.FON_LOGGED_IN, FONStatus.getStatus(app()));
			assertEquals("CONNECTED", HttpUtils.getUrl("http://status.hotspots.example/android.txt").getContent());
		}
	}

	@Test
	public void aBroadcastStartedProcessHasTheRulesAndNewerRemoteRulesReplaceThem() throws Exception {
		// Clearing the rules and calling onCreate again mimics a process started by a broadcast.
		// The rules onCreate loads know HOTSPOTS_FREE but not CITY_HOTSPOTS.
		new ConnectionManager().setCompatibleNetworkRules(new ArrayList<>());
		((FonApp) app()).onCreate();
		assertTrue(managed("HOTSPOTS_FREE"));
		assertFalse(managed("CITY_HOTSPOTS"));

		// updateManagedNetworks fetches the remote rules, which add CITY_HOTSPOTS, and stores
		// their URL and a positive timestamp in the configuration.
		new ConnectionManager().updateManagedNetworks(app());
		assertTrue(managed("CITY_HOTSPOTS"));
		assertTrue(configuration().getManagedNetworksXMLURL().contains("CITY_HOTSPOTS"));
		assertTrue(Long.parseLong(configuration().getTimestamp()) > 0);
	}

	@Test
	public void rulesAsNewAsTheRemoteOnesAreKept() throws Exception {
		new ConnectionManager().setCompatibleNetworkRules(new ArrayList<>());
		// With the local rules stamped as the newest, the remote ones are not applied, so
		// CITY_HOTSPOTS stays unmanaged.
		storeBundledRulesAsNewest();
		new ConnectionManager().updateManagedNetworks(app());
		assertTrue(managed("HOTSPOTS_FREE"));
		assertFalse(managed("CITY_HOTSPOTS"));
	}

	@Test
	public void theNetworksFileAddsItsHotspotsAsSavedNetworks() throws Exception {
		ConfigurationManagerImpl manager = new ConfigurationManagerImpl(app());
		// Snapshot of the live threads before the download, so only threads started afterwards are
		// waited for.
		Set<Thread> running = new HashSet<>(Thread.getAllStackTraces().keySet());
		manager.downloadAndApplyAsync();
		// Waits for the download's threads (unnamed, "Thread-N"), and the ones they start, to end.
		for (boolean joined = true; joined; ) {
			joined = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// add returns true only for a thread not seen before, so each thread is joined
				// once, for at most 10 seconds. Any join repeats the outer scan to catch threads
				// started meanwhile, while threads with other names are not waited for.
				if (running.add(thread) && thread.getName().startsWith("Thread-")) {
					thread.join(10000);
					joined = true;
				}
			}
		}
		Set<String> saved = new HashSet<>(configuredSSIDs());
		// The downloaded file has version 2, and both of its hotspots are now saved Wi-Fi
		// configurations, with the SSIDs quoted as the platform stores them.
		assertEquals(2, manager.getLocalNetworksConfiguration().getVersion());
		assertTrue(saved.toString(), saved.contains("\"HOTSPOTS_FREE\"") && saved.contains("\"CITY_HOTSPOTS\""));
	}

	private static String node(String name, String... children) {
		return "<Node><NodeName>" + name + "</NodeName>" + String.join("", children) + "</Node>";
	}

	private static String value(String name, String value) {
		return "<Node><NodeName>" + name + "</NodeName><Value>" + value + "</Value></Node>";
	}

	/** A provisioned network of the Hotspot 2.0 subscription tree, at the positions the parser reads. */
	private static String network(String ssid, String credential) {
		// The empty a, b and c children fill the first three places, so HomeSP is the fourth child
		// and Credential the fifth.
		return node("Network", node("a"), node("b"), node("c"),
				node("HomeSP", node("NetworkID", node("n1", value("SSID", ssid)))),
				node("Credential", value("Realm", "hotspots.example"), credential));
	}

	/**
	 * The EAP type node is always written, but InnerMethod only when one is passed, so a call with
	 * two arguments builds a credential without it.
	 */
	private static String usernamePassword(String user, String password, String... innerMethod) {
		return node("UsernamePassword", value("Username", user), value("Password", password),
				node("EAPMethod", value("EAPType", "21"), innerMethod.length == 0 ? "" : value("InnerMethod", innerMethod[0])));
	}

	@Test
	public void eachProvisionedNetworkKeepsItsOwnCredentials() throws Exception {
		// The tree holds three networks: a user name and password with an inner method, a SIM
		// credential, and a user name and password without an inner method. It is escaped with
		// &lt; and placed as text inside addMO.
		String addMO = "<MgmtTree><VerDTD>1.2</VerDTD>" + node("PerProviderSubscription", node("x"), node("y"), node("z"),
				network("ONE", usernamePassword("alice", "secret", "PAP")), network("TWO", node("SIM", value("IMSI", "1"))),
				network("THREE", usernamePassword("bob", "hunter2"))) + "</MgmtTree>";
		List<NetworkConfig> networks = new ArrayList<>(SppPostDevDataResponse.parseResponse(
				"<spp:sppPostDevDataResponse xmlns:spp=\"urn:spp\" spp:sessionID=\"s1\" spp:sppStatus=\"ok\"><spp:addMO>"
						+ addMO.replace("<", "&lt;") + "</spp:addMO></spp:sppPostDevDataResponse>").getNetworksConfig());
		// Networks come back in tree order, each with its own credential. The SIM network yields
		// no credential and no EAP type, and the third network's missing InnerMethod gives null
		// rather than the first network's value.
		assertEquals("[ONE] alice PAP", networks.get(0).getSSIDs() + " " + networks.get(0).getCredential().getUsername()
				+ " " + networks.get(0).getInnerMethod());
		assertNull(networks.get(1).getCredential());
		assertNull(networks.get(1).getEAPType());
		assertEquals("bob", networks.get(2).getCredential().getUsername());
		assertNull(networks.get(2).getInnerMethod());
	}
}
