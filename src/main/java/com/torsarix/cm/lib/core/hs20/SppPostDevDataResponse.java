/*
 * Parses an sppPostDevDataResponse SOAP message into session ID, status, optional browser URI, raw
 * addMO text and the networks inside that text. parseResponse reads the outer document, then
 * parses the addMO text as a second document with the same builder and walks it by fixed child
 * positions, making one NetworkConfig per network. Parser, SAX and I/O errors are logged and give
 * null. A missing element, attribute or position raises a NullPointerException that leaves the
 * method.
 */
package com.torsarix.cm.lib.core.hs20;

import com.torsarix.cm.lib.core.utils.DLog;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SppPostDevDataResponse {
	
	private String sessionID;
	private String sppStatus;
	private String launchBrowserToURI;
	private String addMO;
	/**
	 * Null when the response has no addMO element, otherwise a list that may be empty.
	 */
	private Collection<NetworkConfig> networksConfig;
	
	public SppPostDevDataResponse(String sessionID, String sppStatus, String launchBrowserToURI, String addMO, Collection<NetworkConfig> networksConfig){
		this.sessionID = sessionID;
		this.sppStatus = sppStatus;
		this.launchBrowserToURI = launchBrowserToURI;
		this.addMO = addMO;
		this.networksConfig = networksConfig;
	}
	
	public static SppPostDevDataResponse parseResponse(String responseString) throws Exception{
		String launchBrowserToURI = null;
		String addMO = null;
		Collection<NetworkConfig> networksConfig = null;

		// Creates a factory for creating DOM parsers
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		// Refuse DTDs so external entities in the response are never resolved
		try {
			// With this on, a document carrying a DOCTYPE fails with a SAXException, which ends in
			// a null result; if the feature is unsupported, DTDs stay allowed.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Feature not supported by this parser
		}
		dbf.setExpandEntityReferences(false);
		
		try {
			
			// Get new instance of DOM parser from factory
			DocumentBuilder builder = dbf.newDocumentBuilder();
			
			// The DOM parser parses an XML document into a DOM tree and returns a Document instance
			InputSource inputSource = new InputSource(new StringReader(responseString));
			Document xmlDoc = builder.parse(inputSource);
			
			// The factory is not namespace-aware, so the prefixed name is matched literally;
			// another prefix finds nothing, item(0) is null and getAttributes throws.
			Node sppPostDevDataResponse = xmlDoc.getElementsByTagName("spp:sppPostDevDataResponse").item(0);
			
			// Get NamedNodeMap of the attributes of SppPostDevDataResponse element   
			NamedNodeMap attr = sppPostDevDataResponse.getAttributes();
			
			// Get sessionID attribute
			Node sessionIDNode = attr.getNamedItem("spp:sessionID");
			// getNamedItem gives null for an absent attribute, so a message without spp:sessionID
			// throws here; the same holds for spp:sppStatus below.
			String sessionID = sessionIDNode.getNodeValue();
			
			// Get sppStatus attribute
			Node sppStatusNode = attr.getNamedItem("spp:sppStatus");
			String sppStatus = sppStatusNode.getNodeValue();
			
			// Get launchBrowserToURI element
			Node launchBrowserToURINode = xmlDoc.getElementsByTagName("spp:launchBrowserToURI").item(0);
			if (launchBrowserToURINode != null){
				launchBrowserToURI = launchBrowserToURINode.getFirstChild().getNodeValue();
			}
			
			// Get addMO element
			Node addMONode = xmlDoc.getElementsByTagName("spp:addMO").item(0);
			
			if (addMONode != null){
				
				// Created only when addMO exists, which lets callers tell no addMO (null) from an
				// addMO with no networks (empty list).
				networksConfig = new ArrayList<NetworkConfig>();
				
				// The first child is read as text and parsed as its own document, so the
				// management object must arrive as escaped text or CDATA rather than nested
				// elements.
				addMO = addMONode.getFirstChild().getNodeValue();
				
				// The DOM parser parses an XML document into a DOM tree and returns a Document instance
				inputSource = new InputSource(new StringReader(addMO));
				Document addMOXmlDoc = builder.parse(inputSource);
				
				// Get <PerProviderSubscription> node
				Node perProviderSubscriptionNode = addMOXmlDoc.getFirstChild().getChildNodes().item(1);
				// Every child from position 4 to the end is treated as a Network, so no other node
				// may sit in that range.
				for (int networkIndex = 4; networkIndex < perProviderSubscriptionNode.getChildNodes().getLength(); networkIndex++){
					
					ArrayList<String> ssids = new ArrayList<String>();
					// Declared per network, so a network without a UsernamePassword credential (or
					// without an inner method) is built with null, never with the previous network's.
					Credential credential = null;
					String eapType = null;
					String innerMethod = null;
					// Get <Network> node
					Node networkNode = perProviderSubscriptionNode.getChildNodes().item(networkIndex);
					
					// Get network ID node
					Node networkIDNode = networkNode.getChildNodes().item(4).getChildNodes().item(1);
					// Position 0 is skipped; each later child of the network ID node yields one
					// SSID read three levels down.
					for (int ssidIndex = 1; ssidIndex < networkIDNode.getChildNodes().getLength(); ssidIndex++){
						Node ssidNode = networkIDNode.getChildNodes().item(ssidIndex);
						// Get <SSID> node
						String ssid = ssidNode.getChildNodes().item(1).getChildNodes().item(1).getFirstChild().getNodeValue();
						ssids.add(ssid);
					}
					
					//  Get <Credential> node
					Node credentialNode = networkNode.getChildNodes().item(5);
					
					// The credential kind is the text inside the first child of the credential's
					// child at position 2; it picks the branch below.
					String credentialType = credentialNode.getChildNodes().item(2).getFirstChild().getFirstChild().getNodeValue();

					if ("UsernamePassword".equals(credentialType)){
						Node usernamePasswordNode = credentialNode.getChildNodes().item(2);
						
						// Get <Username> node
						Node usernameNode = usernamePasswordNode.getChildNodes().item(1).getChildNodes().item(1);
						String username = usernameNode.getFirstChild().getNodeValue();
						
						// Get <Password> node
						Node passwordNode = usernamePasswordNode.getChildNodes().item(2).getChildNodes().item(1);
						String password = passwordNode.getFirstChild().getNodeValue();
						
						credential = new Credential(username, password);
						// Only this branch sets eapType, so SIM and unknown credential kinds leave
						// it null.
						eapType = "21";
						
						// Scans children from position 1 for one whose name text is EAPMethod,
						// then inside it for InnerMethod; if several match, the last value read
						// wins.
						for (int usernamePasswordNodeIndex = 1; usernamePasswordNodeIndex < usernamePasswordNode.getChildNodes().getLength(); usernamePasswordNodeIndex++){
							
							Node nodeName = usernamePasswordNode.getChildNodes().item(usernamePasswordNodeIndex).getFirstChild();
							
							// A child whose first node has no children carries no name text and is
							// skipped.
							if (nodeName.hasChildNodes()){
								nodeName = nodeName.getFirstChild();
							}
							else{
								continue;
							}
							
							String value = nodeName.getNodeValue();			
							if ("EAPMethod".equals(value)){
								Node eapMethodNode = usernamePasswordNode.getChildNodes().item(usernamePasswordNodeIndex);
								for (int eapMethodNodeIndex = 1; eapMethodNodeIndex < eapMethodNode.getChildNodes().getLength(); eapMethodNodeIndex++){
									nodeName = eapMethodNode.getChildNodes().item(eapMethodNodeIndex).getFirstChild();
									if (nodeName.hasChildNodes()){
										nodeName = nodeName.getFirstChild();
									}
									else{
										continue;
									}
									value = nodeName.getNodeValue();
									if ("InnerMethod".equals(value)){
										innerMethod = eapMethodNode.getChildNodes().item(eapMethodNodeIndex).getChildNodes().item(1).getFirstChild().getNodeValue();
									}
								}
							}
						}
					}
					else if ("SIM".equals(credentialType)){
						// SIM credentials are ignored
					}
				
					// SIM and unrecognised credentials still add an entry, with their SSIDs but
					// null credential, EAP type and inner method.
					NetworkConfig networkConfig = new NetworkConfig(ssids, eapType, innerMethod, credential);
					networksConfig.add(networkConfig);
					
				}
			}
			return new SppPostDevDataResponse(sessionID, sppStatus, launchBrowserToURI, addMO, networksConfig);
		} catch (ParserConfigurationException e) {
			DLog.e("Exception", "Exception", e);
		} catch (SAXException e) {
			DLog.e("Exception", "Exception", e);
		} catch (IOException e) {
			DLog.e("Exception", "Exception", e);
		}
		return null;
	}

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public String getSppStatus() {
		return sppStatus;
	}

	public void setSppStatus(String sppStatus) {
		this.sppStatus = sppStatus;
	}

	public String getLaunchBrowserToURI() {
		return launchBrowserToURI;
	}

	public void setLaunchBrowserToURI(String launchBrowserToURI) {
		this.launchBrowserToURI = launchBrowserToURI;
	}

	public String getAddMO() {
		return addMO;
	}

	public void setAddMO(String addMO) {
		this.addMO = addMO;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller show in this object.
	 */
	public Collection<NetworkConfig> getNetworksConfig() {
		return networksConfig;
	}
	
	public void setNetworksConfig(Collection<NetworkConfig> networksConfig) {
		this.networksConfig = networksConfig;
	}
}
