/*
 * Drives Wi-Fi hotspot access for the library: a WISPr captive-portal login and logoff, and a set
 * of managed-network rules that decide which networks may be logged into and how the user name is
 * rewritten for them. The rules are parsed from an XML document into two static lists, compatible
 * networks and authentication user names, which every instance shares and every matching method
 * reads. wisprLogin checks the connection through an InternetFetcher, pulls the portal's WISPr
 * XML, then tryToLogin posts the credentials, reads the reply and reports through
 * WISPrLoginCallback. A successful login also starts a background Hotspot 2.0 provisioning step
 * that may add enterprise Wi-Fi profiles. The logoff URL saved during login is what the
 * asynchronous LogOffTask later calls.
 */
package com.torsarix.cm.lib.core.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;

import com.torsarix.cm.lib.R;
import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.beans.ManagedNetwork;
import com.torsarix.cm.lib.core.exceptions.ManagedNetworkException;
import com.torsarix.cm.lib.core.exceptions.WisprCredentialsNotAvailableException;
import com.torsarix.cm.lib.core.exceptions.WisprException;
import com.torsarix.cm.lib.core.hs20.Credential;
import com.torsarix.cm.lib.core.hs20.NetworkConfig;
import com.torsarix.cm.lib.core.hs20.SppPostDevDataResponse;
import com.torsarix.cm.lib.core.utils.CMConfiguration;
import com.torsarix.cm.lib.core.utils.DLog;
import com.torsarix.util.DeviceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Connection Manager Class
 * 
 */
public class ConnectionManager {

	private static final String TAG = ConnectionManager.class
			.getCanonicalName();

	/**
	 * Lowercase markers looked for inside the redirect target host after a login POST that
	 * returned no WISPr XML; either one means the portal sent the user to a purchase page.
	 */
	private static final CharSequence PURCHASE_MARKER_URL = "purchase";
	private static final CharSequence PURCHASE_MARKER_URL2 = "getaccess";

	/**
	 * Connectivity file content that, compared ignoring case, means the network is not captive and
	 * the user already has Internet access.
	 */
	private static final String CONNECTED = "CONNECTED";
	
    /**
     * Form field names used as keys in the POST body sent to the portal login URL.
     */
    private static final String USER_NAME = "UserName";
    private static final String PASSWORD = "Password";
    /**
     * SSID compared ignoring case in tryToLogin; only on this network is the two-phase login tried
     * first.
     */
    private static final String SSID_SFR = "SFR WiFi FON";
	
	/**
	 * Both methods are called synchronously on the thread that called wisprLogin, from inside that
	 * call.
	 */
	public interface WISPrLoginCallback {
		void onWISPrLogin(int loginResult, int errorResult);
		void onAlreadyConnected();
	}
	
	
	/**
	 * Set at the start of each wisprLogin call and used later by tryToLogin, so one instance
	 * serves one login at a time.
	 */
	private WISPrLoginCallback mCallback;
	
	/**
	 * Login outcome values offered to callers; this class passes loginResult straight from the
	 * parsed WISPr response, or -1 for a purchase redirect, and never reads these fields itself.
	 */
	public static int WISPR_LOGIN_SUCCESS = 50;
	public static int WISPR_LOGIN_ERROR = 100;
	public static int WISPR_LOGIN_INPROCESS = 201;
	public static int WISPR_LOGIN_INTERNAL_ERROR = 255;
	
	
	/**
	 * Values for the errorResult argument of onWISPrLogin; this class itself sets only
	 * WISPR_NO_ERROR and WISPR_NOT_ENOUGH_CREDIT, any other errorResult comes from the parsed
	 * response handler.
	 */
	public static int WISPR_NO_ERROR = 0;
	public static int WISPR_GENERAL_ERROR = 900;
	public static int WISPR_NOT_ENOUGH_CREDIT = 901;
	public static int WISPR_BAD_CREDENTIALS = 902;
	public static int WISPR_BLACKLISTED = 903;
	public static int WISPR_USER_LIMIT_EXCEEDED = 905;
	public static int WISPR_HOTSPOT_LIMIT_EXCEEDED = 906;
	public static int WISPR_NOT_AUTHORIZED = 907;
	public static int WISPR_PARNER_ERROR = 908;
	public static int WISPR_INTERNAL_ERROR = 909;
	public static int WISPR_UNKNOWN_ERROR = 910;
	public static int WISPR_INVALID_TEMPORARY_CREDENTIAL = 911;
	public static int WISPR_AUTHORIZATION_CONNECTION_ERROR = 912;
	public static int WISPR_BANNED_REALM = 913;
	public static int WISPR_BANNED_USER = 914;
	public static int WISPR_FLOOD_LIMIT_EXCEEDED = 915;
	public static int WISPR_DATACAP_EXCEEDED = 916;
	public static int WISPR_USER_SUSPENDED = 917;
	public static int WISPR_DEVICE_NOT_AUTHORIZED = 918;
	public static int WISPR_NOT_CREDENTIALS = 920;
	public static int WISPR_USER_HAS_PASSES = 921;
	public static int WISPR_INSERT_PROMO_CODE = 922;
	public static int WISPR_VIEW_PROMO_CODE = 923;
	public static int WISPR_NOT_PASS_PURCHASE_AVAILABLE = 924;
	public static int WISPR_NOT_ENOUGH_CREDIT_2 = 925;
	public static int WISPR_INTERNAL_ERROR_2 = 926;
	public static int WISPR_NOT_AUTHORIZED_OWN_HOTSPOT = 927;
	
	
    /**
     * Static, so rules loaded by one instance are seen by all; list order is the order of the XML
     * file, and getManagedNetworkRules returns the first match.
     */
    private static List<ManagedNetwork> mCompatibleNetworks = new ArrayList<ManagedNetwork>();
    private static List<AuthenticationUserName> mAuthenticationUserNames = new ArrayList<AuthenticationUserName>();
    
