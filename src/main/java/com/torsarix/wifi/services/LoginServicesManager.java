package com.torsarix.wifi.services;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Locale;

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

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class to manage the communication with the backend web services
 * responsible for login and create username.
 *
 */
public class LoginServicesManager extends ServicesManager {

	/**
	 * Enum with the possible types of user profiles
	 * 
	 */
	public static enum UserProfileType {
		LINUS_USER, BILL_USER, ALIEN_USER
	}

	/**
	 * Tag to trace log info
	 */
	private static final String TAG = LoginServicesManager.class.getName();

	/**
	 * User service endpoint.
	 */
	private String wsUser = "https://user.service.wifi.example/wifiuser/userService/userService";

	/**
	 * User service session token
	 */
	private String userServiceSessionToken;

	/**
	 * User's profile type
	 */
	private UserProfileType userProfileType;

	/**
	 * Profile name returned by the user service for Linus users.
	 */
	private static final String LINUS_USER = "Linus";

	/**
	 * Profile name returned by the user service for Bill users.
	 */
	private static final String BILL_USER = "Bill";

	/**
	 * Profile name returned by the user service for Alien users.
	 */
	private static final String ALIEN_USER = "Alien";

	/**
	 * Different types of responses from the user's service
	 */
	private static String CHECK_CREDENTIALS_SUCCESS = "SUCCESS";
	private static String CHECK_CREDENTIALS_USER_NOT_FOUND = "USER_NOT_FOUND";
	private static String CHECK_CREDENTIALS_INTERNAL_ERROR = "INTERNAL_ERROR";

	private static String USER_SERVICE_INVALID_DOMAIN = "INVALID_DOMAIN";

	private static String USER_ALREADY_EXISTS_ERROR = "USER_ALREADY_EXISTS";

	public LoginServicesManager() {
		super();
		httpPost = new HttpPost(wsUser);
	}

	/********************************** LOGIN USER ***********************************/

	/**
	 * Executes the HTTP request to log on the user and returns a code of how
	 * the operation went.
	 * 
	 * @param username
	 *            User's username.
	 * @param password
	 *            User's password.
	 * @return One of:
	 *         <ul>
	 *         <li>ServicesManager.SUCCESS</li>
	 *         <li>ServicesManager.USER_NOT_FOUND</li>
	 *         <li>ServicesManager.DATA_VALIDATION</li>
	 *         <li>ServicesManager.ERROR</li>
	 *         </ul>
	 */
	public int loginUser(String username, String password) {
		int result = ERROR;
		try {
			// Prepare entity
			StringEntity se = new StringEntity(createLoginUserRequest(username, password), "UTF-8");
			String response = prepareStringEntityAndGetResponse(httpClient, httpPost, se);

			if (response != null) {
				// The response carries the session token, so it is not logged
				Log.d(TAG, "Login response received");
			}
			result = processLoginResponse(response);
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		} catch (XPathExpressionException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		} catch (SAXException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		} catch (TransformerException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		}
		return result;
	}

