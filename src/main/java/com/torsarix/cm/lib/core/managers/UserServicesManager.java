/*
 * Builds SOAP request strings for a user service and turns the service's responses into results or
 * exceptions. The operations are create user, fetch one's own user, login, and several updates of
 * one's own user. Each builder joins a header template with a body template, turns it into a DOM
 * through createXMLDocumentWithSecurityHeader, finds fixed slots by child position, appends text
 * and elements, and serializes the result with convertXMLToString. Each response processor first
 * runs fault checks in a set order, with manageGenericErrors last, then reads values by DOM
 * navigation or XPath. processLoginResponse stores the session ID with setSessionID, and
 * createGetMyUserRequest reads it back, so login must succeed first.
 */
package com.torsarix.cm.lib.core.managers;

import android.util.Log;

import com.torsarix.cm.lib.core.CoreLibrary;
import com.torsarix.cm.lib.core.beans.User;
import com.torsarix.cm.lib.core.exceptions.InternalErrorException;
import com.torsarix.cm.lib.core.exceptions.InvalidInputException;
import com.torsarix.cm.lib.core.exceptions.UserAlreadyExistsException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.auth.InvalidCredentialsException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds no state of its own beyond its constants. It calls helpers that it inherits from
 * ServicesManager: document creation, serialization, fault-string extraction, input and internal
 * error checks, and the stored session ID.
 */
class UserServicesManager extends ServicesManager {
	
	/**
	 * Log tag for the failures that the request builders log and swallow.
	 */
	private static final String TAG = UserServicesManager.class.getCanonicalName();
    
    /**
     * Fault codes are compared with String.equals against the whole text of the first faultcode
     * element, prefix included. A fault reading "ns1:Client.USER_NOT_FOUND" matches, but the same
     * code under another prefix, or with surrounding spaces, falls through to manageGenericErrors.
     */
    private static final String USER_NOT_FOUND = "ns1:Client.USER_NOT_FOUND";
    private static final String INCORRECT_PASSWORD = "ns1:Client.INCORRECT_PASSWORD";
    private static final String INVALID_ACCOUNT = "ns1:Client.INVALID_INPUT.INVALID_ACCOUNT";
    private static final String USER_ALREADY_EXISTS = "ns1:Client.CONFLICT.USER_ALREADY_EXISTS";

    /**
     * Opening of the SOAP envelope for user management calls. It declares the soapenv, def and com
     * prefixes and a WS-Security UsernameToken whose Username, Password, Nonce and Created
     * elements are empty. The Envelope element is left open, and every body template ends with the
     * closing Envelope tag, so the XML is only well-formed once both strings are concatenated.
     * There is no whitespace between tags, and the builders' child-index navigation depends on
     * that.
     */
    private static final String EAM_HEADER_USER_MANAGEMENT = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:def=\"http://service.ws.users.example/schema/definitionsUserManagement\" xmlns:com=\"http://service.ws.users.example/schema/commonTypes\">"
			+ "<soapenv:Header><wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\""
			+ " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"><wsse:UsernameToken wsu:Id=\"UsernameToken-10\">"
			+ "<wsse:Username></wsse:Username><wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">"
			+ "</wsse:Password><wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">"
			+ "</wsse:Nonce><wsu:Created></wsu:Created></wsse:UsernameToken></wsse:Security></soapenv:Header>";
    
    /**
     * Same layout as the user management header, differing only in the namespace bound to def.
     * Only createLoginRequest uses it.
     */
    private static final String EAM_HEADER_MY_USER_AUTHENTICATION = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
    		+ " xmlns:def=\"http://service.ws.users.example/schema/definitionsMyUserAuthentication\" xmlns:com=\"http://service.ws.users.example/schema/commonTypes"
    		+ "\"><soapenv:Header><wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0."
    		+ "xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"><wsse:UsernameToken wsu:Id=\"UsernameToken-10\">"
    		+ "<wsse:Username></wsse:Username><wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password>"
    		+ "<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce><wsu:Created></wsu:Created></wsse:UsernameToken></wsse:Security>"
    		+ "</soapenv:Header>";

    /**
     * Same layout again, with its own def namespace. Used by createGetMyUserRequest and by every
     * UpdateMyUser builder, all of which act on the signed-in user's own record.
     */
    private static final String EAM_HEADER_MY_USER_MANAGEMENT = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
    		+ " xmlns:def=\"http://service.ws.users.example/schema/definitionsMyUserManagement\" xmlns:com=\"http://service.ws.users.example/schema/commonTypes\">"
    		+ "<soapenv:Header><wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\""
    		+ " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"><wsse:UsernameToken wsu:Id=\"UsernameToken-10\">"
    		+ "<wsse:Username></wsse:Username><wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">"
    		+ "</wsse:Password><wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce>"
    		+ "<wsu:Created></wsu:Created></wsse:UsernameToken></wsse:Security></soapenv:Header>";
    