    /**
     * Source of connection status, available network and remote file contents;
     * refreshConnectionStatus must run before its status or network is read.
     */
    private InternetFetcher mInternetFetcher = new InternetFetcher();
    
    private int mFonResponseCode;
	
	public ConnectionManager() {
		super();
	}
	
	/**
	 * Start a WISPr login
	 * @param context - Android's context
	 * @param wisprLoginCallback - callback object to notify the end result 
	 * @throws WisprCredentialsNotAvailableException 
	 * @throws WisprException
	 * @throws ManagedNetworkException when there is no usable wifi network, or
	 * when the network is managed and the rules evaluation fails, i.e. not SSID nor BSSID match
	 */
	public void wisprLogin(Context context, WISPrLoginCallback wisprLoginCallback) throws WisprCredentialsNotAvailableException, WisprException, ManagedNetworkException {
		// Stored before any check, so even a call that later throws replaces the callback used by
		// this instance.
		mCallback = wisprLoginCallback;
		String username = getUsername(context);
		String password = getPassword(context);
		// Both credentials come from the saved configuration; a missing one stops the login before
		// any network access.
		if (username == null || password == null) {
			throw new WisprCredentialsNotAvailableException("Credentials are not stored on the device, hence WISPr login cannot continue.");
		}
		
		mInternetFetcher.refreshConnectionStatus(context);
		
		// Only the two Wi-Fi states go on; any other status falls to the else branch and throws
		// NO_WIFI.
		if (mInternetFetcher.getInternetStatus() == InternetFetcher.STATUS_CONNECTED_TO_WIFI
				|| mInternetFetcher.getInternetStatus() == InternetFetcher.STATUS_CONNECTED_TO_WIFI_DISCONNECTED) {
			
			try {
		    	// On newer Android versions traffic is bound to the Wi-Fi network so the portal
		    	// requests do not leave over mobile data; the finally block always undoes the
		    	// binding.
		    	if (DeviceUtils.isPostLollipop()) {
		            if (HttpUtils.bindProcessToWifiNetwork(context) == null) {
		                // Thrown inside the try, but the ManagedNetworkException catch below
		                // rethrows it unchanged rather than wrapping it.
		                throw new ManagedNetworkException("Wifi network not available in Android Post Lollipop", 
		                		ManagedNetworkException.TYPE.NO_WIFI, null, null);
		            }
		        }
		    	
				String connectivityFileContent = mInternetFetcher.getConnectivityFileContent();
				if (connectivityFileContent == null) {
					Logger.logDebug(TAG, "WISPr seems not to be present");
					throw new WisprException("WISPr not present");
				}
				
				// Any content other than the CONNECTED marker is treated as a captive portal page
				// to search for WISPr XML.
				if (isCaptiveByCP(connectivityFileContent)) {
					String WISPrXML = WISPrFetcher.getWISPrXML(connectivityFileContent);
					if (WISPrXML != null) {
						Logger.logDebug(TAG, "XML Found: " + WISPrXML);
						
						WISPrInfoHandler wisprInfo = new WISPrInfoHandler();
			            Xml.parse(WISPrXML, wisprInfo);
			            
			        	// Only an initial WISPr message with a no-error response code is accepted;
			        	// anything else, such as a different message type, stops the login.
			        	if (!wisprInfo.getMessageType().equals(String.valueOf(WISPrConstants.WISPR_MESSAGE_TYPE_INITIAL)) || !wisprInfo.getResponseCode().equals(String.valueOf(WISPrConstants.WISPR_RESPONSE_CODE_NO_ERROR))) {
			        		Logger.logDebug(TAG, "Invalid captive portal code");
			        		throw new WisprException("Invalid captive portal code");				        		
			        	}
			        	// The login URL from the portal is stored on the fetcher's available
			        	// network so tryToLogin can read it from there.
			        	mInternetFetcher.setLoginURLForAvailableNetwork(wisprInfo.getLoginURL());
			        	tryToLogin(context, username, password, mInternetFetcher.getAvailableNetwork()); 	
					} else {
						Logger.logDebug(TAG, "XML NOT Found");
						throw new WisprException("Network seems to be captive but WISPr is not present");
					}
				} else {
	        		Logger.logDebug(TAG, "The user already have Internet connection");
					mCallback.onAlreadyConnected();
				} 
		    } catch (ManagedNetworkException e) {
		    	Logger.logDebug(TAG, "Managed network exception: " + e.getMessage());
		    	throw e;
		    } catch (Exception e) {
		    	Logger.logDebug(TAG, "An exception occurred while trying to log in: " + e.getMessage());
				throw new WisprException(e);
			}finally{
				HttpUtils.unbindProcessToWifiNetwork(context);
			}
		} else {
			throw new ManagedNetworkException("Not in wifi network", ManagedNetworkException.TYPE.NO_WIFI, null, null);
		}
	}
	
	/**
	 * Log off from a WISPr captive portal.
	 * Will execute the log off in a new thread.
	 * @param logOffCallback
	 */
	public void wisprLogoff(Context context, LogOffCallback logOffCallback){
		new LogOffTask(logOffCallback).execute(context);
	}
	
