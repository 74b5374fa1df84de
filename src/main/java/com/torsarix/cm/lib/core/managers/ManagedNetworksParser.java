/*
 * Turns an XML string into ManagedNetwork objects and AuthenticationUserName objects. Each public
 * method builds its own DOM with external entities turned off first. It then finds the first
 * wrapper element, walks every entry beneath it and hands each rules block to
 * createManagedNetworkRules, which maps a rule's type text to an SSID, BSSID or domain rule. The
 * class keeps no fields, so the two public methods share no state and can be called in any order.
 */
package com.torsarix.cm.lib.core.managers;

import com.torsarix.cm.lib.core.beans.ManagedNetwork;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class ManagedNetworksParser {

     public ManagedNetworksParser() {
	}

	/**
	 * Parses the whole string, then for each managedNetwork under the first managedNetworks
	 * element sets the type text and two rule lists. If no managedNetworks element exists the
	 * result is an empty list, not null, and malformed XML surfaces as a SAXException from parse.
	 */
	public List<ManagedNetwork> parseManagedNetworksList(String fonManagedNetworks) throws ParserConfigurationException, IOException, SAXException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// The features are set on the factory before newDocumentBuilder, because a builder takes
		// the factory's settings when it is created.
		disableExternalEntities(factory);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document xmlDoc = builder.parse(new InputSource(new StringReader(fonManagedNetworks)));
		List<ManagedNetwork> managedNetworkList = new ArrayList<ManagedNetwork>();
		
		// getElementsByTagName searches all descendants, so this finds a managedNetworks element
		// at any depth; only the first one is read and any later ones are ignored.
		NodeList managedNetworkNodeList = xmlDoc.getElementsByTagName("managedNetworks");
		if (managedNetworkNodeList.getLength() > 0) {
			Element managedNetworksElement = (Element) managedNetworkNodeList.item(0);
			NodeList managedNetworksList = managedNetworksElement.getElementsByTagName("managedNetwork");
			for (int i = 0; i<managedNetworksList.getLength(); i++) {
				Element managedNetworkElement = (Element)managedNetworksList.item(i);
				// The type lookup below also searches at any depth, so item(0) is the first type
				// element in document order under this entry. That is the entry's own type only
				// when it comes before the type elements nested inside its rule blocks.
				ManagedNetwork managedNetwork = new ManagedNetwork();
				//Set the type
				managedNetwork.setType(managedNetworkElement.getElementsByTagName("type").item(0).getTextContent());
				
				//Get the association rules
				Element associationRules = (Element) managedNetworkElement.getElementsByTagName("associationRules").item(0);
				List<ManagedNetworkRule> associationManagedNetworkRulesList = createManagedNetworkRules(associationRules);
				
				//Get the authentication rules
				Element authenticationRules = (Element) managedNetworkElement.getElementsByTagName("authenticationRules").item(0);
				// A rules block with no managedNetworkRule children gives an empty list rather
				// than null.
				List<ManagedNetworkRule> authenticationManagedNetworkRulesList = createManagedNetworkRules(authenticationRules);
				
				//Set rules to managedNetwork
				managedNetwork.setAssociationRules(associationManagedNetworkRulesList);
				managedNetwork.setAuthenticationRules(authenticationManagedNetworkRulesList);
				
				//Add the newly created ManagedNetwork to the list
				managedNetworkList.add(managedNetwork);
			}
		}
		return managedNetworkList;
	}
	
	/**
	 * Works like parseManagedNetworksList, but over authenticationUsername entries, filling prefix
	 * and suffix when they are present and returning an empty list when there is no
	 * authenticationUsernames element.
	 */
	public List<AuthenticationUserName> parseAuthenticationUserNames(String fonManagedNetworks) 
			throws ParserConfigurationException, IOException, SAXException{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		disableExternalEntities(factory);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document xmlDoc = builder.parse(new InputSource(new StringReader(fonManagedNetworks)));
		List<AuthenticationUserName> result = new ArrayList<AuthenticationUserName>();
		
		NodeList authenticationUserNamesList = xmlDoc.getElementsByTagName("authenticationUsernames");
		if (authenticationUserNamesList.getLength() > 0) {
			NodeList authenticationUserNameList = ((Element) authenticationUserNamesList.item(0))
					.getElementsByTagName("authenticationUsername");
			for (int i = 0; i<authenticationUserNameList.getLength(); i++) {
				AuthenticationUserName authenticationUserName = new AuthenticationUserName();
				Element authenticationUserNameElement = (Element)authenticationUserNameList.item(i);
				//Set the prefix
				extractPrefix(authenticationUserName, authenticationUserNameElement);
				
				//Set the suffix
				extractSuffix(authenticationUserName, authenticationUserNameElement);
				
				// Set the rules to the authenticationUserName
				NodeList authenticationUsernameRulesList = authenticationUserNameElement.getElementsByTagName("authenticationUsernameRules");
				// An entry is added to the result only inside this branch, so an entry with a
				// prefix or suffix but no authenticationUsernameRules element is dropped.
				if (authenticationUsernameRulesList.getLength() > 0) {
					//Get the authentication rules
					Element authenticationUsernameRules = (Element) authenticationUsernameRulesList.item(0);
					List<ManagedNetworkRule> authenticationUsernameManagedNetworkRulesList = createManagedNetworkRules(authenticationUsernameRules);
					
					//Attach the rules to the authenticationUserName
					authenticationUserName.setAuthenticationUsernameRules(authenticationUsernameManagedNetworkRulesList);
					
					//Add the authentication user name to the result set
					result.add(authenticationUserName);
				}
			}
		}
		return result;
	}

	// Keeps the parser from loading external entities where the implementation supports it
	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		try {
			// Both calls share one try, so if the first throws, the second is never attempted.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// Not supported by this parser; it keeps its defaults
		}
	}
	 
	private void extractSuffix(AuthenticationUserName authenticationUserName,
			Element authenticationUserNameElement) {
		// Only the first suffix element is used. Its text content joins all descendant text, and
		// an empty element sets an empty string rather than leaving the suffix unset.
		NodeList suffixElements = authenticationUserNameElement.getElementsByTagName("suffix");
		// If we have a suffix element, process it; if not ignore it
		if (suffixElements.getLength() > 0) {
			Element suffixElement = (Element) suffixElements.item(0);
			String suffixText = suffixElement.getTextContent();
			authenticationUserName.setSuffix(suffixText);
		}
	}

	private void extractPrefix(AuthenticationUserName authenticationUserName,
			Element authenticationUserNameElement) {
		// Mirrors extractSuffix for the prefix; when no prefix element exists the bean's prefix is
		// left untouched.
		NodeList prefixElements = authenticationUserNameElement.getElementsByTagName("prefix");
		// If we have a prefix element, process it; if not ignore it
		if (prefixElements.getLength() > 0) {
			Element prefixElement = (Element) prefixElements.item(0);
			String prefixText = prefixElement.getTextContent();
			authenticationUserName.setPrefix(prefixText);
		}
	}

	
	
	//Generates the managed network rules list from an Element
	private List<ManagedNetworkRule> createManagedNetworkRules(Element rulesElement) {
		// Each managedNetworkRule becomes at most one rule, chosen by an exact, case-sensitive
		// match of its first type text. A type of "ssid" or any other value adds nothing. For
		// example, type SSID with value Home gives an SSIDManagedNetworkRule holding Home.
		NodeList managedNetworkRules = rulesElement.getElementsByTagName("managedNetworkRule");
		List<ManagedNetworkRule> managedNetworkRulesList = new ArrayList<ManagedNetworkRule>();
		for (int j = 0; j<managedNetworkRules.getLength(); j++) {
			Element managedNetworkRuleElement = (Element)managedNetworkRules.item(j);
			Element managedNetworkRuleType = (Element) managedNetworkRuleElement.getElementsByTagName("type").item(0);
			String managedNetworkRuleTypeText = managedNetworkRuleType.getTextContent(); 
			// The value element is read only inside a matched branch, so a rule with an unknown
			// type never needs a value.
			if (managedNetworkRuleTypeText.equals("SSID")) {
				Element ssidValueElement = (Element)managedNetworkRuleElement.getElementsByTagName("value").item(0);
				String ssidValueText = ssidValueElement.getTextContent();
				// SSIDManagedNetworkRule.isMatch passes this text to String.matches as a regular
				// expression, so a dot in the value matches any character.
				ManagedNetworkRule managedNetworkRule = new SSIDManagedNetworkRule(ssidValueText);
				managedNetworkRulesList.add(managedNetworkRule);
			} else if (managedNetworkRuleTypeText.equals("BSSID")) {
				Element bssidValueElement = (Element)managedNetworkRuleElement.getElementsByTagName("value").item(0);
				String bssidValueText = bssidValueElement.getTextContent();
				ManagedNetworkRule managedNetworkRule = new BSSIDManagedNetworkRule(bssidValueText);
				managedNetworkRulesList.add(managedNetworkRule);
			} else if (managedNetworkRuleTypeText.equals("DOMAIN")) {
				Element domainValueElement = (Element)managedNetworkRuleElement.getElementsByTagName("value").item(0);
				String domainValueText = domainValueElement.getTextContent();
				ManagedNetworkRule managedNetworkRule = new ValidDomainManagedNetworkRule(domainValueText);
				managedNetworkRulesList.add(managedNetworkRule);
			}
		}
		// Rules appear in document order, and the list is empty when no rule had one of the three
		// types.
		return managedNetworkRulesList;
	}	

}