    /**
     * Builds a CreateUser request from user. user and user.getCredentials() must be non-null: a
     * null list throws NullPointerException, and none of the catch blocks handle that. Credentials
     * and acceptCommunication are always written. External ID, billing details, attributes,
     * contacts, tax identifiers and payment details are written only when non-null. Returns null
     * if parsing or serialization fails.
     */
    public String createCreateUserRequest(User user) {
    	
    	// Body skeleton: the request element holds userDetails, whose only child is identifiers.
    	// Everything else is appended in code.
    	String xmlStr = "<soapenv:Body><def:CreateUserRequest><def:userDetails>" +
    			"<def:identifiers></def:identifiers></def:userDetails></def:CreateUserRequest></soapenv:Body></soapenv:Envelope>";
    	
    	// Stays null unless every step, including the final serialization, succeeds.
    	String request = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			// The concatenated template is passed with the API user name and password from
			// CoreLibrary. The document's element structure comes directly from the two template
			// strings.
			Document xmlDoc = createXMLDocumentWithSecurityHeader(EAM_HEADER_USER_MANAGEMENT + xmlStr, factory, CoreLibrary.sharedInstance().getUserAPIUser(),
					CoreLibrary.sharedInstance().getUserAPIPassword());

			// Walks the tree by position. The document's first child is Envelope. Envelope's
			// children are Header at 0 and Body at 1, and Body's first child is CreateUserRequest.
			// Adding whitespace or an element to either template would shift these indexes and
			// break the casts that follow.
			Node requestNode = xmlDoc.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
			// userDetails is the request's only child in the template, and identifiers is in turn
			// the only child of userDetails.
			Element userDetailsElement = (Element) requestNode.getFirstChild();
			
			Element identifiersElement = (Element) userDetailsElement.getFirstChild();
			
			// User Id
			if (user.getExternalID() != null) {
				// externalId goes inside identifiers ahead of credentials, because DOM keeps
				// children in the order of the appendChild calls.
				Element externalIDElement = xmlDoc.createElement("def:externalId");
				identifiersElement.appendChild(externalIDElement);
				Text externalIDText = xmlDoc.createTextNode(user.getExternalID());
				externalIDElement.appendChild(externalIDText);
			}
			
			// Credentials
			Element credentialsElement = xmlDoc.createElement("def:credentials");
			// credentials is appended even when the credential list is empty, which gives an empty
			// credentials element.
			identifiersElement.appendChild(credentialsElement);
			
			// Each credential becomes credentialType, userName and password, in that order.
			// processGetMyUserResponse reads type and user name back from the first two of these
			// positions.
			for (User.Credential credential : user.getCredentials()) {
				Element credentialElement = xmlDoc.createElement("def:credential");
				credentialsElement.appendChild(credentialElement);
				
				// Credential Type
				Element credentialTypeElement = xmlDoc.createElement("def:credentialType");
				credentialElement.appendChild(credentialTypeElement);
				Text credentialTypeText = xmlDoc.createTextNode(credential.getType());
				credentialTypeElement.appendChild(credentialTypeText);
				
				// User Name
				Element userNameElement = xmlDoc.createElement("def:userName");
				credentialElement.appendChild(userNameElement);
				Text userNameText = xmlDoc.createTextNode(credential.getUserName());
				userNameElement.appendChild(userNameText);
				
				// Password
				Element passwordElement = xmlDoc.createElement("def:password");
				credentialElement.appendChild(passwordElement);
				Text passwordText = xmlDoc.createTextNode(credential.getPassword());
				passwordElement.appendChild(passwordText);
			}
			
			// Billing Details
			if (user.getBillingDetails() != null) {
				// billingDetails is appended to userDetails after identifiers. Each of its three
				// children is written only when non-null, so a BillingDetails whose fields are all
				// null yields an empty billingDetails element.
				Element billingDetailsElement = xmlDoc.createElement("def:billingDetails");
				userDetailsElement.appendChild(billingDetailsElement);
				
				if (user.getBillingDetails().getProfileName() != null) {
					Element profileNameElement = xmlDoc.createElement("def:profileName");
					billingDetailsElement.appendChild(profileNameElement);
					Text profileNameText = xmlDoc.createTextNode(user.getBillingDetails().getProfileName());
					profileNameElement.appendChild(profileNameText);
				}
				
				if (user.getBillingDetails().getRsCycleName() != null) {
					Element rsCycleNameElement = xmlDoc.createElement("def:rsCycleName");
					billingDetailsElement.appendChild(rsCycleNameElement);
					Text rsCycleNameText = xmlDoc.createTextNode(user.getBillingDetails().getRsCycleName());
					rsCycleNameElement.appendChild(rsCycleNameText);
				}
				
				if (user.getBillingDetails().getCurrency() != null) {
					Element currencyElement = xmlDoc.createElement("def:currency");
					billingDetailsElement.appendChild(currencyElement);
					Text currencyText = xmlDoc.createTextNode(user.getBillingDetails().getCurrency());
					currencyElement.appendChild(currencyText);
				}
			}
			
			// Accept Communications
			Element acceptCommunicationsElement = xmlDoc.createElement("def:acceptCommunication");
			// Always written, as the literal "true" or "false". These are the strings
			// processGetMyUserResponse compares against when reading a user.
			userDetailsElement.appendChild(acceptCommunicationsElement);
			Text acceptCommunicationsText;
			if (user.isAcceptCommunications()) {
				acceptCommunicationsText = xmlDoc.createTextNode("true");
			} else {
				acceptCommunicationsText = xmlDoc.createTextNode("false");
			}
			acceptCommunicationsElement.appendChild(acceptCommunicationsText);
			
			// Attributes, contacts, tax identifiers and payment details are appended to the
			// request element itself, as siblings after userDetails rather than inside it. A
			// non-null but empty list still produces its empty wrapper element.
			if (user.getAccountAttributes() != null) {
				// Account Attributes
				Element accountAttributesElement = xmlDoc.createElement("def:accountAttributes");
				requestNode.appendChild(accountAttributesElement);
				
				for (User.AccountAttribute accountAttribute : user.getAccountAttributes()) {
					// Each attribute becomes a name child followed by a value child.
					Element attributeElement = xmlDoc.createElement("def:attribute");
					accountAttributesElement.appendChild(attributeElement);
					
					// Name
					Element nameElement = xmlDoc.createElement("def:name");
					attributeElement.appendChild(nameElement);
					Text nameText = xmlDoc.createTextNode(accountAttribute.getName());
					nameElement.appendChild(nameText);
					
					// Value
					Element valueElement = xmlDoc.createElement("def:value");
					attributeElement.appendChild(valueElement);
					Text valueText = xmlDoc.createTextNode(accountAttribute.getValue());
					valueElement.appendChild(valueText);
				}
			}
			
			if (user.getContacts() != null) {
				// Contacts
				Element contactsElement = xmlDoc.createElement("def:contacts");
				requestNode.appendChild(contactsElement);
			
				for (User.Contact contact : user.getContacts()) {
					// Each contact becomes a contactAssignment holding a contact element, followed
					// by contactTypeName. Each contact field is written only when non-null, and
					// the fields keep a fixed order.
					Element contactAssignmentElement = xmlDoc.createElement("def:contactAssignment");
					contactsElement.appendChild(contactAssignmentElement);
					
					// Contact
					Element contactElement = xmlDoc.createElement("def:contact");
					contactAssignmentElement.appendChild(contactElement);
					
					if (contact.getFullName() != null) {
						Element fullNameElement = xmlDoc.createElement("def:fullName");
						contactElement.appendChild(fullNameElement);
						Text fullNameText = xmlDoc.createTextNode(contact.getFullName());
						fullNameElement.appendChild(fullNameText);
					}
					
					if (contact.getEmail() != null) {
						Element emailElement = xmlDoc.createElement("def:email");
						contactElement.appendChild(emailElement);
						Text emailText = xmlDoc.createTextNode(contact.getEmail());
						emailElement.appendChild(emailText);
					}
					
					if (contact.getFax() != null) {
						Element faxElement = xmlDoc.createElement("def:fax");
						contactElement.appendChild(faxElement);
						Text faxText = xmlDoc.createTextNode(contact.getFax());
						faxElement.appendChild(faxText);
					}
					
					if (contact.getPhone1() != null) {
						Element phone1Element = xmlDoc.createElement("def:phone1");
						contactElement.appendChild(phone1Element);
						Text phone1Text = xmlDoc.createTextNode(contact.getPhone1());
						phone1Element.appendChild(phone1Text);
					}
					
					if (contact.getPhone2() != null) {
						Element phone2Element = xmlDoc.createElement("def:phone2");
						contactElement.appendChild(phone2Element);
						Text phone2Text = xmlDoc.createTextNode(contact.getPhone2());
						phone2Element.appendChild(phone2Text);
					}
			
					if (contact.getTimeZone() != null) {
						Element timeZoneElement = xmlDoc.createElement("def:timeZone");
						contactElement.appendChild(timeZoneElement);
						Text timeZoneText = xmlDoc.createTextNode(contact.getTimeZone());
						timeZoneElement.appendChild(timeZoneText);
					}
					
					if (contact.getTitle() != null) {
						Element titleElement = xmlDoc.createElement("def:title");
						contactElement.appendChild(titleElement);
						Text titleText = xmlDoc.createTextNode(contact.getTitle());
						titleElement.appendChild(titleText);
					}
					
					if (contact.getLanguage() != null) {
						Element languageElement = xmlDoc.createElement("def:language");
						contactElement.appendChild(languageElement);
						Text languageText = xmlDoc.createTextNode(contact.getLanguage());
						languageElement.appendChild(languageText);
					}
					
					// Address
					if ( !(contact.getAddressLine1() == null &&
							contact.getAddressLine2() == null &&
							contact.getAddressLine3() == null &&
							contact.getCity() == null &&
							contact.getPostalCode() == null &&
							contact.getCountryID() == null ) ) {
						
						// The address element is added only when at least one of its six fields is
						// non-null. A contact with only a city gets an address holding a single
						// com:city child, and one with none of the six gets no address element.
						// Address children use the com prefix, unlike the def-prefixed contact
						// fields.
						Element addressElement = xmlDoc.createElement("def:address");
						contactElement.appendChild(addressElement);
						
						if (contact.getAddressLine1() != null) {
							Element address1Element = xmlDoc.createElement("com:addressLine1");
							addressElement.appendChild(address1Element);
							Text address1Text = xmlDoc.createTextNode(contact.getAddressLine1());
							address1Element.appendChild(address1Text);
						}
						
						if (contact.getAddressLine2() != null) {
							Element address2Element = xmlDoc.createElement("com:addressLine2");
							addressElement.appendChild(address2Element);
							Text address2Text = xmlDoc.createTextNode(contact.getAddressLine2());
							address2Element.appendChild(address2Text);
						}
						
						if (contact.getAddressLine3() != null) {
							Element address3Element = xmlDoc.createElement("com:addressLine3");
							addressElement.appendChild(address3Element);
							Text address3Text = xmlDoc.createTextNode(contact.getAddressLine3());
							address3Element.appendChild(address3Text);
						}
						
						if (contact.getCity() != null) {
							Element cityElement = xmlDoc.createElement("com:city");
							addressElement.appendChild(cityElement);
							Text cityText = xmlDoc.createTextNode(contact.getCity());
							cityElement.appendChild(cityText);
						}
						
						if (contact.getPostalCode() != null) {
							Element postalCodeElement = xmlDoc.createElement("com:postalCode");
							addressElement.appendChild(postalCodeElement);
							Text postalCodeText = xmlDoc.createTextNode(contact.getPostalCode());
							postalCodeElement.appendChild(postalCodeText);
						}
			
						if (contact.getCountryID() != null) {
							Element countryIDElement = xmlDoc.createElement("com:countryId");
							addressElement.appendChild(countryIDElement);
							Text countryIDText = xmlDoc.createTextNode(contact.getCountryID());
							countryIDElement.appendChild(countryIDText);
						}
					}
					
					// Contact Type
					Element contactTypeElement = xmlDoc.createElement("def:contactTypeName");
					// contactTypeName is always written, after the contact element and inside the
					// same contactAssignment.
					contactAssignmentElement.appendChild(contactTypeElement);
					Text contactTypeNameText = xmlDoc.createTextNode(contact.getContactTypeName());
					contactTypeElement.appendChild(contactTypeNameText);
				}
			}
			
			if (user.getTaxIdentifiers() != null) {
				// Taxt Identifiers
				Element taxIdentifiersElement = xmlDoc.createElement("def:taxIdentifiers");
				// Each tax identifier writes taxNumberTypeName only when non-null. It always
				// writes the taxNumber element, which is left empty when the number is null.
				requestNode.appendChild(taxIdentifiersElement);
				
				for (User.TaxIdentifier identifier : user.getTaxIdentifiers()) {
					Element taxIdentifierElement = xmlDoc.createElement("def:taxIdentifier");
					taxIdentifiersElement.appendChild(taxIdentifierElement);
					
					// Tax Number Type Name
					if (identifier.getTaxNumberTypeName() != null) {
						Element taxNumberTypeNameElement = xmlDoc.createElement("def:taxNumberTypeName");
						taxIdentifierElement.appendChild(taxNumberTypeNameElement);
						Text taxNumberTypeNameText = xmlDoc.createTextNode(identifier.getTaxNumberTypeName());
						taxNumberTypeNameElement.appendChild(taxNumberTypeNameText);
					}
					
					// Tax Number
					Element taxNumberElement = xmlDoc.createElement("def:taxNumber");
					taxIdentifierElement.appendChild(taxNumberElement);
					if (identifier.getTaxNumber() != null) {
						Text taxNumberText = xmlDoc.createTextNode(identifier.getTaxNumber());
						taxNumberElement.appendChild(taxNumberText);
					}
				}
			}
			
			if (user.getPaymentDetails() != null) {
				// Payment Details
				Element paymentDetailsElement = xmlDoc.createElement("def:paymentDetails");
				requestNode.appendChild(paymentDetailsElement);
				
				for (User.PaymentDetail paymentDetail : user.getPaymentDetails()) {
					// Payment details use the com prefix. Each holds paymentSystemName and value,
					// then comments when non-null, then isDefault as "true" or "false".
					Element paymentDetailElement = xmlDoc.createElement("com:paymentDetail");
					paymentDetailsElement.appendChild(paymentDetailElement);
					
					// Payment System Name
					Element paymentSystemNameElement = xmlDoc.createElement("com:paymentSystemName");
					paymentDetailElement.appendChild(paymentSystemNameElement);
					Text paymentSystemNameText = xmlDoc.createTextNode(paymentDetail.getPaymentSystemName());
					paymentSystemNameElement.appendChild(paymentSystemNameText);
					
					// Value
					Element valueElement = xmlDoc.createElement("com:value");
					paymentDetailElement.appendChild(valueElement);
					Text valueText = xmlDoc.createTextNode(paymentDetail.getValue());
					valueElement.appendChild(valueText);
					
					// Comments (optional)
					if (paymentDetail.getComments() != null) {
						Element commentsElement = xmlDoc.createElement("com:comments");
						paymentDetailElement.appendChild(commentsElement);
						Text commentsText = xmlDoc.createTextNode(paymentDetail.getComments());
						commentsElement.appendChild(commentsText);
					}
			
					// Is Default
					Element isDefaultElement = xmlDoc.createElement("com:isDefault");
					paymentDetailElement.appendChild(isDefaultElement);
					Text isDefaultText;
					if (paymentDetail.isDefaultPayment()) {
						isDefaultText = xmlDoc.createTextNode("true");
					} else {
						isDefaultText = xmlDoc.createTextNode("false");
					}
					isDefaultElement.appendChild(isDefaultText);
				}
			}
			
			// Reached only when every step above succeeded, so any checked failure leaves request
			// as null.
			request = convertXMLToString(xmlDoc);
			
		} catch (SAXException e) {
			// Each checked failure is only logged, and the caller receives null rather than an
			// exception. Unchecked exceptions such as NullPointerException are not caught and
			// propagate.
			Log.e(TAG, "An exception occurred while creating a CreateUser request", e);
		} catch (IOException e) {
			Log.e(TAG, "An exception occurred while creating a CreateUser request", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating a CreateUser request", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating a CreateUser request", e);
		} catch (TransformerException e) {
			Log.e(TAG, "An exception occurred while creating a CreateUser request", e);
		}
		