	/**
	 * Attempt to get an up-to-date version of the Managed Networks XML file.
	 * The locally cached rules are loaded first, or the default rules bundled
	 * as a raw resource when there is no cached copy. Then the timestamp file
	 * on the server is checked and a newer rules file is downloaded if available.
	 * <p>
	 * If there is no managed networks file URL, the default rules are loaded.
	 * Also, loads authentication rules for each user name prefix/suffix.
	 * 
	 */
	public void updateManagedNetworks(Context context) {
		// Both URLs come from the library's shared instance; a null managed networks URL means
		// only the bundled rules are used.
		URL managedNetworksFileURL = CoreLibrary.sharedInstance().getManagedNetworksFileURL();
		URL timestampFileURL = CoreLibrary.sharedInstance().getTimestampFileURL();
		
		Logger.logDebug(TAG,
				"updateManagedNetworks" + " - managedNetworksFileURL = " + managedNetworksFileURL);
		Logger.logDebug(TAG, "updateManagedNetworks" + " - timestampFileURL = "
				+ timestampFileURL);
		
		if (managedNetworksFileURL != null) {
			CMConfiguration configuration = CoreLibrary.sharedInstance().loadConfiguration(context);
			
			// This configuration value holds the cached rules document itself, as written by
			// saveManagedNetworkRulesXML, not a URL.
			String managedNetworksXMLContent = configuration.getManagedNetworksXMLURL();
			
			// Rules are loaded locally first so matching works even if the remote check below
			// fails or the server is unreachable.
			if (managedNetworksXMLContent != null) {
				Logger.logDebug(TAG, "updateManagedNetworks" + " - load local rules");
				updateManagedNetworks(managedNetworksXMLContent);
			} else {
				Logger.logDebug(TAG, "updateManagedNetworks" + " - load default rules");
				loadDefaultRules(context);
			}

			// A null result means the cached rules are current; any other value is the version to
			// save once a download succeeds.
			String versionFile = isManagedNetworksXMLUpToDate(configuration, timestampFileURL);
			
			if (versionFile == null) {
				Logger.logDebug(TAG, "updateManagedNetworks" + " - rules up to date");
			} else {
				if (getManagedNetworksFromRemoteServer(context, managedNetworksFileURL, versionFile)) {
					Logger.logDebug(TAG, "updateManagedNetworks" + " - remote rules loaded");
				} else {
					Logger.logDebug(TAG, "updateManagedNetworks" + " - remote rules error");
				}
			}
		} else {
			Logger.logDebug(TAG, "updateManagedNetworks" + " - load default rules");
			loadDefaultRules(context);
		}
		
		Logger.logDebug(TAG, "updateManagedNetworks" + " - mCompatibleNetworks = "
				+ mCompatibleNetworks.size() + " - mAuthenticationUserNames = "
				+ mAuthenticationUserNames.size());
	}
	
	/**
	 * Compares the numeric remote timestamp with the saved one: for local "5" and remote "7" it
	 * returns "7", for remote "5" or lower it returns null. A missing local timestamp counts as
	 * "0", so any positive remote version triggers a download.
	 */
	private String isManagedNetworksXMLUpToDate(CMConfiguration configuration, URL timestampFileURL) {
		String versionFile = null;
		String localVersion = configuration.getTimestamp();
		if (localVersion == null) {
			localVersion = "0";
		}
		boolean error = false;
		if (timestampFileURL != null) {
			try {
				// A non-numeric or null response makes Long.parseLong throw, which sets error and
				// falls to the local-version branch below.
				String timestampFileString = mInternetFetcher.getNetworksInfoFileContent(timestampFileURL.toString());
				Log.d(TAG, "updateManagedNetworks" + " - localVersion = "
						+ Long.parseLong(localVersion)
						+ " - remoteVersion = " + Long.parseLong(timestampFileString));
				
				boolean upToDate = Long.parseLong(timestampFileString) <= Long.parseLong(localVersion);
				if (upToDate) {
					versionFile = null;
				} else {
					versionFile = timestampFileString;
				}
			} catch (Exception e) {
				error = true;
			}
		}
		// Without a readable remote timestamp the local version is returned
		if (timestampFileURL == null || error) {
			versionFile = localVersion;
		}
		
		return versionFile;
	}
	
	/**
	 * Downloads and parses the rules file; the cached copy and timestamp are saved only after a
	 * successful parse, so a bad file leaves both untouched. Returns false on any failure, with
	 * exceptions swallowed.
	 */
	private boolean getManagedNetworksFromRemoteServer(Context context, 
			URL managedNetworksFileURL, String versionFile) {
		
		boolean result = false;
		try {
			String managedNetworksFileString = mInternetFetcher.getNetworksInfoFileContent(managedNetworksFileURL.toString());
			if (managedNetworksFileString != null) {
				boolean success = updateManagedNetworks(managedNetworksFileString);
				if (success) {
					saveManagedNetworkRulesXML(context, managedNetworksFileString);
					// The timestamp is written after the rules, so a saved version always refers
					// to rules that were parsed.
					saveTimestamp(context, versionFile);
					Log.d(TAG, "updateManagedNetworks" + " - version number saved: "
							+ versionFile);
					result = true;
				}
			}
		} catch (Exception e) {
			// Ignore
		}
		
		return result;
	}
	
	/**
	 * Reads the rules bundled as a raw resource line by line, restoring a newline after each, then
	 * parses them and caches the text so the next update loads it as local rules. An IOException
	 * during reading keeps whatever text was read so far.
	 */
	private void loadDefaultRules(Context context) {
		InputStream is = context.getResources().openRawResource(R.raw.managed_networks_info);
		InputStreamReader inputreader = new InputStreamReader(is);
		BufferedReader buffreader = new BufferedReader(inputreader);
		String linea = "";
		StringBuilder text = new StringBuilder();

		  //Read the text into a string builder. 
			try {
				while (( linea = buffreader.readLine()) != null) {
                  text.append(linea);
                  text.append('\n');
			  }
			} catch (final IOException e) {
				DLog.e("Exception", "Exception", e);
			} finally {
				try {
					buffreader.close();
				} catch (IOException e) {
				}
			}
		  String defaultRulesContent = text.toString();
		  updateManagedNetworks(defaultRulesContent);
		  saveManagedNetworkRulesXML(context, defaultRulesContent);
	}
	