	/**
	 * Processes the response from the user service
	 * 
	 * @param response
	 *            Log in response from the user service as a string.
	 * @return One of:
	 *         <ul>
	 *         <li>ServicesManager.SUCCESS</li>
	 *         <li>ServicesManager.USER_NOT_FOUND</li>
	 *         <li>ServicesManager.DATA_VALIDATION</li>
	 *         <li>ServicesManager.ERROR</li>
	 *         </ul>
	 * @throws XPathExpressionException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws TransformerException
	 */
	public int processLoginResponse(String response) throws XPathExpressionException, ParserConfigurationException,
			SAXException, IOException, TransformerException {
		int result = ERROR;
		// Check for SOAP error
		if (checkError(response)) {
			result = ERROR;
		} else {
			// Get a XML DOM parser
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document xmlDoc = builder.parse(new InputSource(new StringReader(response)));

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(xmlDoc), new StreamResult(writer));
			response = writer.getBuffer().toString();
			// Get a XPath engine
			XPath xpath = XPathFactory.newInstance().newXPath();
			// Set the namespaces
			xpath.setNamespaceContext(new NamespaceContext() {
				public String getNamespaceURI(String prefix) {
					if ("ns1".equals(prefix))
						return "http://service.ws.user.api.torsarix.com/";
					return null;
				}
				public String getPrefix(String prefix) {
					return null;
				}
				public Iterator getPrefixes(String prefix) {
					return null;
				}
			});
			// Get the main node <LoginUserResponse>
			String expression = "//ns1:LoginUserResponse";
			InputSource inputSource = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));
			Node node = (Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);
			if (node != null) {
				// Get the code
				expression = "//ns1:code";
				inputSource = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));
				node = (Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);
				if (node != null) {
					String code = node.getFirstChild().getTextContent();
					if (CHECK_CREDENTIALS_SUCCESS.equals(code)) {
						// Get the session token
						expression = "//ns1:sessionToken";
						inputSource = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));
						node = (Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);
						if (node != null) {
							userServiceSessionToken = node.getFirstChild().getTextContent();
							result = SUCCESS;
						} else {
							// The session token is always needed at this point
							result = ERROR;
						}
					} else {
						// Get the description
						expression = "//ns1:description";
						inputSource = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));
						node = (Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);
						if (node != null) {
							String description = node.getFirstChild().getTextContent();
							if (CHECK_CREDENTIALS_USER_NOT_FOUND.equals(description)) {
								result = USER_NOT_FOUND;
							} else if (CHECK_CREDENTIALS_INTERNAL_ERROR.equals(description)) {
								result = ERROR;
							} else {
								result = DATA_VALIDATION;
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Executes the HTTP request to log out the user and returns a code of how
	 * the operation went.
	 * 
	 * @param sessionToken
	 *            User's session token.
	 * @return One of:
	 *         <ul>
	 *         <li>ServicesManager.SUCCESS</li>
	 *         <li>ServicesManager.DATA_VALIDATION</li>
	 *         <li>ServicesManager.ERROR</li>
	 *         </ul>
	 */
	public int logoutUser(String sessionToken) {
		int result = ERROR;
		try {
			// Prepare entity
			StringEntity se = new StringEntity(createLogoutUserRequest(sessionToken), "UTF-8");
			String response = prepareStringEntityAndGetResponse(httpClient, httpPost, se);

			if (response != null) {
				Log.d(TAG, String.format("Logout response: %s", response));
			}
			result = processLogoutResponse(response);
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ERROR LOGOUT USERNAME", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR LOGOUT USERNAME", e);
		} catch (XPathExpressionException e) {
			Log.e(TAG, "ERROR LOGOUT USERNAME", e);
		} catch (SAXException e) {
			Log.e(TAG, "ERROR LOGOUT USERNAME", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR LOGOUT USERNAME", e);
		} catch (TransformerException e) {
			Log.e(TAG, "ERROR LOGOUT USERNAME", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR LOGOUT USERNAME", e);
		}
		return result;
	}

	/**
	 * Processes the response from the user service
	 * 
	 * @param response
	 *            Log out response from the user service as a string.
	 * @return One of:
	 *         <ul>
	 *         <li>ServicesManager.SUCCESS</li>
	 *         <li>ServicesManager.DATA_VALIDATION</li>
	 *         <li>ServicesManager.ERROR</li>
	 *         </ul>
	 * @throws XPathExpressionException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws TransformerException
	 */
	public int processLogoutResponse(String response) throws XPathExpressionException, ParserConfigurationException,
			SAXException, IOException, TransformerException {
		int result = ERROR;
		// Check for SOAP error
		if (checkError(response)) {
			result = ERROR;
		} else {
			// Get a XML DOM parser
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document xmlDoc = builder.parse(new InputSource(new StringReader(response)));

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(xmlDoc), new StreamResult(writer));
			response = writer.getBuffer().toString();
			// Get a XPath engine
			XPath xpath = XPathFactory.newInstance().newXPath();
			// Set the namespaces
			xpath.setNamespaceContext(new NamespaceContext() {
				public String getNamespaceURI(String prefix) {
					if ("ns1".equals(prefix))
						return "http://service.ws.user.api.torsarix.com/";
					return null;
				}
				public String getPrefix(String prefix) {
					return null;
				}
				public Iterator getPrefixes(String prefix) {
					return null;
				}
			});
			// Get the main node <LogoutUserResponse>
			String expression = "//ns1:LogoutUserResponse";
			InputSource inputSource = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));
			Node node = (Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);
			if (node != null) {
				// Get the description
				expression = "//ns1:description";
				inputSource = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));
				node = (Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);
				if (node != null) {
					String code = node.getFirstChild().getTextContent();
					if (CHECK_CREDENTIALS_SUCCESS.equals(code)) {
						result = SUCCESS;
					} else {
						result = DATA_VALIDATION;
					}
				}
			}
		}
		return result;
	}

	/********************************** GET USER PROFILE ***********************************/

	/**
	 * Executes the HTTP request to get what is the user's profile and returns a
	 * code of how the operation went.
	 * 
	 * @return One of:
	 *         <ul>
	 *         <li>ServicesManager.SUCCESS</li>
	 *         <li>ServicesManager.USER_NOT_FOUND</li>
	 *         <li>ServicesManager.DATA_VALIDATION</li>
	 *         <li>ServicesManager.ERROR</li>
	 *         </ul>
	 */
	public int getUserProfile() {
		int result = ERROR;
		try {
			// Prepare entity
			StringEntity se = new StringEntity(createGetUserProfileRequest(), "UTF-8");
			String response = prepareStringEntityAndGetResponse(httpClient, httpPost, se);

			if (response != null) {
				Log.d(TAG, String.format("GetUserProfile response: %s", response));
			}
			result = processGetProfileResponse(response);
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		} catch (XPathExpressionException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		} catch (SAXException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		} catch (TransformerException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR LOGIN USERNAME", e);
		}
		return result;
	}

	/**
	 * Processes the response from the user service
	 * 
	 * @param response
	 *            Get profile response from the user service as a string.
	 * @return One of:
	 *         <ul>
	 *         <li>ServicesManager.SUCCESS</li>
	 *         <li>ServicesManager.USER_NOT_FOUND</li>
	 *         <li>ServicesManager.DATA_VALIDATION</li>
	 *         <li>ServicesManager.ERROR</li>
	 *         </ul>
	 * @throws XPathExpressionException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws TransformerException
	 */
	public int processGetProfileResponse(String response) throws XPathExpressionException, ParserConfigurationException,
			SAXException, IOException, TransformerException {
		int result = ERROR;
		// Check for SOAP error
		if (checkError(response)) {
			result = ERROR;
		} else {
			// Get a XML DOM parser
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document xmlDoc = builder.parse(new InputSource(new StringReader(response)));

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(xmlDoc), new StreamResult(writer));
			response = writer.getBuffer().toString();
			// Get a XPath engine
			XPath xpath = XPathFactory.newInstance().newXPath();
			// Set the namespaces
			xpath.setNamespaceContext(new NamespaceContext() {
				public String getNamespaceURI(String prefix) {
					if ("ns1".equals(prefix))
						return "http://service.ws.user.api.torsarix.com/";
					return null;
				}
				public String getPrefix(String prefix) {
					return null;
				}
				public Iterator getPrefixes(String prefix) {
					return null;
				}
			});
			// Get the main node <GetUserProfileResponse>
			String expression = "//ns1:GetUserProfileResponse";
			InputSource inputSource = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));
			Node node = (Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);
			if (node != null) {
				// Get the code
				expression = "//ns1:code";
				inputSource = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));
				node = (Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);
				if (node != null) {
					String code = node.getFirstChild().getTextContent();
					if (CHECK_CREDENTIALS_SUCCESS.equals(code)) {
						// Get the user's profile type
						expression = "//ns1:resultObject";
						inputSource = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));
						node = (Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);
						if (node != null) {
							String userProfile = node.getFirstChild().getTextContent();
							Log.e(TAG, String.format("User profile: %s", userProfile));
							if (userProfile.equals(LINUS_USER)) {
								userProfileType = UserProfileType.LINUS_USER;
							} else if (userProfile.equals(BILL_USER)) {
								userProfileType = UserProfileType.BILL_USER;
							} else if (userProfile.equals(ALIEN_USER)) {
								userProfileType = UserProfileType.ALIEN_USER;
							}
							result = SUCCESS;
						} else {
							// The user's profile type is always needed at this
							// point
							result = ERROR;
						}
					} else {
						if (CHECK_CREDENTIALS_USER_NOT_FOUND.equals(code)) {
							result = USER_NOT_FOUND;
						} else if (CHECK_CREDENTIALS_INTERNAL_ERROR.equals(code)) {
							result = ERROR;
						} else {
							result = DATA_VALIDATION;
						}
					}
				}
			}
		}
		return result;
	}

	/********************************** CREATE USER ***********************************/

	/**
	 * Processes the response from the user service
	 * 
	 * @param response
	 *            Create user response from the user service as a string.
	 * @return One of:
	 *         <ul>
	 *         <li>ServicesManager.SUCCESS</li>
	 *         <li>ServicesManager.USER_ALREADY_EXISTS</li>
	 *         <li>ServicesManager.NON_REGISTRABLE_REALM</li>
	 *         <li>ServicesManager.ERROR</li>
	 *         </ul>
	 * @throws XPathExpressionException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 * @throws TransformerException
	 */
	public int processCreateUserResponse(String response) throws XPathExpressionException, ParserConfigurationException,
			SAXException, IOException, TransformerException {
		int result = ERROR;
		// Check for SOAP error
		if (checkError(response)) {
			result = ERROR;
		} else {
			// Get a XML DOM parser
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document xmlDoc = builder.parse(new InputSource(new StringReader(response)));

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(xmlDoc), new StreamResult(writer));
			response = writer.getBuffer().toString();
			// Get a XPath engine
			XPath xpath = XPathFactory.newInstance().newXPath();
			// Set the namespaces
			xpath.setNamespaceContext(new NamespaceContext() {
				public String getNamespaceURI(String prefix) {
					if ("ns1".equals(prefix))
						return "http://service.ws.user.api.torsarix.com/";
					return null;
				}
				public String getPrefix(String prefix) {
					return null;
				}
				public Iterator getPrefixes(String prefix) {
					return null;
				}
			});
			// Get the main node <CreateUserResponse>
			String expression = "//ns1:CreateUserResponse";
			InputSource inputSource = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));
			Node node = (Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);
			if (node != null) {
				// Get the code
				expression = "//ns1:code";
				inputSource = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));
				node = (Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);
				if (node != null) {
					String code = node.getFirstChild().getTextContent();
					if (CHECK_CREDENTIALS_SUCCESS.equals(code)) {
						result = SUCCESS;
					} else if (USER_ALREADY_EXISTS_ERROR.equals(code)) {
						result = USER_ALREADY_EXISTS;
					} else if (USER_SERVICE_INVALID_DOMAIN.equals(code)) {
						result = NON_REGISTRABLE_REALM;
					} else {
						result = ERROR;
					}
				}
			}
		}
		return result;
	}

	/********************************** AUXILIAR XML CREATION ***********************************/

	/*
	 * Login user
	 */
	/**
	 * Creates an XML with a SOAP request to log in the user in the backend.
	 * 
	 * @param username
	 *            User's username.
	 * @param password
	 *            User's password.
	 * @return The XML with the SOAP request as a String.
	 */
	private String createLoginUserRequest(String username, String password) {
		String request = null;
		String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.ws.user.api.torsarix.com/\">"
				+ "<soapenv:Header>"
				+ "<wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
				+ "<wsse:UsernameToken wsu:Id=\"UsernameToken-10\">"
				+ "<wsse:Username></wsse:Username>"
				+ "<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password>"
				+ "<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce>"
				+ "<wsu:Created></wsu:Created>" + "</wsse:UsernameToken>" + "</wsse:Security>" + "</soapenv:Header>";
		xmlStr += "<soapenv:Body>" + "<ser:LoginUserRequest>" + "<ser:username></ser:username>"
				+ "<ser:password></ser:password>" + "</ser:LoginUserRequest>" + "</soapenv:Body>" + "</soapenv:Envelope>";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			Document xmlDoc = createXMLDocumentWithSecurityHeader(xmlStr, factory, userAuthUsername, userAuthPassword);
			// Go to the request node inside <soapenv:Body>
			Node checkCredentialsRequestNode = xmlDoc.getChildNodes().item(0).getChildNodes().item(1).getChildNodes()
					.item(0);

			Element userElement = (Element) checkCredentialsRequestNode.getChildNodes().item(0);
			Element passwordElement = (Element) checkCredentialsRequestNode.getChildNodes().item(1);
			// User
			Text userNameText = xmlDoc.createTextNode(username);
			userElement.appendChild(userNameText);

			// Password
			Text passwordText = xmlDoc.createTextNode(password);
			passwordElement.appendChild(passwordText);

			request = convertXMLToString(xmlDoc);
		} catch (SAXException e) {
			Log.e(TAG, "ERROR CREATING LOGIN USER REQUEST", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR CREATING LOGIN USER REQUEST", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR CREATING LOGIN USER REQUEST", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR CREATING LOGIN USER REQUEST", e);
		} catch (TransformerException e) {
			Log.e(TAG, "ERROR CREATING LOGIN USER REQUEST", e);
		}
		return request;
	}

	/*
	 * Logout user
	 */
	/**
	 * Creates an XML with a SOAP request to log out the user in the backend.
	 * 
	 * @param userToken
	 *            User's token
	 * @return The XML with the SOAP request as a String.
	 */
	private String createLogoutUserRequest(String userToken) {
		String request = null;
		String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.ws.user.api.torsarix.com/\">"
				+ "<soapenv:Header>"
				+ "<wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
				+ "<wsse:UsernameToken wsu:Id=\"UsernameToken-10\">"
				+ "<wsse:Username></wsse:Username>"
				+ "<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password>"
				+ "<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce>"
				+ "<wsu:Created></wsu:Created>" + "</wsse:UsernameToken>" + "</wsse:Security>" + "</soapenv:Header>";
		xmlStr += "<soapenv:Body>" + "<ser:LogoutUserRequest>" + "<ser:sessionToken></ser:sessionToken>"
				+ "</ser:LogoutUserRequest>" + "</soapenv:Body>" + "</soapenv:Envelope>";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			Document xmlDoc = createXMLDocumentWithSecurityHeader(xmlStr, factory, userAuthUsername, userAuthPassword);
			// Go to the request node inside <soapenv:Body>
			Node logoutUserRequestNode = xmlDoc.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);

			// User token
			Element sessionTokenElement = (Element) logoutUserRequestNode.getChildNodes().item(0);
			Text sessionTokenText = xmlDoc.createTextNode(userToken);
			sessionTokenElement.appendChild(sessionTokenText);

			request = convertXMLToString(xmlDoc);
		} catch (SAXException e) {
			Log.e(TAG, "ERROR CREATING LOGOUT USER REQUEST", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR CREATING LOGOUT USER REQUEST", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR CREATING LOGOUT USER REQUEST", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR CREATING LOGOUT USER REQUEST", e);
		} catch (TransformerException e) {
			Log.e(TAG, "ERROR CREATING LOGOUT USER REQUEST", e);
		}
		return request;
	}

	/*
	 * Create user
	 */
	/**
	 * Executes the HTTP request to create a new user.
	 * 
	 * @param email
	 *            User's email that will serve as its username.
	 * @param password
	 *            User password.
	 * @return One of:
	 *         <ul>
	 *         <li>ServicesManager.SUCCESS</li>
	 *         <li>ServicesManager.USER_ALREADY_EXISTS</li>
	 *         <li>ServicesManager.NON_REGISTRABLE_REALM</li>
	 *         <li>ServicesManager.ERROR</li>
	 *         </ul>
	 */
	public int createUser(String email, String password) {
		int result = ERROR;
		try {
			// Prepare entity
			StringEntity se = new StringEntity(createCreateUserRequest(email, password), "UTF-8");
			String response = prepareStringEntityAndGetResponse(httpClient, httpPost, se);

			if (response != null) {
				Log.d(TAG, String.format("CreateUser response: %s", response));
			}
			result = processCreateUserResponse(response);
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ERROR CREATING USERNAME", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR CREATING USERNAME", e);
		} catch (XPathExpressionException e) {
			Log.e(TAG, "ERROR CREATING USERNAME", e);
		} catch (SAXException e) {
			Log.e(TAG, "ERROR CREATING USERNAME", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR CREATING USERNAME", e);
		} catch (TransformerException e) {
			Log.e(TAG, "ERROR CREATING USERNAME", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR CREATING USERNAME", e);
		}
		return result;
	}

	/**
	 * Creates an XML with a SOAP request to create a new user in the backend.
	 * 
	 * @param email
	 *            User's email that will serve as its username.
	 * @param password
	 *            User password.
	 * @return The XML with the SOAP request as a String.
	 */
	private String createCreateUserRequest(String email, String password) {
		String request = null;
		String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.ws.user.api.torsarix.com/\">";
		xmlStr += "<soapenv:Header>";
		xmlStr += "<wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">";
		xmlStr += "<wsse:UsernameToken wsu:Id=\"UsernameToken-10\">";
		xmlStr += "<wsse:Username></wsse:Username>";
		xmlStr += "<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password>";
		xmlStr += "<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce>";
		xmlStr += "<wsu:Created></wsu:Created>";
		xmlStr += "</wsse:UsernameToken>";
		xmlStr += "</wsse:Security>";
		xmlStr += "</soapenv:Header>";
		xmlStr += "<soapenv:Body>" + "<ser:CreateUserRequest>" + "<ser:createUser>" + "<ser:email></ser:email>"
				+ "<ser:password></ser:password>" + "<ser:languageCode></ser:languageCode>"
				+ "<ser:address><ser:countryCode></ser:countryCode></ser:address>" + "</ser:createUser>"
				+ "</ser:CreateUserRequest>" + "</soapenv:Body>" + "</soapenv:Envelope>";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			Document xmlDoc = createXMLDocumentWithSecurityHeader(xmlStr, factory, userAuthUsername, userAuthPassword);
			// Go to <ser:createUser> inside <soapenv:Body>
			Node createUserRequestNode = xmlDoc.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0)
					.getChildNodes().item(0);

			Element emailElement = (Element) createUserRequestNode.getChildNodes().item(0);
			Element passwordElement = (Element) createUserRequestNode.getChildNodes().item(1);
			Element languageCodeElement = (Element) createUserRequestNode.getChildNodes().item(2);
			Element countryCodeElement = (Element) createUserRequestNode.getChildNodes().item(3).getChildNodes().item(
					0);
			// Email
			Text emailText = xmlDoc.createTextNode(email);
			emailElement.appendChild(emailText);

			// Password
			Text passwordText = xmlDoc.createTextNode(password);
			passwordElement.appendChild(passwordText);

			// Language and country are taken from the default locale
			String displayLanguageCode = Locale.getDefault().getLanguage();
			Text languageCodeText = xmlDoc.createTextNode(displayLanguageCode);
			languageCodeElement.appendChild(languageCodeText);

			String countryCode = Locale.getDefault().getCountry();
			Text countryCodeText = xmlDoc.createTextNode(countryCode);
			countryCodeElement.appendChild(countryCodeText);

			request = convertXMLToString(xmlDoc);
		} catch (SAXException e) {
			Log.e(TAG, "ERROR CREATING CREATE USER REQUEST", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR CREATING CREATE USER REQUEST", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR CREATING CREATE USER REQUEST", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR CREATING CREATE USER REQUEST", e);
		} catch (TransformerException e) {
			Log.e(TAG, "ERROR CREATING CREATE USER REQUEST", e);
		}
		return request;
	}

	/*
	 * Get user profile
	 */
	/**
	 * Creates an XML with a SOAP request to retrieve the user's profile.
	 * 
	 * @return The XML with the SOAP request as a String.
	 */
	private String createGetUserProfileRequest() {
		String request = null;
		String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.ws.user.api.torsarix.com/\">";
		xmlStr += "<soapenv:Header>";
		xmlStr += "<wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">";
		xmlStr += "<wsse:UsernameToken wsu:Id=\"UsernameToken-10\">";
		xmlStr += "<wsse:Username></wsse:Username>";
		xmlStr += "<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password>";
		xmlStr += "<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce>";
		xmlStr += "<wsu:Created></wsu:Created>";
		xmlStr += "</wsse:UsernameToken>";
		xmlStr += "</wsse:Security>";
		xmlStr += "</soapenv:Header>";
		xmlStr += "<soapenv:Body>" + "<ser:GetUserProfileRequest>" + "<ser:sessionToken></ser:sessionToken>"
				+ "</ser:GetUserProfileRequest>" + "</soapenv:Body>" + "</soapenv:Envelope>";

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			Document xmlDoc = createXMLDocumentWithSecurityHeader(xmlStr, factory, userAuthUsername, userAuthPassword);
			// Go to the request node inside <soapenv:Body>
			Node requestNode = xmlDoc.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);

			// Session token
			Element sessionTokenElement = (Element) requestNode.getChildNodes().item(0);
			Text sessionTokenText = xmlDoc.createTextNode(userServiceSessionToken);
			sessionTokenElement.appendChild(sessionTokenText);

			request = convertXMLToString(xmlDoc);
		} catch (SAXException e) {
			Log.e(TAG, "ERROR CREATING GET USER PROFILE REQUEST", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR CREATING GET USER PROFILE REQUEST", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR CREATING GET USER PROFILE REQUEST", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR CREATING GET USER PROFILE REQUEST", e);
		} catch (TransformerException e) {
			Log.e(TAG, "ERROR CREATING GET USER PROFILE REQUEST", e);
		}
		return request;
	}

	/**
	 * Executes the HTTP request to check if an username and a password are
	 * valid credentials.
	 * 
	 * @param username
	 *            User's username.
	 * @param password
	 *            User password.
	 * @return One of:
	 *         <ul>
	 *         <li>ServicesManager.SUCCESS</li>
	 *         <li>ServicesManager.USER_NOT_FOUND</li>
	 *         <li>ServicesManager.DATA_VALIDATION</li>
	 *         <li>ServicesManager.ERROR</li>
	 *         </ul>
	 */
	public int checkUsernameAndPassword(String username, String password) {
		int result = ERROR;
		// Create Http Client and Post methods
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(wsUser);
		try {
			// Prepare entity
			StringEntity se = new StringEntity(createCheckCredentialsRequest(username, password), "UTF-8");
			se.setContentType("text/xml; charset=UTF-8");
			httpPost.setEntity(se);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			String response = EntityUtils.toString(httpResponse.getEntity());
			if (super.checkError(response)) {
				result = ERROR;
			} else {
				// Get a XML DOM parser
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document xmlDoc = builder.parse(new InputSource(new StringReader(response)));
				xmlDoc.getDocumentElement().setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ns1",
						"http://service.ws.user.api.torsarix.com/");
				xmlDoc.setPrefix("ns1");

				TransformerFactory tf = TransformerFactory.newInstance();
				Transformer transformer = tf.newTransformer();
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				StringWriter writer = new StringWriter();
				transformer.transform(new DOMSource(xmlDoc), new StreamResult(writer));
				response = writer.getBuffer().toString();

				// Get a XPath engine
				XPath xpath = XPathFactory.newInstance().newXPath();
				// Set the namespaces
				xpath.setNamespaceContext(new NamespaceContext() {
					public String getNamespaceURI(String prefix) {
						if ("ns1".equals(prefix))
							return "http://service.ws.user.api.torsarix.com/";
						return null;
					}

					public String getPrefix(String prefix) {
						// Not needed
						return null;
					}

					public Iterator getPrefixes(String prefix) {
						// Not needed
						return null;
					}
				});
				// Get the main node <CheckCredentialsResponse>
				String expression = "//ns1:CheckCredentialsResponse";
				InputSource inputSource = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));
				Node node = (Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);
				if (node != null) {
					// Get the code
					expression = "//ns1:code";
					inputSource = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));
					node = (Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);
					if (node != null) {
						String code = ((Text) node.getFirstChild()).getTextContent();
						if (CHECK_CREDENTIALS_SUCCESS.equals(code)) {
							result = SUCCESS;
						} else {
							if (CHECK_CREDENTIALS_USER_NOT_FOUND.equals(code)) {
								result = USER_NOT_FOUND;
							} else if (CHECK_CREDENTIALS_INTERNAL_ERROR.equals(code)) {
								result = ERROR;
							} else {
								result = DATA_VALIDATION;
							}
						}
					}
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, "ERROR CHECKING USERNAME", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR CHECKING USERNAME", e);
		} catch (XPathExpressionException e) {
			Log.e(TAG, "ERROR CHECKING USERNAME", e);
		} catch (SAXException e) {
			Log.e(TAG, "ERROR CHECKING USERNAME", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR CHECKING USERNAME", e);
		} catch (TransformerException e) {
			Log.e(TAG, "ERROR CHECKING USERNAME", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR CHECKING USERNAME", e);
		}
		return result;
	}

	/**
	 * Creates an XML with a SOAP request to check if an username or a password
	 * is valid.
	 * 
	 * @param username
	 *            User's username.
	 * @param password
	 *            User password.
	 * @return The XML with the SOAP request as a String.
	 */
	private String createCheckCredentialsRequest(String username, String password) {
		String request = null;
		String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.ws.user.api.torsarix.com/\">"
				+ "<soapenv:Header>"
				+ "<wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
				+ "<wsse:UsernameToken wsu:Id=\"UsernameToken-10\">"
				+ "<wsse:Username></wsse:Username>"
				+ "<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password>"
				+ "<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce>"
				+ "<wsu:Created></wsu:Created>"
				+ "</wsse:UsernameToken>"
				+ "</wsse:Security>"
				+ "</soapenv:Header>"
				+ "<soapenv:Body>"
				+ "<ser:CheckCredentialsRequest>"
				+ "<ser:user></ser:user>"
				+ "<ser:password></ser:password>"
				+ "</ser:CheckCredentialsRequest>" + "</soapenv:Body>" + "</soapenv:Envelope>";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			Document xmlDoc = createXMLDocumentWithSecurityHeader(xmlStr, factory, userAuthUsername, userAuthPassword);
			// Go to the request node inside <soapenv:Body>
			Node checkCredentialsRequestNode = xmlDoc.getChildNodes().item(0).getChildNodes().item(1).getChildNodes()
					.item(0);
			Element userElement = (Element) checkCredentialsRequestNode.getChildNodes().item(0);
			Element passwordElement = (Element) checkCredentialsRequestNode.getChildNodes().item(1);
			// User
			Text userNameText = xmlDoc.createTextNode(username);
			userElement.appendChild(userNameText);

			// Password
			Text passwordText = xmlDoc.createTextNode(password);
			passwordElement.appendChild(passwordText);

			request = convertXMLToString(xmlDoc);
		} catch (SAXException e) {
			Log.e(TAG, "ERROR CREATING CHECK CREDENTIALS REQUEST", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR CREATING CHECK CREDENTIALS REQUEST", e);
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR CREATING CHECK CREDENTIALS REQUEST", e);
		} catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR CREATING CHECK CREDENTIALS REQUEST", e);
		} catch (TransformerException e) {
			Log.e(TAG, "ERROR CREATING CHECK CREDENTIALS REQUEST", e);
		}
		return request;
	}

	/********************************** GETTERS ***********************************/

	/**
	 * @return the user service session token
	 */
	public String getUserServiceSessionToken() {
		return userServiceSessionToken;
	}

	/**
	 * @return the user profile type.
	 */
	public UserProfileType getUserProfileType() {
		return userProfileType;
	}

	/**
	 * @return indicates whether the user is an alien or not.
	 */
	public boolean isUserAnAlien() {
		return getUserProfileType() == UserProfileType.ALIEN_USER;
	}
}