		return request;
    }
    
    /**
     * Returns the UUID of the new user. The fault checks may throw before any parsing happens.
     * manageGenericErrors runs last because it throws InternalErrorException for any fault code,
     * so placed earlier it would hide the UserAlreadyExistsException raised for the conflict
     * fault.
     */
    public String processCreateUserResponse(String response) throws InternalErrorException, InvalidInputException, 
    		XPathExpressionException, ParserConfigurationException, SAXException, IOException, TransformerException, UserAlreadyExistsException {
    	
    	manageInvalidInputErrors(response);
    	manageInternalErrors(response);
    	// Turns the USER_ALREADY_EXISTS fault code into UserAlreadyExistsException. The message is
    	// the fault string, or "Unknown error" when none is found.
    	manageUserAlreadyExistsErrors(response);
    	manageGenericErrors(response);
    	
    	// Create the XML document from the response string
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    	DocumentBuilder builder = factory.newDocumentBuilder();
    	// Parsed with a default factory, which is not namespace-aware. This document is used only
    	// to produce xmlString below.
    	Document xmlDoc = builder.parse(new InputSource(new StringReader(response)));
    	
    	// Create a string from the XML
    	TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        // Writes the parsed response back to text without an XML declaration. The XPath query
        // reads this string, not xmlDoc.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(xmlDoc), new StreamResult(writer));
        String xmlString = writer.getBuffer().toString();

        // Process XML
    	XPath xpath = XPathFactory.newInstance().newXPath();
    	// Resolves only the ns2 prefix used in the query; any other prefix resolves to null. XPath
    	// matches by namespace URI, so a response that binds a different prefix to the same
    	// namespace still matches.
    	xpath.setNamespaceContext(new NamespaceContext() {
    		
			public String getNamespaceURI(String prefix) {
				
				String serviceNamespace = null;
				
				if ("ns2".equals(prefix)) {
					serviceNamespace = "http://service.ws.users.example/schema/definitionsUserManagement";
				}
				
		        return serviceNamespace;
		    }

		    public String getPrefix(String namespaceURI) {
		        return null;
		    }

		    @SuppressWarnings("rawtypes")
			public Iterator getPrefixes(String namespaceURI) {
		        return null;
		    }
		});
    	
        String expression = "//ns2:uuid";
        // Feeds the text to XPath as UTF-8 bytes. getBytes("utf-8") declares
        // UnsupportedEncodingException, and this method passes it on through its IOException
        // clause.
        InputSource inputSource = new InputSource( new ByteArrayInputStream(xmlString.getBytes("utf-8")));
        // With XPathConstants.NODE the result is the first uuid element in document order, or null
        // when there is none.
        Node node = (Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);
        String uuid = null;
        if (node != null) {
			// Reads the text of the element's first child. A uuid element with no children would
			// throw NullPointerException here.
			uuid = node.getFirstChild().getTextContent();
		} else {
			// A response with neither a fault nor a uuid element is reported as an internal error
			// rather than returning null.
			throw new InternalErrorException("CreateUser returned a null UUID");
		}
     
        return uuid;
    }
    
    /**
     * Builds a request for the signed-in user's own record. It reads the session ID from
     * getSessionID, which holds the value stored by a successful processLoginResponse, so call it
     * only after login. Returns null if parsing or serialization fails.
     */
    public String createGetMyUserRequest() {
    	
    	// The timestamp is fixed at 0 in the template; only the session ID is filled in at run
    	// time.
    	String xmlStr = "<soapenv:Body><def:GetMyUserRequest><def:user><com:sessionId></com:sessionId></def:user>" +
    			"<def:timestamp>0</def:timestamp></def:GetMyUserRequest></soapenv:Body></soapenv:Envelope>";
    	
    	String request = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			Document xmlDoc = createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_USER_MANAGEMENT + xmlStr, factory, CoreLibrary.sharedInstance().getUserAPIUser(),
					CoreLibrary.sharedInstance().getUserAPIPassword());
			
			Node requestNode = xmlDoc.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
			// sessionId is the first child of user, which is in turn the first child of
			// GetMyUserRequest.
			Element sessionIDElement = (Element) requestNode.getFirstChild().getFirstChild();
			
			Text sessionIDText = xmlDoc.createTextNode(getSessionID());
			sessionIDElement.appendChild(sessionIDText);
			
			request = convertXMLToString(xmlDoc);
			
		} catch (SAXException e) {
			Log.e(TAG, "An exception occurred while creating a GetMyUser request", e);
		} catch (IOException e) {
			Log.e(TAG, "An exception occurred while creating a GetMyUser request", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating a GetMyUser request", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating a GetMyUser request", e);
		} catch (TransformerException e) {
			Log.e(TAG, "An exception occurred while creating a GetMyUser request", e);
		}
		
		return request;
    }
    
    /**
     * Converts a GetMyUser response into a User. After the fault checks, which put the generic one
     * last, it reads these parts as required: identifiers with uuid and credentials, account
     * status, all three billing fields, and acceptCommunication. Attributes, contacts, tax
     * identifiers and payment details are optional sections. If a required element is absent,
     * item(0) returns null and the next call throws NullPointerException, which is not caught
     * here.
     */
    public User processGetMyUserResponse(String response) throws XPathExpressionException, IOException, InvalidInputException, InternalErrorException,
    		SAXException, ParserConfigurationException, TransformerException {
    	
    	manageInvalidInputErrors(response);
    	manageInternalErrors(response);
    	manageGenericErrors(response);
    	
    	User myUser = null;
    	
    	// Create the XML document from the response string
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    	DocumentBuilder builder = factory.newDocumentBuilder();
    	// The default factory is not namespace-aware, so getElementsByTagName compares the tag
    	// name exactly as written, prefix included. The response elements must carry exactly the
    	// names used below.
    	Document xmlDoc = builder.parse(new InputSource(new StringReader(response)));
    	    
    	// Process XML
    	myUser = new User();
    	// Takes the first child three times: the envelope, its first child, and that node's first
    	// child, which is treated as the element containing the user. Each hop must land on an
    	// element, so whitespace text between tags would make the cast throw ClassCastException.
    	Element userElement = (Element) xmlDoc.getFirstChild().getFirstChild().getFirstChild();
        // getElementsByTagName searches every descendant, and item(0) is the first match in
        // document order.
        Element userDetailsElement = (Element) userElement.getElementsByTagName("userDetails").item(0);
        Element identifiersElement = (Element) userElement.getElementsByTagName("identifiers").item(0);

        // UUID
        myUser.setUuid(identifiersElement.getElementsByTagName("uuid").item(0).getTextContent());
        
        // External ID
        NodeList externalIDNodeList = identifiersElement.getElementsByTagName("externalId");
        // A missing externalId becomes the empty string rather than null. Optional contact fields,
        // by contrast, stay null when absent.
        if (externalIDNodeList != null && externalIDNodeList.getLength() > 0) {
	        myUser.setExternalID(identifiersElement.getElementsByTagName("externalId").item(0).getTextContent());
		} else {
			myUser.setExternalID("");
		}
        
        Element credentialsElement = (Element) identifiersElement.getElementsByTagName("credentials").item(0);

        // Each credential is read by position: its first child is the type and its second the user
        // name. The password is not read back.
        NodeList credentials = credentialsElement.getElementsByTagName("credential");
        for (int i = 0; i < credentials.getLength(); i++) {

			Node credential = credentials.item(i);
			User.Credential userCredential = new User.Credential();
			userCredential.setType(credential.getFirstChild().getTextContent());
			userCredential.setUserName(credential.getChildNodes().item(1).getTextContent());
			
			// The list is created on the first entry. Later entries are appended to the list the
			// getter returns, which is then set again.
			if (myUser.getCredentials() == null) {
				List<User.Credential> credentialArrayList = new ArrayList<User.Credential>();
				credentialArrayList.add(userCredential);
				myUser.setCredentials(credentialArrayList);
			} else {
				List<User.Credential> credentialArrayList = myUser.getCredentials();
				credentialArrayList.add(userCredential);
				myUser.setCredentials(credentialArrayList);
			}
		}
        
        // Account Status
        myUser.setAccountStatus(userDetailsElement.getElementsByTagName("accountStatus").item(0).getTextContent());
        
        // Billing Details
        Element billingDetailsElement = (Element) userDetailsElement.getElementsByTagName("billingDetails").item(0);
        String profileName = billingDetailsElement.getElementsByTagName("profileName").item(0).getTextContent();
        String rsCycleName = billingDetailsElement.getElementsByTagName("rsCycleName").item(0).getTextContent();
        String currency = billingDetailsElement.getElementsByTagName("currency").item(0).getTextContent();
        
        // The constructor takes currency first, then profile name, then cycle name, which is not
        // the order in which the values are read above.
        myUser.setBillingDetails(new User.BillingDetails(currency, profileName, rsCycleName));
        
        // Accept Comunications
        String acceptCommunicationValue = userDetailsElement.getElementsByTagName("acceptCommunication").item(0).getTextContent();
        // Only the exact string "true" counts. "TRUE", " true" or an empty element all give false.
        if (acceptCommunicationValue.equals("true")) {
			myUser.setAcceptCommunications(true);
		} else {
			myUser.setAcceptCommunications(false);
		}
        
        // Account Attributes
        Element accountAttributesElement = (Element) userElement.getElementsByTagName("accountAttributes").item(0);
        // Optional section: with no accountAttributes element, the user's attribute list is never
        // set here. Each attribute's name is its first child and its value its second.
        if (accountAttributesElement != null) {
			NodeList accountAttributes = accountAttributesElement.getElementsByTagName("attribute");
			for (int i = 0; i < accountAttributes.getLength(); i++) {
				Node accountAttribute = accountAttributes.item(i);
				String name = accountAttribute.getChildNodes().item(0).getTextContent();
				String value = accountAttribute.getChildNodes().item(1).getTextContent();
				
				User.AccountAttribute attribute = new User.AccountAttribute(name, value);
				if (myUser.getAccountAttributes() == null) {
					List<User.AccountAttribute> accountAttributeList = new ArrayList<User.AccountAttribute>();
					accountAttributeList.add(attribute);
					myUser.setAccountAttributes(accountAttributeList);
				} else {
					List<User.AccountAttribute> accountAttributeList = myUser.getAccountAttributes();
					accountAttributeList.add(attribute);
					myUser.setAccountAttributes(accountAttributeList);
				}
			}
		}
        
        // Contacts
        Element contactsElement = (Element) userElement.getElementsByTagName("contacts").item(0);
        // Each contactAssignment is read by position. Child 0 gives contactTypeName, child 1 is
        // the contact element, and child 2, when present, is taken as the address. The remaining
        // fields go through optionalText and stay null when absent.
        if (contactsElement != null) {
			NodeList contactAssigmentList = contactsElement.getElementsByTagName("contactAssignment");
			for (int i = 0; i < contactAssigmentList.getLength(); i++) {
				Node contactAssignment = contactAssigmentList.item(i);

				String contactTypeName = contactAssignment.getFirstChild().getTextContent();
				Element contactElement = (Element) contactAssignment.getChildNodes().item(1);
				// contactId is required: without it item(0) is null and getTextContent throws
				// NullPointerException.
				String contactId = contactElement.getElementsByTagName("contactId").item(0).getTextContent();
				String fullName = optionalText(contactElement, "fullName");
				String email = optionalText(contactElement, "email");
				String fax = optionalText(contactElement, "fax");
				String phone1 = optionalText(contactElement, "phone1");
				String phone2 = optionalText(contactElement, "phone2");
				String timeZone = optionalText(contactElement, "timeZone");
				String title = optionalText(contactElement, "title");
				String language = optionalText(contactElement, "language");
				
				// item(2) is null when the assignment has only two children. optionalText then
				// returns null for all six address fields, so a contact without an address still
				// parses.
				Element addressElement = (Element) contactAssignment.getChildNodes().item(2);
				String addressLine1 = optionalText(addressElement, "addressLine1");
				String addressLine2 = optionalText(addressElement, "addressLine2");
				String addressLine3 = optionalText(addressElement, "addressLine3");
				String city = optionalText(addressElement, "city");
				String postalCode = optionalText(addressElement, "postalCode");
				String countryId = optionalText(addressElement, "countryId");
				
				User.Contact contact = new User.Contact();
				contact.setContactID(contactId);
				contact.setContactTypeName(contactTypeName);
				contact.setFullName(fullName);
				contact.setEmail(email);
				contact.setFax(fax);
				contact.setPhone1(phone1);
				contact.setPhone2(phone2);
				contact.setTimeZone(timeZone);
				contact.setTitle(title);
				contact.setLanguage(language);
				contact.setAddressLine1(addressLine1);
				contact.setAddressLine2(addressLine2);
				contact.setAddressLine3(addressLine3);
				contact.setCity(city);
				contact.setPostalCode(postalCode);
				contact.setCountryID(countryId);
				
				if (myUser.getContacts() == null) {
					List<User.Contact> contactList = new ArrayList<User.Contact>();
					contactList.add(contact);
					myUser.setContacts(contactList);
				} else {
					List<User.Contact> contactList = myUser.getContacts();
					contactList.add(contact);
					myUser.setContacts(contactList);
				}
			}
		}
        
        // Tax Identifiers
        Element taxtIdentifiersElement = (Element) userElement.getElementsByTagName("taxIdentifiers").item(0);
        // Each tax identifier is read by position: the first child is the type name and the second
        // the number.
        if (taxtIdentifiersElement != null) {
        	NodeList taxIdentifiersList = taxtIdentifiersElement.getElementsByTagName("taxIdentifier");
			for (int i = 0; i < taxIdentifiersList.getLength(); i++) {
				Node taxIdentifierNode = taxIdentifiersList.item(i);
				String taxNumberTypeName = taxIdentifierNode.getFirstChild().getTextContent();
				String taxNumber = taxIdentifierNode.getChildNodes().item(1).getTextContent();
				
				User.TaxIdentifier taxIdentifier = new User.TaxIdentifier();
				taxIdentifier.setTaxNumberTypeName(taxNumberTypeName);
				taxIdentifier.setTaxNumber(taxNumber);
				
				if (myUser.getTaxIdentifiers() == null) {
					List<User.TaxIdentifier> taxIdentifierList = new ArrayList<User.TaxIdentifier>();
					taxIdentifierList.add(taxIdentifier);
					myUser.setTaxIdentifiers(taxIdentifierList);
				} else {
					List<User.TaxIdentifier> taxIdentifierList = myUser.getTaxIdentifiers();
					taxIdentifierList.add(taxIdentifier);
					myUser.setTaxIdentifiers(taxIdentifierList);
				}
			}
		}
        
        Element paymentDetailsElement = (Element) userElement.getElementsByTagName("paymentDetails").item(0);
        // Payment system name and value are read by position, and comments through optionalText.
        // isDefault is required and found by name, and only its exact text "true" sets the default
        // flag.
        if (paymentDetailsElement != null) {
        	NodeList paymentDetailsList = paymentDetailsElement.getElementsByTagName("paymentDetail");
			for (int i = 0; i < paymentDetailsList.getLength(); i++) {
				Node paymentDetailNode = paymentDetailsList.item(i);
				String paymentSystemName = paymentDetailNode.getFirstChild().getTextContent();
				String value = paymentDetailNode.getChildNodes().item(1).getTextContent();
				String comments = optionalText((Element) paymentDetailNode, "comments");
				String defaultPayment = ((Element) paymentDetailNode).getElementsByTagName("isDefault").item(0).getTextContent();
				
				User.PaymentDetail paymentDetail = new User.PaymentDetail();
				paymentDetail.setPaymentSystemName(paymentSystemName);
				paymentDetail.setValue(value);
				paymentDetail.setComments(comments);
				if (defaultPayment.equals("true")) {
					paymentDetail.setDefaultPayment(true);
				} else {
					paymentDetail.setDefaultPayment(false);
				}
				
				if (myUser.getPaymentDetails() == null) {
					List<User.PaymentDetail> paymentDetailList = new ArrayList<User.PaymentDetail>();
					paymentDetailList.add(paymentDetail);
					myUser.setPaymentDetails(paymentDetailList);
				} else {
					List<User.PaymentDetail> paymentDetailList = myUser.getPaymentDetails();
					paymentDetailList.add(paymentDetail);
					myUser.setPaymentDetails(paymentDetailList);
				}
			}
		}

        return myUser;
    }

    /**
     * The text of the first element of that name under parent, or null when the optional element
     * (or its parent, such as a contact's address) is left out.
     */
    private static String optionalText(Element parent, String tagName) {
        // getElementsByTagName searches all descendants, so a same-named element nested deeper
        // inside parent also matches, and the first one in document order wins.
        Node node = parent == null ? null : parent.getElementsByTagName(tagName).item(0);
        return node == null ? null : node.getTextContent();
    }
    
    /**
     * Builds a login request from a credential's type, user name and password, using the
     * authentication header. Returns null if parsing or serialization fails.
     */
    public String createLoginRequest(User.Credential userCredentials) {
    	
    	String xmlStr = "<soapenv:Body><def:LoginRequest><def:credential>" +
    			"<def:credentialType></def:credentialType><def:userName></def:userName>" +
    			"<def:password></def:password></def:credential></def:LoginRequest></soapenv:Body></soapenv:Envelope>";
    	
    	String request = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			Document xmlDoc = createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_USER_AUTHENTICATION + xmlStr, factory, CoreLibrary.sharedInstance().getUserAPIUser(),
					CoreLibrary.sharedInstance().getUserAPIPassword());
					
			Node requestNode = xmlDoc.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
			// The credential element is the request's first child. Its children at 0, 1 and 2 are
			// credentialType, userName and password, as laid out in the template.
			Element credentialTypeElement = (Element) requestNode.getFirstChild().getChildNodes().item(0);
			Text credentialTypeText = xmlDoc.createTextNode(userCredentials.getType());
			credentialTypeElement.appendChild(credentialTypeText);
			
			Element userNameElement = (Element) requestNode.getFirstChild().getChildNodes().item(1);
			Text userNameText = xmlDoc.createTextNode(userCredentials.getUserName());
			userNameElement.appendChild(userNameText);
			
			Element passwordElement = (Element) requestNode.getFirstChild().getChildNodes().item(2);
			Text passwordText = xmlDoc.createTextNode(userCredentials.getPassword());
			passwordElement.appendChild(passwordText);
			
			request = convertXMLToString(xmlDoc);
			
		} catch (SAXException e) {
			Log.e(TAG, "An exception occurred while creating a Login request", e);
		} catch (IOException e) {
			Log.e(TAG, "An exception occurred while creating a Login request", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating a Login request", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating a Login request", e);
		} catch (TransformerException e) {
			Log.e(TAG, "An exception occurred while creating a Login request", e);
		}
		
		return request;
    }
    
    /**
     * Reports whether a session ID is held after this response has been read. Credential faults
     * are checked first. Incorrect password or invalid account throw InvalidCredentialsException,
     * and so does user not found. manageGenericErrors comes last so these specific codes are not
     * turned into InternalErrorException.
     */
    public boolean processLoginResponse(String response) throws InvalidInputException, SAXException, XPathExpressionException, 
    		InternalErrorException, ParserConfigurationException, TransformerException, IOException, InvalidCredentialsException {
    	
    	manageIncorrectPasswordErrors(response);
    	manageInvalidInputErrors(response);
    	manageInvalidCredentialsErrors(response);
    	manageInternalErrors(response);
    	manageGenericErrors(response);
    	
    	// Create the XML document from the response string
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    	DocumentBuilder builder = factory.newDocumentBuilder();
    	Document xmlDoc = builder.parse(new InputSource(new StringReader(response)));
    	
    	// Create a string from the XML
    	TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(xmlDoc), new StreamResult(writer));
        String xmlString = writer.getBuffer().toString();

        // Process XML
    	XPath xpath = XPathFactory.newInstance().newXPath();
    	// Binds ns2 to the authentication namespace, so the query finds sessionId only in that
    	// namespace.
    	xpath.setNamespaceContext(new NamespaceContext() {
    		
			public String getNamespaceURI(String prefix) {
				
				String serviceNamespace = null;
				
				if ("ns2".equals(prefix)) {
					serviceNamespace = "http://service.ws.users.example/schema/definitionsMyUserAuthentication";
				}
				
		        return serviceNamespace;
		    }

		    public String getPrefix(String namespaceURI) {
		        return null;
		    }

		    @SuppressWarnings("rawtypes")
			public Iterator getPrefixes(String namespaceURI) {
		        return null;
		    }
		});
        String expression = "//ns2:sessionId";
        InputSource inputSource = new InputSource( new ByteArrayInputStream(xmlString.getBytes("utf-8")));
        Node node = (Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);
        if (node != null) {
			// A found session ID is stored through setSessionID for later calls such as
			// createGetMyUserRequest.
			setSessionID(node.getFirstChild().getTextContent());
		}

        // When the response holds no sessionId, nothing is stored. The result then depends on
        // whatever session ID was already held before this call.
        return (getSessionID() != null ? true : false);
    }
    
    /**
     * Builds an update of the user's own attributes for the given session. attributesList must be
     * non-null; an empty list yields an empty accountAttributes element. Returns null if parsing
     * or serialization fails.
     */
    public String createUpdateMyUserAttributesRequest(String sessionID, List<User.AccountAttribute> attributesList) {
    	
    	String xmlStr = "<soapenv:Body><def:UpdateMyUserAttributesRequest><def:user><com:sessionId></com:sessionId></def:user>" +
    			"<def:accountAttributes></def:accountAttributes></def:UpdateMyUserAttributesRequest></soapenv:Body></soapenv:Envelope>";
    	
    	String request = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			Document xmlDoc = createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_USER_MANAGEMENT + xmlStr, factory, CoreLibrary.sharedInstance().getUserAPIUser(),
					CoreLibrary.sharedInstance().getUserAPIPassword());
					
				Node requestNode = xmlDoc.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
				Element sessionIDElement = (Element) requestNode.getFirstChild().getFirstChild();
				
				Text sessionIDText = xmlDoc.createTextNode(sessionID);
				sessionIDElement.appendChild(sessionIDText);
				
				// Account Attributes
				Element accountAttributesElement = (Element) requestNode.getChildNodes().item(1);
				
				// accountAttributes is the request's second child, right after user. Each
				// attribute is appended into it as a com:attribute holding name, then value.
				for (User.AccountAttribute accountAttribute : attributesList) {
					Element attributeElement = xmlDoc.createElement("com:attribute");
					accountAttributesElement.appendChild(attributeElement);
					
					// Name
					Element nameElement = xmlDoc.createElement("com:name");
					attributeElement.appendChild(nameElement);
					Text nameText = xmlDoc.createTextNode(accountAttribute.getName());
					nameElement.appendChild(nameText);
					
					// Value
					Element valueElement = xmlDoc.createElement("com:value");
					attributeElement.appendChild(valueElement);
					Text valueText = xmlDoc.createTextNode(accountAttribute.getValue());
					valueElement.appendChild(valueText);
				}
				
				request = convertXMLToString(xmlDoc);
			
		} catch (SAXException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Attributes request", e);
		} catch (IOException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Attributes request", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Attributes request", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Attributes request", e);
		} catch (TransformerException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Attributes request", e);
		}
		
		return request;
    }
    
    /**
     * Builds a contacts update for the given session; contactsList must be non-null. Every element
     * uses the com prefix, and each contact starts with contactId. The address is nested inside
     * the contact element. Returns null if parsing or serialization fails.
     */
    public String createUpdateMyUserContactsRequest(String sessionID, List<User.Contact> contactsList) {
    	
    	String xmlStr = "<soapenv:Body><def:UpdateMyUserContactRequest><def:user><com:sessionId></com:sessionId></def:user>" +
    			"<def:contacts></def:contacts></def:UpdateMyUserContactRequest></soapenv:Body></soapenv:Envelope>";
    	
    	String request = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			Document xmlDoc = createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_USER_MANAGEMENT + xmlStr, factory, CoreLibrary.sharedInstance().getUserAPIUser(),
					CoreLibrary.sharedInstance().getUserAPIPassword());
					
			Node requestNode = xmlDoc.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
			Element sessionIDElement = (Element) requestNode.getFirstChild().getFirstChild();
				
			Text sessionIDText = xmlDoc.createTextNode(sessionID);
			sessionIDElement.appendChild(sessionIDText);
			
			// Contacts
			Element contactsElement = (Element) requestNode.getChildNodes().item(1);
			
			// The contacts element is the request's second child; each contact adds one
			// contactAssignment to it.
			for (User.Contact contact : contactsList) {
				
				Element contactAssignmentElement = xmlDoc.createElement("com:contactAssignment");
				contactsElement.appendChild(contactAssignmentElement);					
					
				// Contact
				Element contactElement = xmlDoc.createElement("com:contact");
				contactAssignmentElement.appendChild(contactElement);
				
				// Contact ID
				Element contactIdElement = xmlDoc.createElement("com:contactId");
				// contactId is written for every contact, without a null check, unlike the
				// optional fields that follow.
				contactElement.appendChild(contactIdElement);
				Text contactIdText = xmlDoc.createTextNode(contact.getContactID());
				contactIdElement.appendChild(contactIdText);
				
				if (contact.getFullName() != null) {
					Element fullNameElement = xmlDoc.createElement("com:fullName");
					contactElement.appendChild(fullNameElement);
					Text fullNameText = xmlDoc.createTextNode(contact.getFullName());
					fullNameElement.appendChild(fullNameText);
				}
					
				if (contact.getEmail() != null) {
					Element emailElement = xmlDoc.createElement("com:email");
					contactElement.appendChild(emailElement);
					Text emailText = xmlDoc.createTextNode(contact.getEmail());
					emailElement.appendChild(emailText);
				}
					
				if (contact.getFax() != null) {
					Element faxElement = xmlDoc.createElement("com:fax");
					contactElement.appendChild(faxElement);
					Text faxText = xmlDoc.createTextNode(contact.getFax());
					faxElement.appendChild(faxText);
				}
					
				if (contact.getPhone1() != null) {
					Element phone1Element = xmlDoc.createElement("com:phone1");
					contactElement.appendChild(phone1Element);
					Text phone1Text = xmlDoc.createTextNode(contact.getPhone1());
					phone1Element.appendChild(phone1Text);
				}
					
				if (contact.getPhone2() != null) {
					Element phone2Element = xmlDoc.createElement("com:phone2");
					contactElement.appendChild(phone2Element);
					Text phone2Text = xmlDoc.createTextNode(contact.getPhone2());
					phone2Element.appendChild(phone2Text);
				}
					
				if (contact.getTimeZone() != null) {
					Element timeZoneElement = xmlDoc.createElement("com:timeZone");
					contactElement.appendChild(timeZoneElement);
					Text timeZoneText = xmlDoc.createTextNode(contact.getTimeZone());
					timeZoneElement.appendChild(timeZoneText);
				}
					
				if (contact.getTitle() != null) {
					Element titleElement = xmlDoc.createElement("com:title");
					contactElement.appendChild(titleElement);
					Text titleText = xmlDoc.createTextNode(contact.getTitle());
					titleElement.appendChild(titleText);
				}
					
				if (contact.getLanguage() != null) {
					Element languageElement = xmlDoc.createElement("com:language");
					contactElement.appendChild(languageElement);
					Text languageText = xmlDoc.createTextNode(contact.getLanguage());
					languageElement.appendChild(languageText);
				}
					
				// Address
				if ( !(contact.getAddressLine1() == null &&
						contact.getAddressLine2() == null &&
						contact.getAddressLine3() == null &&
						contact.getCity() == null &&
						contact.getPostalCode() == null &&
						contact.getCountryID() == null ) ) {
					
					// Same rule as in createCreateUserRequest: the address element exists only
					// when at least one of its six fields is non-null.
					Element addressElement = xmlDoc.createElement("com:address");
					contactElement.appendChild(addressElement);
					
					if (contact.getAddressLine1() != null) {
						Element address1Element = xmlDoc.createElement("com:addressLine1");
						addressElement.appendChild(address1Element);
						Text address1Text = xmlDoc.createTextNode(contact.getAddressLine1());
						address1Element.appendChild(address1Text);
					}
					
					if (contact.getAddressLine2() != null) {
						Element address2Element = xmlDoc.createElement("com:addressLine2");
						addressElement.appendChild(address2Element);
						Text address2Text = xmlDoc.createTextNode(contact.getAddressLine2());
						address2Element.appendChild(address2Text);
					}
					
					if (contact.getAddressLine3() != null) {
						Element address3Element = xmlDoc.createElement("com:addressLine3");
						addressElement.appendChild(address3Element);
						Text address3Text = xmlDoc.createTextNode(contact.getAddressLine3());
						address3Element.appendChild(address3Text);
					}
					
					if (contact.getCity() != null) {
						Element cityElement = xmlDoc.createElement("com:city");
						addressElement.appendChild(cityElement);
						Text cityText = xmlDoc.createTextNode(contact.getCity());
						cityElement.appendChild(cityText);
					}
					
					if (contact.getPostalCode() != null) {
						Element postalCodeElement = xmlDoc.createElement("com:postalCode");
						addressElement.appendChild(postalCodeElement);
						Text postalCodeText = xmlDoc.createTextNode(contact.getPostalCode());
						postalCodeElement.appendChild(postalCodeText);
					}
		
					if (contact.getCountryID() != null) {
						Element countryIDElement = xmlDoc.createElement("com:countryId");
						addressElement.appendChild(countryIDElement);
						Text countryIDText = xmlDoc.createTextNode(contact.getCountryID());
						countryIDElement.appendChild(countryIDText);
					}
				}

				// Contact Type
				Element contactTypeElement = xmlDoc.createElement("com:contactTypeName");
				// contactTypeName follows the contact element inside contactAssignment and is
				// always written.
				contactAssignmentElement.appendChild(contactTypeElement);
				Text contactTypeNameText = xmlDoc.createTextNode(contact.getContactTypeName());
				contactTypeElement.appendChild(contactTypeNameText);
			}
				
			request = convertXMLToString(xmlDoc);
			
		} catch (SAXException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Contacts request", e);
		} catch (IOException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Contacts request", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Contacts request", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Contacts request", e);
		} catch (TransformerException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Contacts request", e);
		}
		
		return request;
    }
    
    /**
     * Builds a details update for the given session from user's external ID, billing details and
     * acceptCommunication; user must be non-null. The new elements follow user inside the request,
     * in this order: identifiers, billingDetails, acceptCommunication. Returns null if parsing or
     * serialization fails.
     */
    public String createUpdateMyUserDetailsRequest(String sessionID, User user) {
    	
    	String xmlStr = "<soapenv:Body><def:UpdateMyUserDetailsRequest><def:user>" +
    			"<com:sessionId></com:sessionId></def:user></def:UpdateMyUserDetailsRequest></soapenv:Body></soapenv:Envelope>";
    	
    	String request = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			Document xmlDoc = createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_USER_MANAGEMENT + xmlStr, factory, CoreLibrary.sharedInstance().getUserAPIUser(),
					CoreLibrary.sharedInstance().getUserAPIPassword());
					
			Node requestNode = xmlDoc.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
			Element sessionIDElement = (Element) requestNode.getFirstChild().getFirstChild();
			
			Text sessionIDText = xmlDoc.createTextNode(sessionID);
			sessionIDElement.appendChild(sessionIDText);
				
			// External ID
			if (user.getExternalID() != null) {
				// identifiers holds only externalId here and is added only when the external ID is
				// non-null.
				Element identifiersElement = xmlDoc.createElement("def:identifiers");
				requestNode.appendChild(identifiersElement);
				Element externalIDElement = xmlDoc.createElement("def:externalId");
				Text externalIDText = xmlDoc.createTextNode(user.getExternalID());
				externalIDElement.appendChild(externalIDText);
				identifiersElement.appendChild(externalIDElement);
			}
				
			// Billing Details
			if (user.getBillingDetails() != null) {
				Element billingDetailsElement = xmlDoc.createElement("def:billingDetails");
				requestNode.appendChild(billingDetailsElement);
					
				// When billing details exist, profileName and rsCycleName are both written without
				// null checks. Currency is not part of this request.
				Element profileNameElement = xmlDoc.createElement("def:profileName");
				Text profileNameText = xmlDoc.createTextNode(user.getBillingDetails().getProfileName());
				profileNameElement.appendChild(profileNameText);
				billingDetailsElement.appendChild(profileNameElement);
					
				Element rsCycleNameElement = xmlDoc.createElement("def:rsCycleName");
				Text rsCycleNameText = xmlDoc.createTextNode(user.getBillingDetails().getRsCycleName());
				rsCycleNameElement.appendChild(rsCycleNameText);
				billingDetailsElement.appendChild(rsCycleNameElement);
			}
				
			// Accept Communications
			Element acceptCommunicationsElement = xmlDoc.createElement("def:acceptCommunication");
			// Always sent as "true" or "false", so every details update also sets this flag.
			requestNode.appendChild(acceptCommunicationsElement);
			Text acceptCommunicationsText;
			if (user.isAcceptCommunications()) {
				acceptCommunicationsText = xmlDoc.createTextNode("true");
			} else {
				acceptCommunicationsText = xmlDoc.createTextNode("false");
			}
			acceptCommunicationsElement.appendChild(acceptCommunicationsText);
			
			request = convertXMLToString(xmlDoc);
			
		} catch (SAXException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Details request", e);
		} catch (IOException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Details request", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Details request", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Details request", e);
		} catch (TransformerException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Details request", e);
		}
		
		return request;
    }
    
    /**
     * Builds a payment details update for the given session; paymentDetailList must be non-null.
     * Each entry becomes a com:paymentDetail with name, value, comments when non-null, and
     * isDefault. Returns null if parsing or serialization fails.
     */
    public String createUpdateMyUserPayDetailsRequest(String sessionID, List<User.PaymentDetail> paymentDetailList) {
    	
    	String xmlStr = "<soapenv:Body><def:UpdateMyUserPayDetailsRequest><def:user><com:sessionId></com:sessionId></def:user>" +
    			"<def:paymentSystemNames></def:paymentSystemNames></def:UpdateMyUserPayDetailsRequest></soapenv:Body></soapenv:Envelope>";
    	
    	String request = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			Document xmlDoc = createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_USER_MANAGEMENT + xmlStr, factory, CoreLibrary.sharedInstance().getUserAPIUser(),
					CoreLibrary.sharedInstance().getUserAPIPassword());
					
			Node requestNode = xmlDoc.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
			Element sessionIDElement = (Element) requestNode.getFirstChild().getFirstChild();
			
			Text sessionIDText = xmlDoc.createTextNode(sessionID);
			sessionIDElement.appendChild(sessionIDText);
			
			// paymentSystemNames, the request's second child, is the container the paymentDetail
			// elements are appended to.
			Element paymentSystemNamesElement = (Element) requestNode.getChildNodes().item(1);
				
			for (User.PaymentDetail paymentDetail : paymentDetailList) {
				Element paymentDetailElement = xmlDoc.createElement("com:paymentDetail");
				paymentSystemNamesElement.appendChild(paymentDetailElement);
					
				// Payment System Name
				Element paymentSystemNameElement = xmlDoc.createElement("com:paymentSystemName");
				paymentDetailElement.appendChild(paymentSystemNameElement);
				Text paymentSystemNameText = xmlDoc.createTextNode(paymentDetail.getPaymentSystemName());
				paymentSystemNameElement.appendChild(paymentSystemNameText);
					
				// Value
				Element valueElement = xmlDoc.createElement("com:value");
				paymentDetailElement.appendChild(valueElement);
				Text valueText = xmlDoc.createTextNode(paymentDetail.getValue());
				valueElement.appendChild(valueText);
					
				// Comments (optional)
				if (paymentDetail.getComments() != null) {
					Element commentsElement = xmlDoc.createElement("com:comments");
					paymentDetailElement.appendChild(commentsElement);
					Text commentsText = xmlDoc.createTextNode(paymentDetail.getComments());
					commentsElement.appendChild(commentsText);
				}
				
				// Is Default
				Element isDefaultElement = xmlDoc.createElement("com:isDefault");
				paymentDetailElement.appendChild(isDefaultElement);
				Text isDefaultText;
				if (paymentDetail.isDefaultPayment()) {
					isDefaultText = xmlDoc.createTextNode("true");
				} else {
					isDefaultText = xmlDoc.createTextNode("false");
				}
				isDefaultElement.appendChild(isDefaultText);
			}	
			
			request = convertXMLToString(xmlDoc);
			
		} catch (SAXException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser PayDetails request", e);
		} catch (IOException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser PayDetails request", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser PayDetails request", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser PayDetails request", e);
		} catch (TransformerException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser PayDetails request", e);
		}
		
		return request;
    }
    
    /**
     * Builds a status update for the given session, carrying newAccountStatus as the text of the
     * newAccountStatus element. Returns null if parsing or serialization fails.
     */
    public String createUpdateMyUserStatusRequest(String sessionID, String newAccountStatus) {
    	
    	String xmlStr = "<soapenv:Body><def:UpdateMyUserStatusRequest><def:user><com:sessionId></com:sessionId></def:user>" +
    			"<def:newAccountStatus></def:newAccountStatus></def:UpdateMyUserStatusRequest></soapenv:Body></soapenv:Envelope>";
    	
    	String request = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			Document xmlDoc = createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_USER_MANAGEMENT + xmlStr, factory, CoreLibrary.sharedInstance().getUserAPIUser(),
					CoreLibrary.sharedInstance().getUserAPIPassword());			
					
			Node requestNode = xmlDoc.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
			Element sessionIDElement = (Element) requestNode.getFirstChild().getFirstChild();
			
			Text sessionIDText = xmlDoc.createTextNode(sessionID);
			sessionIDElement.appendChild(sessionIDText);
			
			Element newAccountStatusElement = (Element) requestNode.getChildNodes().item(1);
			// appendChild on a node already in the tree moves it to the end. newAccountStatus is
			// already the last child, so the order stays user, newAccountStatus.
			requestNode.appendChild(newAccountStatusElement);
			Text newAccountStatusText = xmlDoc.createTextNode(newAccountStatus);
			newAccountStatusElement.appendChild(newAccountStatusText);
			
			request = convertXMLToString(xmlDoc);
			
		} catch (SAXException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Status request", e);
		} catch (IOException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Status request", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Status request", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Status request", e);
		} catch (TransformerException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser Status request", e);
		}
		
		return request;
    }
    
    /**
     * Returns true whenever none of the fault checks throws, and never returns false, so callers
     * learn of a failure only through the exceptions. The response body is not otherwise read.
     */
    public boolean processUpdateMyUserResponse(String response) throws XPathExpressionException, UnsupportedEncodingException, InvalidInputException, InternalErrorException {
    	
    	manageInvalidInputErrors(response);
    	manageInternalErrors(response);
    	manageGenericErrors(response);

        return true;
    }
    
    /**
     * Builds a tax identifier update for the given session; taxIdentifierList must be non-null.
     * Both taxNumberTypeName and taxNumber are written for every entry. createCreateUserRequest,
     * by contrast, skips a null type name. Returns null if parsing or serialization fails.
     */
    public String createUpdateMyUserTaxIdentifiersRequest(String sessionID, List<User.TaxIdentifier> taxIdentifierList) {
    	
    	String xmlStr = "<soapenv:Body><def:UpdateMyUserTaxIdentifiersRequest><def:user><com:sessionId></com:sessionId></def:user>" +
    			"<def:taxIdentifiers></def:taxIdentifiers></def:UpdateMyUserTaxIdentifiersRequest></soapenv:Body></soapenv:Envelope>";
    	
    	String request = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			Document xmlDoc = createXMLDocumentWithSecurityHeader(EAM_HEADER_MY_USER_MANAGEMENT + xmlStr, factory, CoreLibrary.sharedInstance().getUserAPIUser(),
					CoreLibrary.sharedInstance().getUserAPIPassword());
					
			Node requestNode = xmlDoc.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
			Element sessionIDElement = (Element) requestNode.getFirstChild().getFirstChild();
			Text sessionIDText = xmlDoc.createTextNode(sessionID);
			sessionIDElement.appendChild(sessionIDText);
				
			// taxIdentifiers is the request's second child, and each entry adds one
			// com:taxIdentifier to it.
			Element taxIdentifiersElement = (Element) requestNode.getChildNodes().item(1);
				
			for (User.TaxIdentifier taxIdentifier : taxIdentifierList) {
				Element taxIdentifierElement = xmlDoc.createElement("com:taxIdentifier");
				taxIdentifiersElement.appendChild(taxIdentifierElement);
					
				// Tax Number Type Name
				Element taxNumberTypeNameElement = xmlDoc.createElement("com:taxNumberTypeName");
				taxIdentifierElement.appendChild(taxNumberTypeNameElement);
				Text taxNumberTypeNameText = xmlDoc.createTextNode(taxIdentifier.getTaxNumberTypeName());
				taxNumberTypeNameElement.appendChild(taxNumberTypeNameText);
					
				// Tax Number
				Element taxNumberElement = xmlDoc.createElement("com:taxNumber");
				taxIdentifierElement.appendChild(taxNumberElement);
				Text taxNumberText = xmlDoc.createTextNode(taxIdentifier.getTaxNumber());
				taxNumberElement.appendChild(taxNumberText);
			}
				
			request = convertXMLToString(xmlDoc);
			
		} catch (SAXException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser TaxIdentifiers request", e);
		} catch (IOException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser TaxIdentifiers request", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser TaxIdentifiers request", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser TaxIdentifiers request", e);
		} catch (TransformerException e) {
			Log.e(TAG, "An exception occurred while creating an Update MyUser TaxIdentifiers request", e);
		}
		
		return request;
    }
    
    /**
     * Throws InvalidCredentialsException when the first faultcode equals USER_NOT_FOUND; otherwise
     * it returns and leaves the response to later checks. The message is the fault string, or
     * "Unknown error" when extractFaultString returns null.
     */
    private void manageInvalidCredentialsErrors(String response) throws InvalidCredentialsException, XPathExpressionException, UnsupportedEncodingException {
    	
        // Process XML
    	XPath xpath = XPathFactory.newInstance().newXPath();
    	String expression = "//faultcode";
    	
    	// Each check parses the whole response again from its UTF-8 bytes. A response that is not
    	// well-formed makes evaluate throw XPathExpressionException.
    	InputSource inputSource = new InputSource( new ByteArrayInputStream(response.getBytes("utf-8")));
        Node node = (Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);
   
        // node is checked for null first, so a response without any fault passes without calling
        // getTextContent.
        if ( (node != null) && node.getTextContent().equals(USER_NOT_FOUND) ) {
	        	String reason = extractFaultString(response);
	        	if (reason != null) {
					throw new InvalidCredentialsException(reason);
				} else {
					throw new InvalidCredentialsException("Unknown error");
				}	
        }
    }
    
    /**
     * Throws InvalidCredentialsException when the first faultcode is INCORRECT_PASSWORD or
     * INVALID_ACCOUNT. The caller can tell the two cases apart only by the fault string in the
     * message.
     */
    private void manageIncorrectPasswordErrors(String response) throws InvalidCredentialsException, XPathExpressionException, UnsupportedEncodingException {
    	
        // Process XML
    	XPath xpath = XPathFactory.newInstance().newXPath();
    	String expression = "//faultcode";
    	
    	InputSource inputSource = new InputSource( new ByteArrayInputStream(response.getBytes("utf-8")));
        Node node = (Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);
        
        if ( (node != null) && (node.getTextContent().equals(INCORRECT_PASSWORD) || node.getTextContent().equals(INVALID_ACCOUNT)) ) {
	        	String reason = extractFaultString(response);
	        	if (reason != null) {
					throw new InvalidCredentialsException(reason);
				} else {
					throw new InvalidCredentialsException("Unknown error");
				}	
        }
    }
    
    /**
     * Throws InternalErrorException for any faultcode, whatever its value. Each processor must
     * call it after its specific checks. If it ran first, a USER_ALREADY_EXISTS fault would
     * surface as InternalErrorException instead of UserAlreadyExistsException.
     */
    private void manageGenericErrors(String response) throws InternalErrorException, XPathExpressionException, UnsupportedEncodingException {
    	
    	XPath xpath = XPathFactory.newInstance().newXPath();
    	String expression = "//faultcode";

    	InputSource inputSource = new InputSource( new ByteArrayInputStream(response.getBytes("utf-8")));
        Node node = (Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);
        
        // A response with no faultcode element passes, and the caller goes on to read its data.
        if (node != null){
        	String reason = extractFaultString(response);
        	if (reason != null) {
				throw new InternalErrorException(reason);
			} else {
				throw new InternalErrorException("Unknown error");
			}
		}
    }
    
    /**
     * Throws UserAlreadyExistsException when the first faultcode equals USER_ALREADY_EXISTS. Only
     * processCreateUserResponse calls it, before the generic check.
     */
    private void manageUserAlreadyExistsErrors(String response) throws UserAlreadyExistsException, XPathExpressionException, UnsupportedEncodingException {
    	
        // Process XML
    	XPath xpath = XPathFactory.newInstance().newXPath();
    	String expression = "//faultcode";
    	
    	InputSource inputSource = new InputSource( new ByteArrayInputStream(response.getBytes("utf-8")));
        Node node = (Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);

        if ( (node != null) && node.getTextContent().equals(USER_ALREADY_EXISTS) ) {
	        	String reason = extractFaultString(response);
	        	if (reason != null) {
					throw new UserAlreadyExistsException(reason);
				} else {
					throw new UserAlreadyExistsException("Unknown error");
				}	
        }
    }
}