	/**
	 * Loads the current configuration, replaces only the cached rules text and saves it; a failed
	 * save is logged and the rules already parsed stay in memory.
	 */
	private void saveManagedNetworkRulesXML(Context context, String defaultRulesContent) {
		CMConfiguration configuration = CoreLibrary.sharedInstance().loadConfiguration(context);
		configuration.setManagedNetworksXMLURL(defaultRulesContent);
		try {
			CoreLibrary.sharedInstance().saveConfiguration(context, configuration);
		} catch (final IOException e) {
			DLog.e("Exception", "Exception", e);
		}
	}
	
	/**
	 * Same load-modify-save pattern as saveManagedNetworkRulesXML, for the timestamp only.
	 */
	private void saveTimestamp(Context context, String timestamp) {
		CMConfiguration configuration = CoreLibrary.sharedInstance().loadConfiguration(context);
		configuration.setTimestamp(timestamp);
		try {
			CoreLibrary.sharedInstance().saveConfiguration(context, configuration);
		} catch (final IOException e) {
			DLog.e("Exception", "Exception", e);
		}
	}
	
	/**
	 * Update the Managed Networks rules given mManagedNetworks file string
	 * @param managedNetworksXMLString a managedNetworks file
	 * @return true if mManagedNetworks was updated, false otherwise
	 */
	public boolean updateManagedNetworks(String managedNetworksXMLString){
		// Builds the rules into local lists and copies them into the shared static lists only
		// after the whole document has been walked, so a caught parse error leaves the earlier
		// rules in place.
		if(managedNetworksXMLString == null){
			return false;
		}
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			List<ManagedNetwork> compatibleNetworks = new ArrayList<ManagedNetwork>();
			List<AuthenticationUserName> authenticationUserNames = new ArrayList<AuthenticationUserName>();
			
			builder = factory.newDocumentBuilder();
			Document xmlDocument = builder.parse( new InputSource( new StringReader( managedNetworksXMLString ) ) );
			// The first child of the document is taken as the root element holding both the
			// managedNetworks and authenticationUsernames sections.
			Element managedNetworksInfoElement = (Element)xmlDocument.getFirstChild();
			
			Element managedNetworksRulesElement = (Element)managedNetworksInfoElement.getElementsByTagName("managedNetworks").item(0);
			NodeList managedNetworksNodeList = managedNetworksRulesElement.getElementsByTagName("managedNetwork");

			for (int i = 0; i < managedNetworksNodeList.getLength(); i++) {
				Element managedNetworkElement = (Element)managedNetworksNodeList.item(i);
				ManagedNetwork managedNetwork = new ManagedNetwork();
				// Uses the first type element found anywhere under this network, which is the
				// network's own type when it appears before the rule entries.
				String type = managedNetworkElement.getElementsByTagName("type").item(0).getTextContent();
				managedNetwork.setType(type);
				
				Element associationRulesElement = (Element)managedNetworkElement.getElementsByTagName("associationRules").item(0);
				NodeList managedNetworkRulesNodeList = associationRulesElement.getElementsByTagName("managedNetworkRule"); 
				for (int j = 0; j < managedNetworkRulesNodeList.getLength(); j++) {
					Element managedNetworkRuleElement = (Element)managedNetworkRulesNodeList.item(j);
					String managementType = managedNetworkRuleElement.getElementsByTagName("type").item(0).getTextContent();
					String value = managedNetworkRuleElement.getElementsByTagName("value").item(0).getTextContent();
					ManagedNetworkRule rule = null;
					if (managementType.equals("SSID")) {
						rule = new SSIDManagedNetworkRule(value);
					} else if (managementType.equals("BSSID")) {
						rule = new BSSIDManagedNetworkRule(value);
					} else if (managementType.equals("DOMAIN")) {
						rule = new ValidDomainManagedNetworkRule(value);
					} else {
						// Rule types other than SSID, BSSID and DOMAIN are skipped, so an unknown
						// type adds no rule and raises no error.
						continue;
					}
					// The rule list is created lazily, so a network without valid rules keeps
					// whatever getAssociationRules returned before.
					if (managedNetwork.getAssociationRules() == null) {
						List<ManagedNetworkRule> managedNetworkRuleList = new ArrayList<ManagedNetworkRule>();
						managedNetwork.setAssociationRules(managedNetworkRuleList);
					}
					List<ManagedNetworkRule> managedNetworkRuleList = managedNetwork.getAssociationRules();
					managedNetworkRuleList.add(rule);
					managedNetwork.setAssociationRules(managedNetworkRuleList);
				}
				
				// Authentication rules are read the same way as association rules, with the same
				// three accepted types.
				Element authenticationRulesElement = (Element)managedNetworkElement.getElementsByTagName("authenticationRules").item(0);
				NodeList authenticationManagedNetworkRulesNodeList = authenticationRulesElement.getElementsByTagName("managedNetworkRule"); 
				for (int j = 0; j < authenticationManagedNetworkRulesNodeList.getLength(); j++) {
					Element managedNetworkRuleElement = (Element)authenticationManagedNetworkRulesNodeList.item(j);
					String managementType = managedNetworkRuleElement.getElementsByTagName("type").item(0).getTextContent();
					String value = managedNetworkRuleElement.getElementsByTagName("value").item(0).getTextContent();
					ManagedNetworkRule rule = null;
					if (managementType.equals("SSID")) {
						rule = new SSIDManagedNetworkRule(value);
					} else if (managementType.equals("BSSID")) {
						rule = new BSSIDManagedNetworkRule(value);
					} else if (managementType.equals("DOMAIN")) {
						rule = new ValidDomainManagedNetworkRule(value);
					} else {
						continue;
					}
					if (managedNetwork.getAuthenticationRules() == null) {
						List<ManagedNetworkRule> managedNetworkRuleList = new ArrayList<ManagedNetworkRule>();
						managedNetwork.setAuthenticationRules(managedNetworkRuleList);
					}
					List<ManagedNetworkRule> managedNetworkRuleList = managedNetwork.getAuthenticationRules();
					managedNetworkRuleList.add(rule);
					managedNetwork.setAuthenticationRules(managedNetworkRuleList);
				}
				
				compatibleNetworks.add(managedNetwork);
			}
			
			Element authenticationUsernames = (Element)managedNetworksInfoElement.getElementsByTagName("authenticationUsernames").item(0);
			NodeList authenticationUsernameNodeList = authenticationUsernames.getElementsByTagName("authenticationUsername"); 

			for (int i = 0; i < authenticationUsernameNodeList.getLength(); i++) {
				Element authenticationUsernameElement = (Element)authenticationUsernameNodeList.item(i);
				AuthenticationUserName authenticationUserName = new AuthenticationUserName();
				
				// Only one of prefix and suffix is kept: if both exist the prefix wins and the
				// suffix stays empty; if neither exists both are empty strings.
				String prefix = "";
				String suffix = "";
				if (authenticationUsernameElement
						.getElementsByTagName("prefix").getLength() > 0) {
					prefix = authenticationUsernameElement
							.getElementsByTagName("prefix").item(0).getTextContent();
				} else if (authenticationUsernameElement
						.getElementsByTagName("suffix").getLength() > 0) {
					suffix = authenticationUsernameElement
							.getElementsByTagName("suffix").item(0).getTextContent();
				}
				authenticationUserName.setPrefix(prefix);
				authenticationUserName.setSuffix(suffix);
				
				Element authenticationUsernameRulesElement = (Element)authenticationUsernameElement.getElementsByTagName("authenticationUsernameRules").item(0);
				NodeList managedNetworkRuleNodeList = authenticationUsernameRulesElement.getElementsByTagName("managedNetworkRule"); 
				for (int j = 0; j < managedNetworkRuleNodeList.getLength(); j++) {
					Element managedNetworkRuleElement = (Element)managedNetworkRuleNodeList.item(j);
					String managementType = managedNetworkRuleElement.getElementsByTagName("type").item(0).getTextContent();
					String value = managedNetworkRuleElement.getElementsByTagName("value").item(0).getTextContent();
					ManagedNetworkRule rule = null;
					if (managementType.equals("SSID")) {
						rule = new SSIDManagedNetworkRule(value);
					} else if (managementType.equals("BSSID")) {
						rule = new BSSIDManagedNetworkRule(value);
					} else if (managementType.equals("DOMAIN")) {
						rule = new ValidDomainManagedNetworkRule(value);
					} else if (managementType.equals("OSU")) {
						rule = new OSUManagedNetworkRule();
					} else {
						continue;
					}
					if (authenticationUserName.getAuthenticationUsernameRules() == null) {
						List<ManagedNetworkRule> authenticationUserNameList = new ArrayList<ManagedNetworkRule>();
						authenticationUserName.setAuthenticationUsernameRules(authenticationUserNameList);
					}
					List<ManagedNetworkRule> authenticationUsernameRules = authenticationUserName.getAuthenticationUsernameRules();
					authenticationUsernameRules.add(rule);
					authenticationUserName.setAuthenticationUsernameRules(authenticationUsernameRules);
				}
			
				authenticationUserNames.add(authenticationUserName);
			}

			// Clears and refills whatever list the static field refers to at this moment,
			// including a list passed in through setCompatibleNetworkRules.
			mCompatibleNetworks.clear();
			mCompatibleNetworks.addAll(compatibleNetworks);
			mAuthenticationUserNames.clear();
			mAuthenticationUserNames.addAll(authenticationUserNames);
			Logger.logDebug(TAG, "updateManagedNetworks" + " - File loaded: " + managedNetworksXMLString);
		} catch (ParserConfigurationException e) {
			DLog.e("Exception", "Exception", e);
			return false;
		} catch (SAXException e) {
			DLog.e("Exception", "Exception", e);
			return false;
		} catch (IOException e) {
			DLog.e("Exception", "Exception", e);
			return false;
		}
		return true;
	}
	
	/**
	 * Refresh the connection status and return the current network
	 * @return
	 */
	public AvailableNetwork getAvailableNetwork(Context context) {
		// Refreshes first so the returned network reflects the current connection rather than the
		// last refresh.
		mInternetFetcher.refreshConnectionStatus(context);
		return mInternetFetcher.getAvailableNetwork();
	}
	
    /**
     * Set the compatible networks rules given a list of Managed Networks
     * @param compatibleNetworkRules
     */
	public void setCompatibleNetworkRules(List<ManagedNetwork> compatibleNetworkRules) {
		// Replaces the shared list reference for all instances; later rule loads then clear and
		// refill this same list.
		mCompatibleNetworks = compatibleNetworkRules;
	}
	
    /**
     * Get the compatible networks rules given a list of Managed Networks
     * @return List<ManagedNetwork> compatibleNetworkRules
     */
	public List<ManagedNetwork> getCompatibleNetworkRules() {
		return mCompatibleNetworks;
	}
	
	/**
	 * Get the Internet connectivity status
	 * @param context
	 * @return int internetStatus
	 */
	public int getInternetStatus(Context context) {
		mInternetFetcher.refreshConnectionStatus(context);
		return mInternetFetcher.getInternetStatus();
	}
	
	/**
	 * Is the current network a managed network?
	 * @param availableNetwork an available network object to classify
	 * @return
	 */
	public boolean isManagedNetwork(AvailableNetwork availableNetwork) {
		// True when getManagedNetworkRules finds any matching network.
		ManagedNetwork managedNetwork = getManagedNetworkRules(availableNetwork);
		if (managedNetwork != null) {
			return true;
		}
		return false;
	}
	
    /**
     * Get the compatible networks rules given an available network
     * @param availableNetwork
     * @return ManagedNetwork if matching otherwise null
     */
	public ManagedNetwork getManagedNetworkRules(AvailableNetwork availableNetwork) {
		// Returns the first network, in rule file order, whose own matching accepts the network;
		// null when the list is empty or nothing matches.
		ManagedNetwork selectedManagedNetwork = null;
		
		for (ManagedNetwork managedNetwork : mCompatibleNetworks) {
			if (managedNetwork.isManagedNetwork(availableNetwork)) {
				selectedManagedNetwork = managedNetwork;
				break;
			}
		}
		
		return selectedManagedNetwork;
	}

	/**
	 * Is the managed network secure?
	 * @param availableNetwork an available network object to classify
	 * @return
	 */
	public boolean isNetworkSecure(AvailableNetwork availableNetwork) {
		// Checks every compatible network, not only the one matched by getManagedNetworkRules, and
		// returns true if any of them reports the network secure.
		boolean isNetworkSecure = false;
		
		for (ManagedNetwork managedNetwork : mCompatibleNetworks) {
			if (managedNetwork.isNetworkSecure(availableNetwork)) {
				isNetworkSecure = true;
				break;
			}
		}
		
		return isNetworkSecure;
	}
	

    
	/**
	 * Obtain the final user name. By default it returns the raw user name.
	 * @param availableNetwork
	 * @param rawUsername
	 * @return The authentication username
	 */
	public String authenticationUsername(AvailableNetwork availableNetwork, String rawUsername) {
		// Rules are chained: each rule receives the output of the previous one, so with two
		// matching rules both transformations apply in list order; with no rules the raw name is
		// returned.
		String authenticationUserName = rawUsername;
		
		for (AuthenticationUserName authUserName : mAuthenticationUserNames) {
			authenticationUserName = authUserName.authenticationUsername(availableNetwork, authenticationUserName);
		}

		return authenticationUserName;
	}
	
	/**
	 * Get the list of Authentication User Names rules.
	 * @return List<AuthenticationUserName> authenticationUserNameList
	 */
	public List<AuthenticationUserName> getAuthenticationUserNames() {
		return mAuthenticationUserNames;
	}

	/**
	 * Set the list of Authentication User Names rules.
	 * @param authenticationUserNames
	 */
	public void setAuthenticationUserNames(List<AuthenticationUserName> authenticationUserNames) {
		mAuthenticationUserNames = authenticationUserNames;
	}

	protected void setInternetFetcher(InternetFetcher internetFetcher) {
		mInternetFetcher = internetFetcher;
	}

	private boolean isCaptiveByCP(String connectivityFileContent) {
		// Null content counts as not captive here, though wisprLogin has already thrown before
		// reaching this for null.
		return connectivityFileContent != null && !connectivityFileContent.equalsIgnoreCase(CONNECTED);
	}

	private void tryToLogin(final Context context, String user, String password,
			AvailableNetwork availableNetwork)
			throws WisprException, ManagedNetworkException {
		Logger.logDebug(TAG, "Trying to Log to URL: "
				+ availableNetwork.getLoginURL());

		// The network must match a managed network and that same network must report it secure
		// before any credentials are sent.
		ManagedNetwork selectedManagedNetwork = getManagedNetworkRules(availableNetwork);
		if (selectedManagedNetwork == null) {
			throw new ManagedNetworkException("Not in managed network", ManagedNetworkException.TYPE.NO_MANAGED, availableNetwork.getSSID(), availableNetwork.getBSSID());
		}
		if (!selectedManagedNetwork.isNetworkSecure(availableNetwork)) {
			throw new ManagedNetworkException("Not in secured network", ManagedNetworkException.TYPE.NO_SECURE, availableNetwork.getSSID(), availableNetwork.getBSSID());
		}
		
		String finalUserName = authenticationUsername(availableNetwork, user);
		Map<String, String> data = new HashMap<String, String>();
		data.put(USER_NAME, finalUserName);
		data.put(PASSWORD, password);
		Logger.logDebug(TAG, "WISPr final user name:" + finalUserName);
				
		String htmlResponse;
		String targetHost;
		
		try {
			// POSTs UserName and Password as form data to the portal login URL; the result also
			// carries the host the request ended at, used below to spot purchase redirects.
			HttpResult httpResult = HttpUtils.getUrlByPost(availableNetwork.getLoginURL(), data);
			htmlResponse = httpResult.getContent();
			targetHost = httpResult.getTargetHost();
			Logger.logDebug(TAG, "TargetHost: " + targetHost);
		} catch (IOException e) {
			throw new WisprException(e);
		}
		
		if (htmlResponse == null) {
			Logger.logDebug(TAG, "We received no response from Login URL");
			throw new WisprException("Login URL is not available");
		}
		
		String response = WISPrFetcher.getWISPrXML(htmlResponse);
		
		if (response != null) {
			Logger.logDebug(TAG, "WISPr response:" + response);
			try {
                
                WISPrResponseHandler wrh = null;

                // On the SSID_SFR network the two-phase login runs first; any failure in it is
                // only logged and the plain parse below is used instead.
                if ((availableNetwork.getSSID() != null) && availableNetwork.getSSID().equalsIgnoreCase(SSID_SFR)) {
                    try {
                        wrh = tryToLoginPhase2(response);
                    } catch (Exception e) {
                        Logger.logDebug(TAG, "Wispr login phase 2, network " + availableNetwork.getSSID() + ", exception tryToLoginPhase2: " + e.getMessage());
                    }
                }

                if (wrh == null) {
                    wrh = new WISPrResponseHandler();
                    Xml.parse(response, wrh);
                }

                int loginResult = wrh.getResponseCode();
                int errorResult = WISPR_NO_ERROR;
                // The error code is read only when login did not succeed, so a successful login
                // always reports WISPR_NO_ERROR.
                if (WISPrConstants.WISPR_RESPONSE_CODE_LOGIN_SUCCEEDED != loginResult) {
                    errorResult = wrh.getFonResponseCode();
                }

                // The logoff URL is saved before the callback runs, so a logoff requested from the
                // callback already finds it; a failed save throws and the callback is not called.
                setLogoffURL(context, wrh);
				
				mCallback.onWISPrLogin(loginResult, errorResult);
				HttpUtils.notifyLastWifiNetworkHasConnectivity(context);
				
                if (WISPrConstants.WISPR_RESPONSE_CODE_LOGIN_SUCCEEDED == loginResult) {
                    // Provisioning runs on a plain thread so the login callback is not held up; it
                    // reads the credentials again from configuration and rewrites the name with a
                    // null network.
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            String userName = authenticationUsername(null, getUsername(context));
                            hs20EAPProfileProvisioning(context, userName, getPassword(context));
                        }            
                    }).start();
                }

			} catch (SAXException e) {
				Logger.logDebug(TAG, e.getMessage());
				throw new WisprException("Network seems to be captive but WISPr is not present", e);
			}
			
		} else if(targetHost.toLowerCase().contains(PURCHASE_MARKER_URL) || targetHost.toLowerCase().contains(PURCHASE_MARKER_URL2)) {

			Logger.logDebug(TAG, "Redirect to pass purchase page.");
			mCallback.onWISPrLogin(-1, WISPR_NOT_ENOUGH_CREDIT);
			
		} else {
			Logger.logDebug(TAG, "We received no WISPr response from Login URL");
			throw new WisprException("Network seems to be captive but WISPr is not present");
		}
	}

    /**
     * Handles a portal whose first reply is auth-pending: the reply must carry code
     * WISPR_RESPONSE_CODE_AUTH_PENDING, then its LoginResults URL is fetched and that second reply
     * is parsed as the final result. Every failure throws, which tryToLogin catches to fall back
     * to the first reply.
     */
    private WISPrResponseHandler tryToLoginPhase2(String response) throws Exception {
        Logger.logDebug(TAG, "Wispr login phase 2, try to login");

        Phase2WISPrResponseHandler phase2WISPrResponseHandler = new Phase2WISPrResponseHandler();
        Xml.parse(response, phase2WISPrResponseHandler);

        int responseCode = phase2WISPrResponseHandler.getResponseCode();
        Logger.logDebug(TAG, "Wispr login phase 2, response code: " + responseCode);

        if (responseCode != WISPrConstants.WISPR_RESPONSE_CODE_AUTH_PENDING) {
            Logger.logDebug(TAG, "Wispr login phase 2, wispr code != WISPR_RESPONSE_CODE_AUTH_PENDING (201)");
            throw new WisprException("Wispr login phase 2, wispr code != WISPR_RESPONSE_CODE_AUTH_PENDING (201)");
        }

        // The URL comes out of XML text with escaped ampersands, so "a?x=1&amp;y=2" becomes
        // "a?x=1&y=2" before the GET request.
        String loginResultsURL = phase2WISPrResponseHandler.getLoginResults().replace("&amp;", "&");
        Logger.logDebug(TAG, "Wispr login phase 2, loginResultsURL: " + loginResultsURL);

        try {
            String secondPhaseResultString = HttpUtils.getUrl(loginResultsURL).getContent();
            if (secondPhaseResultString == null) {
                Logger.logDebug(TAG, "Wispr login phase 2, response from "+ loginResultsURL + " is null");
                throw new WisprException("Wispr login phase 2, error wispr response");
            }

            String secondPhaseResultWISPr = WISPrFetcher.getWISPrXML(secondPhaseResultString);
            if (secondPhaseResultWISPr == null) {
                Logger.logDebug(TAG, "Wispr login phase 2, error wispr not present");
                throw new WisprException("Wispr login phase 2, error wispr not present");
            }
            Logger.logDebug(TAG, "Wispr login phase 2, result wispr: " + secondPhaseResultWISPr);

            WISPrResponseHandler wisPrResponseHandler = new WISPrResponseHandler();

            try {
                Xml.parse(secondPhaseResultWISPr, wisPrResponseHandler);
                // The logoff URL is taken from the first-phase reply and copied onto the final
                // handler, so setLogoffURL later saves it.
                wisPrResponseHandler.setLogoffURL(phase2WISPrResponseHandler.getLogoffURL());
                Logger.logDebug(TAG, "Wispr login phase 2, wispr response parse: " + wisPrResponseHandler.toString().trim().replaceAll("\t", "").replaceAll("\n", ""));
                return wisPrResponseHandler;
            } catch (SAXException saxe) {
                Logger.logDebug(TAG, "Wispr login phase 2, error parse wispr: " + saxe.getMessage());
                throw new WisprException("Wispr login phase 2, error parse wispr: " + saxe.getMessage(), saxe);
            }

        } catch (IOException e) {
            Logger.logDebug(TAG, "Wispr login phase 2, couldn't get from URL: " + loginResultsURL + ", exception: " + e.getMessage());
            throw new WisprException("Wispr login phase 2, couldn't get from URL: " + loginResultsURL + ", exception: " + e.getMessage(), e);
        }
    }
	
	/**
	 * Saves the handler's logoff URL, null included, over any earlier one in the configuration,
	 * which LogOffTask later reads.
	 */
	private void setLogoffURL(Context context, WISPrResponseHandler wrh) throws WisprException {
		CMConfiguration configuration = CoreLibrary.sharedInstance().loadConfiguration(context);
		String logOffUrl = wrh.getLogoffURL();
		configuration.setLogoffURL(logOffUrl);
		
		try {
			CoreLibrary.sharedInstance().saveConfiguration(context, configuration);
		} catch (IOException e) {
			Logger.logDebug(TAG, e.getMessage());
			throw new WisprException("Could not save logoff URL from captive portal");
		}
	}
	
	private String getUsername(Context context) {
		CMConfiguration configuration = CoreLibrary.sharedInstance().loadConfiguration(context);
		return configuration.getUsername();
	}
	
	private String getPassword(Context context) {
		CMConfiguration configuration = CoreLibrary.sharedInstance().loadConfiguration(context);
		return configuration.getPassword();
	}

    /**
     * Runs only when an OSU backend URI is configured and the saved-credentials flag is set. On a
     * "Provisioning complete" status it adds one enterprise Wi-Fi profile per SSID of each network
     * that has a credential, then clears the flag so later logins skip this step.
     */
    private void hs20EAPProfileProvisioning(Context context, String username, String password) {

        URI osuBackendURL = CoreLibrary.sharedInstance().getOsuBackendURI();
        if (osuBackendURL != null) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.getBoolean(HS20ProvManager.HS20ProvManagerCredentialsSavedFlag,
                    false)) {
                try {

                    Logger.logDebug(TAG, "HS20 EAP-TTLS Profile Provisioning process started");

                    HS20ProvManager.setServerURL(osuBackendURL);

                    SppPostDevDataResponse sppPostDevDataResponse = HS20ProvManager.start("",
                            username, password);

                    if (sppPostDevDataResponse != null
                            && sppPostDevDataResponse.getSppStatus().equals(
                                    "Provisioning complete, request sppUpdateResponse")) {

                        Logger.logDebug(TAG, "SppPostDevDataResponse status = "
                                + "PROVISIONING_COMPLETE");

                        Collection<NetworkConfig> networksConfig = sppPostDevDataResponse
                                .getNetworksConfig();

                        for (NetworkConfig networkConfig : networksConfig) {
                            // A SIM network carries no credential to store.
                            if (networkConfig.getCredential() == null) {
                                continue;
                            }
                            Collection<String> ssidList = networkConfig.getSSIDs();
                            for (String ssidString : ssidList) {
                                // The SSID is wrapped in double quotes, the form WifiConfiguration
                                // uses for plain-text SSIDs.
                                String ssid = "\"" + ssidString + "\"";
                                Credential credential = networkConfig.getCredential();
                                // A non-numeric EAP type throws NumberFormatException, which the
                                // outer catch logs, leaving the flag set for a later attempt.
                                int eapType = Integer.parseInt(networkConfig.getEAPType());
                                int phase2Method;
                                String innerMethod = networkConfig.getInnerMethod();
                                if ("PAP".equals(innerMethod)) {
                                    phase2Method = WifiEnterpriseConfig.Phase2.PAP;
                                } else if ("MS-CHAP".equals(innerMethod)) {
                                    phase2Method = WifiEnterpriseConfig.Phase2.MSCHAP;
                                } else if ("MS-CHAP-V2".equals(innerMethod)) {
                                    phase2Method = WifiEnterpriseConfig.Phase2.MSCHAPV2;
                                } else {
                                    phase2Method = WifiEnterpriseConfig.Phase2.MSCHAPV2;
                                }

                                WifiConfiguration wifiConfiguration = EapConfigurationManager
                                        .getWifiConfiguration(ssid, credential.getUsername(),
                                                credential.getPassword(),
                                                1, false, eapType,
                                                phase2Method);

                                WifiManager wifi = (WifiManager) context
                                        .getSystemService(Context.WIFI_SERVICE);
                                wifi.addNetwork(wifiConfiguration);

                                Logger.logDebug(TAG,
                                        "WiFi configuration profile stored for SSID:" + ssid);
                            }
                        }

                        // Cleared only after all profiles were added; an exception in the loop
                        // skips this, so the flag stays true and provisioning is tried again after
                        // the next successful login.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(HS20ProvManager.HS20ProvManagerCredentialsSavedFlag,
                                false);
                        editor.apply();
                    } else {

                        Logger.logDebug(TAG, "SppExchangeComplete IS null OR status IS NOT "
                                + "EXCHANGE_COMPLETE");
                    }
                } catch (Exception e) {
                    DLog.e("Exception", "Exception", e);
                }
            }
        }
    }

	/**
	 * Reads the saved logoff URL and requests it off the main thread; success means only that the
	 * GET did not throw, whatever content came back. With no saved URL it reports false without a
	 * request.
	 */
	private class LogOffTask extends AsyncTask<Context, Void, Boolean>{
		
		private LogOffCallback mCallback;

		public LogOffTask(LogOffCallback logOffCallback){
			mCallback = logOffCallback;
		}
		@Override
		protected Boolean doInBackground(Context...context) {
			String logoffUrl = CoreLibrary.sharedInstance().loadConfiguration(context[0]).getLogoffURL();
			Log.d(getClass().getName(), "LogOffTask - logoffUrl: "+logoffUrl);
			boolean success = false;
			if (logoffUrl != null) {
				try {
					String content = HttpUtils.getUrl(logoffUrl).getContent();
					Log.d(getClass().getName(), "LogOffTask - content: "+content);
					success = true;
				} catch (Exception e) {
					Logger.logDebug(TAG, "Error while logging the user off.");
				}
			}
			return success;
		}
		@Override
		protected void onPostExecute(Boolean success) {
			Log.d(getClass().getName(), "LogOffTask - Success: "+success);
			mCallback.onLogoffDone(success);
		}
	}
	public interface LogOffCallback{
		/**
		 * Will be called on caller's thread.
		 * @param success whether the log off could happen or not.
		 */
		void onLogoffDone(boolean success);
	}
}
