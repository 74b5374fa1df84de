/*
 * Talks to a SOAP purchases web service through one shared HttpPost: each remote operation fills a
 * fixed XML envelope template by child position, posts it, and hands the reply text to a matching
 * response parser. Every parser re-parses the reply, writes it back out without an XML
 * declaration, and runs XPath queries that know only the ns2 prefix. Each query reads a fresh byte
 * stream over that text. A parser reads further data only after it finds the operation's response
 * element and a code element reading SUCCESS. The parsed results are kept in fields (product
 * lists, payment methods, purchase id, payment URI and purchase status), so each getter returns
 * data from the most recent successful call of its operation, or null before one.
 */
package com.torsarix.wifi.services;

import android.net.Uri;
import android.util.Log;

import com.torsarix.wifi.payments.Product;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Builds on ServicesManager for httpClient, httpPost, the SUCCESS and ERROR codes, the purchases
 * credentials and the helpers that check, send and serialize XML; the methods here only assemble
 * and read the SOAP bodies.
 */
public class PaymentsServicesManager extends ServicesManager {
	
	
	/**************************************************
	 * 
	 * 							Constants
	 * 
	 **************************************************/
	private static final String TAG = PaymentsServicesManager.class.getName();
	
	/**
	 * Text that a response's code element must hold before any parser reads the rest of the reply.
	 */
	private static String PURCHASES_SERVICE_STATUS_SUCCESS 			= "SUCCESS";
	/**
	 * Purchase status text that getPurchaseStatusResponse maps to PURCHASE_STATUS_BILLED and a
	 * SUCCESS result.
	 */
	private static String PURCHASES_SERVICE_STATUS_BILLED				= "BILLED";
	/**
	 * Purchase status text that getPurchaseStatusResponse maps to PURCHASE_STATUS_PAYED and a
	 * SUCCESS result.
	 */
	private static String PURCHASES_SERVICE_STATUS_PAYED 				= "PAYED";
	
	// These are hardcoded for purchases service
	public static final String IP_ADDRESS 								= "203.0.113.10";
	/**
	 * Fixed value written into the routerMac element of every ProcessPurchase request, in the same
	 * way IP_ADDRESS fills userIP.
	 */
	public static final String MAC_ADDRESS 								= "02-00-00-00-02-00";
	/**
	 * Sent as the successURL of a purchase after "&transaction_id=" and the caller's id are
	 * appended; it already carries a query, which is why the extra parameter is joined with '&'.
	 */
	private static String PROCESS_PURCHASE_SUCCESS_URL 					= "fonapp://fon-purchase?result_code=success";
	/**
	 * Sent unchanged as the errorURL of a purchase; no transaction id is added to it.
	 */
	private static String PROCESS_PURCHASE_ERROR_URL 						= "fonapp://fon-purchase?result_code=fail";
	
	
	/**************************************************
	 * 
	 * 							Attributes
	 * 
	 **************************************************/
	/* Endpoints */
	private String wsPurchases														= "https://purchases.service.example/purchasesapi/PurchasesService/PurchasesService";
	
	
	/* Statuses */
	public enum PurchaseStatusType {
		/**
		 * Set when the status text is anything other than BILLED or PAYED.
		 */
		PURCHASE_STATUS_ERROR,
		/**
		 * Set when the service reports the purchase as BILLED.
		 */
		PURCHASE_STATUS_BILLED,
		/**
		 * Set when the service reports the purchase as PAYED.
		 */
		PURCHASE_STATUS_PAYED,
	}
	
	
	/**
	 * Written only by getPurchaseStatusResponse, and only when at least one status element is
	 * present; otherwise it keeps its earlier value, which is null before the first such reply.
	 */
	private PurchaseStatusType purchaseStatus;
	
	
	/* Products */
	private ArrayList<Product> productsList;
	/**
	 * Product lookup keyed by product name, rebuilt next to productsList; if two products share a
	 * name, the map keeps the later one while the list keeps both.
	 */
	private HashMap<String, Product> productsMap;

	/**
	 * Holds the text of the last purchaseId element in the most recent successful ProcessPurchase
	 * reply.
	 */
	private String purchaseID;
	
	/**
	 * Holds the payment method names from the last successful GetProductsAndPayments reply; a name
	 * that appears twice is stored once.
	 */
	private HashSet<String> paymentMethods;
	
	/**
	 * Holds the payment URI with every returned parameter appended as a query; it is only
	 * overwritten when a reply holds a uri element, so a stale value can remain.
	 */
	private String paymentURI;

	/**
	 * Bundles returned under availableProducts, replaced on each successful
	 * GetUserProductsAvailableAndUsed reply.
	 */
	private ArrayList<Product> availableProductsList;
	/**
	 * Bundles returned under usedProducts, replaced together with availableProductsList.
	 */
	private ArrayList<Product> usedProductsList;


	/**************************************************
	 * 
	 * 							Methods
	 * 
	 **************************************************/
	public PaymentsServicesManager() {
		// The superclass must be set up first, because httpPost and httpClient are inherited; the
		// one HttpPost built here is reused by every request method, each sending it with its own
		// entity.
		super();
		
		// Create the HttpRequest object for the session
		httpPost = new HttpPost(wsPurchases);
	}
	
	
	/**
	 * GetProductsAndPayments
	 * 
	 * @param sessionToken
	 * @param networkIso
	 * @return SUCCESS or ERROR
	 */
	public int getProductsAndPayments(String sessionToken, String networkIso) {
		// Begins as SUCCESS and changes to ERROR only on a failed error check or on a code other
		// than SUCCESS.
		int result = SUCCESS;

		try {			
			// Creates the xml request
			StringEntity se = new StringEntity(this.createGetProductsAndPaymentsRequest(sessionToken, networkIso), "UTF-8");

			// The request body is sent as UTF-8 text through the inherited helper, which returns
			// the reply as a string for the checks below.
			String response = prepareStringEntityAndGetResponse(httpClient, this.httpPost, se);
			
			// checkError comes from the superclass and decides whether the raw reply is usable;
			// when it returns true, nothing is parsed and the stored products stay as they were.
			if(checkError(response)) {
				result = ERROR;
			}
			else {
				// Now process the products and payments response 
				DocumentBuilderFactory DBdocumentBuilderFactory = DocumentBuilderFactory                                                                    
		                .newInstance();                                                                         

				// A default DocumentBuilderFactory is not namespace aware, so the prefixed names
				// are kept only as plain text in the DOM; namespaces are bound again when the text
				// is re-read by XPath.
				DocumentBuilder  documentBuilder = DBdocumentBuilderFactory.newDocumentBuilder();         
				Document xmlDoc = documentBuilder.parse(new InputSource(new StringReader(response)));

				Element docElement = xmlDoc.getDocumentElement();
				// Declares the ns2 prefix on the root element, so the text written out below binds
				// ns2 and the XPath queries using that prefix can match.
				docElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ns2", "http://service.ws.purchases.api.torsarix.com/");
				xmlDoc.setPrefix("ns2");
				
				TransformerFactory tf = TransformerFactory.newInstance();
				// A Transformer built without a stylesheet copies the DOM as it is; this is only
				// used to turn it back into text.
				Transformer transformer = tf.newTransformer();
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				StringWriter writer = new StringWriter();
				transformer.transform(new DOMSource(xmlDoc), new StreamResult(writer));
				// The reply is replaced by the re-serialized text, and every later query runs on
				// this new string rather than on the original reply.
				response = writer.getBuffer().toString();

				Log.d(TAG, String.format("GetProductsAndPayments response: %s", response));

				XPathFactory factory = XPathFactory.newInstance();                                                                  
				XPath xpath = factory.newXPath();
				
				// Only the ns2 prefix is resolved; any other prefix yields null, so every
				// expression in this method has to use ns2 or no prefix at all.
				xpath.setNamespaceContext(new NamespaceContext() {
					public String getNamespaceURI(String prefix) {
						if("ns2".equals(prefix)) {
							return "http://service.ws.purchases.api.torsarix.com/";
						}
						else {
							return null;
						}
					}

					// Reverse lookups are not supported and return null.
					public String getPrefix(String prefix) {
						return null;
					}

					// Also unsupported; null is returned for any prefix.
					@SuppressWarnings("rawtypes")
					public Iterator getPrefixes(String prefix) {
						return null;
					}

				});
				
				// The descendant axis finds the response element at any depth, whatever the SOAP
				// envelope around it looks like.
				String expression = "//ns2:GetProductsAndPaymentsResponse";

				// XPath.evaluate parses the InputSource each time and reads its stream to the end,
				// so every query below is given a new stream over the same bytes.
				InputSource xmlEnvelope = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));


				// Null here means the reply holds no GetProductsAndPaymentsResponse element, and
				// no fields are changed.
				Node getProductsAndPaymentsNode = (Node) xpath.evaluate(expression, xmlEnvelope, XPathConstants.NODE);

				if(getProductsAndPaymentsNode != null) {
					// Takes the first code element anywhere in the reply, in document order.
					expression = "//ns2:code";
					
					
					xmlEnvelope = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));

					Node codeNode = (Node) xpath.evaluate(expression, xmlEnvelope, XPathConstants.NODE);

					if(codeNode != null) {
						// Reads the first child of code, so a code element without any child would
						// throw a NullPointerException here.
						String code = codeNode.getFirstChild().getTextContent();

						// Check if the call was successful
						if(PURCHASES_SERVICE_STATUS_SUCCESS.equals(code)) {
							// Call was successful. Process the rest of the data
							expression = "//ns2:products/*";

							
							// Selects every child element of each products element; each one is
							// read below as a single product.
							xmlEnvelope = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));
							NodeList productsXML = (NodeList) xpath.evaluate(expression, xmlEnvelope, XPathConstants.NODESET);

							Node product;

							// Both collections are created fresh, so the previous product results
							// are dropped only once a successful reply has arrived.
							this.productsList = new ArrayList<Product>();
							this.productsMap = new HashMap<String, Product>();


							// Children are read by position, which holds only if the reply has no
							// whitespace text nodes between elements: 0 is the name, 1 the
							// duration and 2 a price holding currency, amountBeforeTaxes,
							// amountAfterTaxes, taxes and tax in that order.
							for(int i=0; i<productsXML.getLength(); i++) {
								product = productsXML.item(i);
								Product p = new Product();
								p.setName(product.getChildNodes().item(0).getTextContent());
								p.setDuration(product.getChildNodes().item(1).getTextContent());
								p.setCurrency(product.getChildNodes().item(2).getChildNodes().item(0).getTextContent());
								// Double.parseDouble throws NumberFormatException on text such as
								// an empty amount; that exception is not among the ones caught
								// below and goes to the caller.
								p.setAmountBeforeTaxes(Double.parseDouble(product.getChildNodes().item(2).getChildNodes().item(1).getTextContent()));
								p.setAmountAfterTaxes(Double.parseDouble(product.getChildNodes().item(2).getChildNodes().item(2).getTextContent()));
								p.setTaxes(Double.parseDouble(product.getChildNodes().item(2).getChildNodes().item(3).getTextContent()));
								p.setTax(product.getChildNodes().item(2).getChildNodes().item(4).getTextContent());

								productsList.add(p);
								// Keyed by name, so a second product with the same name replaces
								// the first in the map.
								productsMap.put(p.getName(), p);
							}

							// Processing Payment Methods
							expression = "//ns2:payment/*";

							xmlEnvelope = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));
							NodeList paymentsXML = (NodeList) xpath.evaluate(expression, xmlEnvelope, XPathConstants.NODESET);

							Node payment;

							// Created fresh on success, like the product collections above.
							this.paymentMethods = new HashSet<String>();


							for(int i=0; i<paymentsXML.getLength(); i++) {
								payment = paymentsXML.item(i);

								// Adding to a HashSet removes duplicates and keeps no order, so
								// callers must not rely on the order in which the service lists
								// methods.
								paymentMethods.add(payment.getChildNodes().item(0).getChildNodes().item(0).getTextContent());
							}

						}
						else {
							// Call not successful
							result = ERROR;
						}
					}
				}
			}
		} catch (ClientProtocolException e) {
			// Each checked failure from building, sending, parsing or querying is only logged
			// under this message, and the method then returns result as it stands.
			Log.e(TAG, "ERROR GETTING PRODUCTS AND PAYMENTS", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR GETTING PRODUCTS AND PAYMENTS", e);
		} catch (XPathExpressionException e) {
			Log.e(TAG, "ERROR GETTING PRODUCTS AND PAYMENTS", e);
		} catch (SAXException e) {
			Log.e(TAG, "ERROR GETTING PRODUCTS AND PAYMENTS", e);
		} 
		catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR GETTING PRODUCTS AND PAYMENTS", e);
		} 
		catch (TransformerException e) {
			Log.e(TAG, "ERROR GETTING PRODUCTS AND PAYMENTS", e);
		}
		catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR GETTING PRODUCTS AND PAYMENTS", e);
		}

		// ERROR is returned only when checkError reports a failure or when the code is not
		// SUCCESS.
		return result;
	}


	/**
	 * ProcessPurchase
	 * 
	 * @param sessionToken
	 * @param product
	 * @param paymentMethod
	 * @param transactionID
	 * @param useBundle
	 * @return SUCCESS or ERROR
	 */
	public int processPurchase(String sessionToken, Product product, String paymentMethod, String transactionID, boolean useBundle) {
		// Replaced by the value that processPurchaseResponse returns when that call completes.
		int result = SUCCESS;
		
		try {
			// Creates the xml request			
			StringEntity se = new StringEntity(this.createProcessPurchaseRequest(sessionToken, product, paymentMethod, transactionID, useBundle), "UTF-8");

			// The same shared HttpPost carries the ProcessPurchase envelope.
			String response = prepareStringEntityAndGetResponse(httpClient, this.httpPost, se);
			
			// Logging is skipped for a null reply, but the reply is still handed on to
			// processPurchaseResponse, which begins with checkError.
			if(response != null) {
				Log.d(TAG, String.format("ProcessPurchase response: %s", response));
			}
			
			// On SUCCESS the new purchaseID and paymentURI are in the fields and can be read
			// through their getters.
			result = processPurchaseResponse(response);
		} catch (ClientProtocolException e) {
			// Failures are logged only; result keeps the value it had when the exception was
			// thrown.
			Log.e(TAG, "ERROR PROCESSING PURCHASE", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR PROCESSING PURCHASE", e);
		} catch (XPathExpressionException e) {
			Log.e(TAG, "ERROR PROCESSING PURCHASE", e);
		} catch (SAXException e) {
			Log.e(TAG, "ERROR PROCESSING PURCHASE", e);
		} 
		catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR PROCESSING PURCHASE", e);
		} 
		catch (TransformerException e) {
			Log.e(TAG, "ERROR PROCESSING PURCHASE", e);
		}
		catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR PROCESSING PURCHASE", e);
		}

		return result;
	}
	
	/**
	 * Public so that a reply received some other way can be parsed into purchaseID and paymentURI
	 * without sending a request.
	 */
	public int processPurchaseResponse(String response) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, TransformerException {
		// Begins as ERROR, so a reply with no ProcessPurchaseResponse element or no code element
		// returns ERROR.
		int result = ERROR;
		
		if(checkError(response)) {
			result = ERROR;
		}
		else {
			DocumentBuilderFactory DBdocumentBuilderFactory = DocumentBuilderFactory                                                                    
	                .newInstance();                                                                         

			DocumentBuilder  documentBuilder = DBdocumentBuilderFactory.newDocumentBuilder();         
			// The reply is parsed and written back out unchanged apart from the XML declaration;
			// unlike getProductsAndPayments, no ns2 declaration is added, so the reply must
			// declare ns2 itself for the queries to match.
			Document xmlDoc = documentBuilder.parse(new InputSource(new StringReader(response)));

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(xmlDoc), new StreamResult(writer));
			String xmlString = writer.getBuffer().toString();

			XPathFactory factory = XPathFactory.newInstance();                                                                  
			XPath xpath = factory.newXPath();
			
			// Resolves only ns2, the same mapping used by the other parsers.
			xpath.setNamespaceContext(new NamespaceContext() {
				public String getNamespaceURI(String prefix) {
					if("ns2".equals(prefix)) {
						return "http://service.ws.purchases.api.torsarix.com/";
					}
					else {
						return null;
					}
				}

				public String getPrefix(String prefix) {
					return null;
				}

				@SuppressWarnings("rawtypes")
				public Iterator getPrefixes(String prefix) {
					return null;
				}

			});
			
			
			String expression = "//ns2:ProcessPurchaseResponse";

			// A new stream is built for each query, because evaluate reads the stream it is given
			// to the end.
			InputSource xmlEnvelope = new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8")));

			Node node = (Node) xpath.evaluate(expression, xmlEnvelope, XPathConstants.NODE);

			if(node != null) {
				expression = "//ns2:code";

				xmlEnvelope = new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8")));
				Node codeNode = (Node) xpath.evaluate(expression, xmlEnvelope, XPathConstants.NODE);

				if(codeNode!=null) {
					// The code element must have a child node, or getFirstChild returns null and
					// this line throws.
					String code = codeNode.getFirstChild().getTextContent();
					
					// Check if the call was successful
					if(PURCHASES_SERVICE_STATUS_SUCCESS.equals(code)) {
						// Call was successful. Process the rest of the data
						expression = "//ns2:purchaseId";


						xmlEnvelope = new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8")));
						NodeList statusXml = (NodeList) xpath.evaluate(expression, xmlEnvelope, XPathConstants.NODESET);

						Node purchaseIDNode;


						// When there are several purchaseId elements, each one overwrites the
						// field, so the last in document order wins; with none, purchaseID keeps
						// its earlier value.
						for(int i=0; i<statusXml.getLength(); i++) {
							purchaseIDNode = statusXml.item(i);
							purchaseID = purchaseIDNode.getChildNodes().item(0).getTextContent();
						}

						// get URI
						expression = "//ns2:uri";

						xmlEnvelope = new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8")));
						NodeList paymentURIXml = (NodeList) xpath.evaluate(expression, xmlEnvelope, XPathConstants.NODESET);

						Node URINode;
						// The base URI likewise comes from the last uri element; the parameters
						// below are then appended to it.
						for(int i=0; i<paymentURIXml.getLength(); i++) {
							URINode = paymentURIXml.item(i);
							paymentURI = URINode.getChildNodes().item(0).getTextContent();
						}

						// get parameters and append them to the base URI
						boolean questionMarkAppended = false;

						// Each parameter element holds its name as child 0 and its value as child
						// 1.
						expression = "//ns2:parameter";

						xmlEnvelope = new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8")));
						NodeList parametersURIXml = (NodeList) xpath.evaluate(expression, xmlEnvelope, XPathConstants.NODESET);

						Node parameterNode;

						for(int i=0; i<parametersURIXml.getLength(); i++) {
							parameterNode = parametersURIXml.item(i);
							// Get name and value
							String name = parameterNode.getChildNodes().item(0).getTextContent();				            
							// Only the value is percent-encoded, with Uri.encode; the name is
							// appended as it is. For instance a value of "a b" becomes "a%20b".
							String value = Uri.encode(parameterNode.getChildNodes().item(1).getTextContent());

							// With base B and parameters (x, "1") then (y, "2 3"), the loop gives
							// B?x=1 after the first pass and B?x=1&y=2%203 after the second.
							paymentURI = String.format("%s%s%s=%s", paymentURI, (questionMarkAppended==false ? "?" : "&"), name, value);

							questionMarkAppended = true;
						}

						// SUCCESS is set even when no purchaseId or uri was found, so callers
						// should check the getters for null.
						result = SUCCESS;
					}
					else { // Error on status
						result = ERROR;
					}
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Public so that a reply received some other way can fill the available and used bundle lists.
	 */
	public int processGetUserProductsAvailableAndUsedResponse(String response) throws XPathExpressionException, ParserConfigurationException, SAXException, IOException, TransformerException {
		// Begins as ERROR; a missing response element or code element leaves it that way.
		int result = ERROR;
		
		if(checkError(response)) {
			result = ERROR;
		}
		else {
			DocumentBuilderFactory DBdocumentBuilderFactory = DocumentBuilderFactory                                                                    
	                .newInstance();                                                                         

			DocumentBuilder  documentBuilder = DBdocumentBuilderFactory.newDocumentBuilder();         
			// Re-parsed and re-serialized with the XML declaration left out, as in the other
			// response parsers.
			Document xmlDoc = documentBuilder.parse(new InputSource(new StringReader(response)));

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(xmlDoc), new StreamResult(writer));
			String xmlString = writer.getBuffer().toString();

			XPathFactory factory = XPathFactory.newInstance();                                                                  
			XPath xpath = factory.newXPath();
			
			// Only ns2 can be used in the expressions below and in processProducts, which receives
			// this XPath object.
			xpath.setNamespaceContext(new NamespaceContext() {
				public String getNamespaceURI(String prefix) {
					if("ns2".equals(prefix)) {
						return "http://service.ws.purchases.api.torsarix.com/";
					}
					else {
						return null;
					}
				}

				public String getPrefix(String prefix) {
					return null;
				}

				@SuppressWarnings("rawtypes")
				public Iterator getPrefixes(String prefix) {
					return null;
				}

			});
			
			
			// Looks for the response element at any depth inside the envelope.
			String expression = "//ns2:GetUserProductsAvailableAndUsedResponse";

			InputSource xmlEnvelope = new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8")));

			Node node = (Node) xpath.evaluate(expression, xmlEnvelope, XPathConstants.NODE);

			if(node != null) {
				expression = "//ns2:code";

				xmlEnvelope = new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8")));
				Node codeNode = (Node) xpath.evaluate(expression, xmlEnvelope, XPathConstants.NODE);

				if(codeNode!=null) {
					// Throws if the code element has no child node.
					String code = codeNode.getFirstChild().getTextContent();
					
					// Check if the call was successful
					if(PURCHASES_SERVICE_STATUS_SUCCESS.equals(code)) {
						// Create the arrays to hold the products
						availableProductsList = new ArrayList<Product>();
						usedProductsList = new ArrayList<Product>();
						
						// Process available products
						this.processProducts(xmlString, xpath, "//ns2:availableProducts/*", availableProductsList);
						
						// Process used products
						this.processProducts(xmlString, xpath, "//ns2:usedProducts/*", usedProductsList);

						// SUCCESS is returned even if both lists are still empty.
						result = SUCCESS;
					}
					else { // Error on status
						result = ERROR;
					}
				}
			}
		}
		
		return result;
	}


	/**
	 * Adds the bundles matched by the expression to the given list.
	 * 
	 * @param response
	 * @param xpath
	 * @param expression
	 * @param productsList
	 * @throws UnsupportedEncodingException
	 * @throws XPathExpressionException
	 */
	private void processProducts(String response, XPath xpath, String expression, ArrayList<Product> productsList)
			throws UnsupportedEncodingException, XPathExpressionException {
		
		// Called once per product group; it reads a new stream of its own, because each evaluate
		// uses up the stream it is given.
		InputSource xmlEnvelope = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));
		// The expression selects every child element of the group; only those named bundles are
		// kept below.
		NodeList productsNodeList = (NodeList) xpath.evaluate(expression, xmlEnvelope, XPathConstants.NODESET);
		
		for(int i=0; i<productsNodeList.getLength(); i++) {
			// A new formatter is made for each child, so no formatter state is shared between
			// iterations or calls.
			SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

			
			Node productNode = productsNodeList.item(i);
			// getNodeName returns the qualified name, so only an unprefixed element named exactly
			// bundles is kept; other children are skipped.
			if(productNode.getNodeName().equals("bundles")) {
				Product p = new Product();
				// Reads by position, assuming no whitespace nodes: 0 is the name, 1 is not read, 2
				// the duration, 3 the amount consumed, 4 the amount left and 5 the last usage
				// time.
				p.setName(productNode.getChildNodes().item(0).getTextContent());
				p.setDuration(productNode.getChildNodes().item(2).getTextContent());
				// Non-numeric amounts raise NumberFormatException, which this method does not
				// catch.
				p.setAmountConsumed(Double.parseDouble(productNode.getChildNodes().item(3).getTextContent()));
				p.setAmountLeft(Double.parseDouble(productNode.getChildNodes().item(4).getTextContent()));
				
				// An empty last-usage value leaves lastUsage unset and the bundle is still added.
				String lastUsageDate = productNode.getChildNodes().item(5).getTextContent();
				if((lastUsageDate != null) && (!lastUsageDate.equals(""))) {
					// Turn the ".000Z" suffix into a "+0000" offset so the format can parse it
					try {
						// Only the exact ".000Z" ending is rewritten: "…T10:20:30.000Z" becomes
						// "…T10:20:30+0000", which the Z pattern letter accepts as an RFC 822
						// offset.
						lastUsageDate = lastUsageDate.replace(".000Z", "+0000");
						// Any other form, such as other fraction digits or a different offset,
						// throws ParseException here.
						Date lastUsage = s.parse(lastUsageDate);
						p.setLastUsage(lastUsage);
					}
					catch (ParseException e) {
						// A failed parse is printed and ignored; the bundle is still added with no
						// last usage date.
						e.printStackTrace();
					}
				}
				
				// Appended in document order to the list the caller passed in.
				productsList.add(p);
			}
		}
	}
	
	
	/**
	 * UseSpecificBundle
	 * 
	 * @param sessionToken
	 * @param bundleName
	 * @return SUCCESS or ERROR
	 */
	public int useSpecificBundle(String sessionToken, String bundleName) {
		// Replaced by processUseSpecificBundleResponse when the call completes.
		int result = SUCCESS;

		try {
			// Creates the xml request
			StringEntity se = new StringEntity(this.createUseSpecificBundleRequest(sessionToken, bundleName), "UTF-8");

			// Posts the UseSpecificBundle envelope on the shared HttpPost.
			String response = prepareStringEntityAndGetResponse(httpClient, this.httpPost, se);

			if(response != null) {
				Log.d(TAG, String.format("UseSpecificBundle response: %s", response));
			}
			
			// Only the returned code matters here; this operation stores nothing in the fields.
			result = processUseSpecificBundleResponse(response);

		} catch (ClientProtocolException e) {
			// Failures are logged only, and result keeps the value it had at that point.
			Log.e(TAG, "ERROR USING SPECIFIC BUNDLE", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR USING SPECIFIC BUNDLE", e);
		} catch (XPathExpressionException e) {
			Log.e(TAG, "ERROR USING SPECIFIC BUNDLE", e);
		} catch (SAXException e) {
			Log.e(TAG, "ERROR USING SPECIFIC BUNDLE", e);
		} 
		catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR USING SPECIFIC BUNDLE", e);
		} 
		catch (TransformerException e) {
			Log.e(TAG, "ERROR USING SPECIFIC BUNDLE", e);
		}
		catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR USING SPECIFIC BUNDLE", e);
		}

		return result;
	}
	
	
	/**
	 * GetUserProductsAvailableAndUsed
	 * 
	 * @param sessionToken
	 * @return SUCCESS or ERROR
	 */
	public int getUserProductsAvailableAndUsed(String sessionToken) {
		// Overwritten by processGetUserProductsAvailableAndUsedResponse when that call completes.
		int result = SUCCESS;

		try {
			// Creates the xml request
			StringEntity se = new StringEntity(this.createGetUserProductsAvailableAndUsedRequest(sessionToken), "UTF-8");

			// Sends the envelope that carries only the session token.
			String response = prepareStringEntityAndGetResponse(httpClient, this.httpPost, se);

			if(response != null) {
				Log.d(TAG, String.format("GetUserProductsAvailableAndUsed response: %s", response));
			}
			
			// On SUCCESS the available and used bundle lists can be read through their getters.
			result = processGetUserProductsAvailableAndUsedResponse(response);

		} catch (ClientProtocolException e) {
			// Failures are logged only, and result keeps the value it had at that point.
			Log.e(TAG, "ERROR USER PRODUCTS AVAILABLE AND USED", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR USER PRODUCTS AVAILABLE AND USED", e);
		} catch (XPathExpressionException e) {
			Log.e(TAG, "ERROR USER PRODUCTS AVAILABLE AND USED", e);
		} catch (SAXException e) {
			Log.e(TAG, "ERROR USER PRODUCTS AVAILABLE AND USED", e);
		}
		catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR USER PRODUCTS AVAILABLE AND USED", e);
		}
		catch (TransformerException e) {
			Log.e(TAG, "ERROR USER PRODUCTS AVAILABLE AND USED", e);
		}
		catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR USER PRODUCTS AVAILABLE AND USED", e);
		}

		return result;
	}
	

	/**
	 * @param response
	 * @return SUCCESS or ERROR
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 * @throws IOException
	 * @throws SAXException
	 * @throws XPathExpressionException
	 */
	public int processUseSpecificBundleResponse(String response)
			throws XPathExpressionException, ParserConfigurationException,
			SAXException, IOException, TransformerException {
		
		// Begins as ERROR, so a reply with no UseSpecificBundleResponse element or no code element
		// returns ERROR.
		int result = ERROR;
		
		if(checkError(response)) {
			result = ERROR;
		}
		else {
			DocumentBuilderFactory DBdocumentBuilderFactory = DocumentBuilderFactory                                                                    
	                .newInstance();                                                                         

			DocumentBuilder  documentBuilder = DBdocumentBuilderFactory.newDocumentBuilder();         
			// Parsing and re-serializing follow the same steps as the other response parsers.
			Document xmlDoc = documentBuilder.parse(new InputSource(new StringReader(response)));

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(xmlDoc), new StreamResult(writer));
			String xmlString = writer.getBuffer().toString();

			XPathFactory factory = XPathFactory.newInstance();                                                                  
			XPath xpath = factory.newXPath();
			
			// Only ns2 is resolved.
			xpath.setNamespaceContext(new NamespaceContext() {
				public String getNamespaceURI(String prefix) {
					if("ns2".equals(prefix)) {
						return "http://service.ws.purchases.api.torsarix.com/";
					}
					else {
						return null;
					}
				}

				public String getPrefix(String prefix) {
					return null;
				}

				@SuppressWarnings("rawtypes")
				public Iterator getPrefixes(String prefix) {
					return null;
				}

			});
			
			
			String expression = "//ns2:UseSpecificBundleResponse";

			InputSource xmlEnvelope = new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8")));

			// Looks for the operation's response element at any depth.
			Node node = (Node) xpath.evaluate(expression, xmlEnvelope, XPathConstants.NODE);

			if(node != null) {
				expression = "//ns2:code";

				xmlEnvelope = new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8")));
				Node codeNode = (Node) xpath.evaluate(expression, xmlEnvelope, XPathConstants.NODE);

				if(codeNode!=null) {
					// Throws if the code element has no child node.
					String code = codeNode.getFirstChild().getTextContent();
					
					// Check if the call was successful
					if(PURCHASES_SERVICE_STATUS_SUCCESS.equals(code)) {
						// Only the text SUCCESS gives a SUCCESS result; no other data is read from
						// this reply.
						result = SUCCESS;
					}
					else { // Error on status
						result = ERROR;
					}
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * @param sessionToken
	 * @param product
	 * @param paymentMethod
	 * @param transactionID
	 * @param useBundle
	 * @return the request, or null on error
	 */
	private String createProcessPurchaseRequest(String sessionToken, Product product, String paymentMethod, String transactionID, boolean useBundle) {
		// Stays null if building or serializing the document throws; the caller then passes that
		// null on to StringEntity.
		String request = null;
		
		// The template has no whitespace between tags, so each element is an exact child index;
		// adding, removing or reordering an element changes the indices used below.
		String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.ws.purchases.api.torsarix.com/\">";
        xmlStr += "<soapenv:Header>";
        xmlStr += "<wsse:Security soapenv:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">";
        xmlStr += "<wsse:UsernameToken wsu:Id=\"UsernameToken-10\">";
        // The Username, Password, Nonce and Created elements are left empty here; the document is
        // built by createXMLDocumentWithSecurityHeader, which is given the purchases credentials.
        xmlStr += "<wsse:Username></wsse:Username>";
        xmlStr += "<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\"></wsse:Password>";
        xmlStr += "<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\"></wsse:Nonce>";
        xmlStr += "<wsu:Created></wsu:Created>";
        xmlStr += "</wsse:UsernameToken>";
        xmlStr += "</wsse:Security>";
        xmlStr += "</soapenv:Header>";
        xmlStr += "<soapenv:Body>";
        xmlStr += "<ser:ProcessPurchaseRequest>";
        xmlStr += "<ser:sessionToken></ser:sessionToken>";
        xmlStr += "<ser:paymentMethod></ser:paymentMethod>";
        xmlStr += "<ser:routerMac></ser:routerMac>";
        xmlStr += "<ser:userIP></ser:userIP>";
        // Channel is a fixed value and is never changed later.
        xmlStr += "<ser:channel>Android</ser:channel>";
        xmlStr += "<ser:products>";
        xmlStr += "<ser:product>";
        xmlStr += "<ser:name></ser:name>";
        xmlStr += "<ser:price>";
        xmlStr += "<ser:currency></ser:currency>";
        xmlStr += "<ser:amountBeforeTaxes></ser:amountBeforeTaxes>";
        xmlStr += "<ser:amountAfterTaxes></ser:amountAfterTaxes>";
        xmlStr += "<ser:taxes></ser:taxes>";
        xmlStr += "<ser:tax></ser:tax>";
        xmlStr += "</ser:price>";
        xmlStr += "</ser:product>";
        xmlStr += "</ser:products>";
        xmlStr += "<ser:language></ser:language>";
        xmlStr += "<ser:successURL></ser:successURL>";
        xmlStr += "<ser:errorURL></ser:errorURL>";
        // userDetail (index 9) is sent empty.
        xmlStr += "<ser:userDetail></ser:userDetail>";
        xmlStr += "<ser:useBundle></ser:useBundle>";
        xmlStr += "</ser:ProcessPurchaseRequest>";
        xmlStr += "</soapenv:Body>";
        xmlStr += "</soapenv:Envelope>";
		
		DocumentBuilderFactory DBdocumentBuilderFactory = DocumentBuilderFactory
		    .newInstance();
		
		try {
			// Parses the template into a DOM through the inherited helper, which also receives the
			// purchases username and password.
			Document xmlDoc = createXMLDocumentWithSecurityHeader(xmlStr, DBdocumentBuilderFactory, purchasesAuthUsername, purchasesAuthPassword);
			
			// Goes from the Envelope (item 0) to its second child, the Body (item 1, after the
			// Header), and then to the first child, ProcessPurchaseRequest.
			Node createProcessPurchaseRequestNode = xmlDoc.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
			
			// Indices 0 to 3 are sessionToken, paymentMethod, routerMac and userIP; index 4 is the
			// fixed channel and is skipped.
			Element sessionTokenElement = (Element) createProcessPurchaseRequestNode.getChildNodes().item(0);
			Element paymentMethodElement = (Element) createProcessPurchaseRequestNode.getChildNodes().item(1);
			Element routerMacElement = (Element) createProcessPurchaseRequestNode.getChildNodes().item(2);
			Element userIPElement = (Element) createProcessPurchaseRequestNode.getChildNodes().item(3);
			
			// Index 5 is products; its first product holds the name at 0 and the price at 1, whose
			// children 0 to 4 are currency, amountBeforeTaxes, amountAfterTaxes, taxes and tax.
			Element productNameElement = (Element) createProcessPurchaseRequestNode.getChildNodes().item(5).getChildNodes().item(0).getChildNodes().item(0);  			
			Element productPriceCurrencyElement = (Element) createProcessPurchaseRequestNode.getChildNodes().item(5).getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);  
			Element productPriceAmountBeforeTaxesElement = (Element) createProcessPurchaseRequestNode.getChildNodes().item(5).getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(1);  
			Element productPriceAmountAfterTaxesElement = (Element) createProcessPurchaseRequestNode.getChildNodes().item(5).getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(2);  
			Element productPriceTaxesElement = (Element) createProcessPurchaseRequestNode.getChildNodes().item(5).getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(3);  
			Element productPriceTaxElement = (Element) createProcessPurchaseRequestNode.getChildNodes().item(5).getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(4);  
			
			// Indices 6, 7, 8 and 10 are language, successURL, errorURL and useBundle.
			Element languageElement = (Element) createProcessPurchaseRequestNode.getChildNodes().item(6);
			Element successURLElement = (Element) createProcessPurchaseRequestNode.getChildNodes().item(7);
			Element errorURLElement = (Element) createProcessPurchaseRequestNode.getChildNodes().item(8);
			Element useBundleElement = (Element) createProcessPurchaseRequestNode.getChildNodes().item(10);
			
			// Set the values
			// session token
			Text sessionTokenText = xmlDoc.createTextNode(sessionToken);
            // Appending a text node fills the empty element; serialization escapes special
            // characters in the token.
            sessionTokenElement.appendChild(sessionTokenText);
            
            // payment method
            Text paymentMethodText = xmlDoc.createTextNode(paymentMethod);
            paymentMethodElement.appendChild(paymentMethodText);
            
            // routerMac
            Text routerMacText = xmlDoc.createTextNode(MAC_ADDRESS);
    		routerMacElement.appendChild(routerMacText);
    		
    		// userIP
    		Text userIPText = xmlDoc.createTextNode(IP_ADDRESS);
    		userIPElement.appendChild(userIPText);
            
    		// product name
            Text productNameText = xmlDoc.createTextNode(product.getName());
            productNameElement.appendChild(productNameText);
            
            // product particulars : currency, amountBeforeTaxes, amountAfterTaxes, taxes, tax
            Text productPriceCurrencyText = xmlDoc.createTextNode(product.getCurrency());
            productPriceCurrencyElement.appendChild(productPriceCurrencyText);
            
            // String.valueOf on a double always gives a decimal form, for example 4 becomes "4.0"
            // and 1.5 becomes "1.5".
            Text productPriceAmountBeforeTaxesText = xmlDoc.createTextNode(String.valueOf(product.getAmountBeforeTaxes()));
            productPriceAmountBeforeTaxesElement.appendChild(productPriceAmountBeforeTaxesText);
            
            Text productPriceAmountAfterTaxesText = xmlDoc.createTextNode(String.valueOf(product.getAmountAfterTaxes()));
            productPriceAmountAfterTaxesElement.appendChild(productPriceAmountAfterTaxesText);
            
            Text productPriceTaxesText = xmlDoc.createTextNode(String.valueOf(product.getTaxes()));
            productPriceTaxesElement.appendChild(productPriceTaxesText);
            
            Text productPriceTaxText = xmlDoc.createTextNode(String.valueOf(product.getTax()));
            productPriceTaxElement.appendChild(productPriceTaxText);
            
            // language
            String displayLanguage = Locale.getDefault().getLanguage();
            if(displayLanguage.isEmpty()) {
            	// An empty language falls back to "en", so the element is never sent empty.
            	displayLanguage = "en";
            }
            Text languageText = xmlDoc.createTextNode(displayLanguage);
            languageElement.appendChild(languageText);
            
            // successURL
            Text successURLText = xmlDoc.createTextNode(String.format("%s&transaction_id=%s", PROCESS_PURCHASE_SUCCESS_URL, transactionID));
            successURLElement.appendChild(successURLText);
            
            // errorURL
            Text errorURLText = xmlDoc.createTextNode(PROCESS_PURCHASE_ERROR_URL);
            errorURLElement.appendChild(errorURLText);
            
            // useBundle
            Node node = useBundle? xmlDoc.createTextNode("true") : xmlDoc.createTextNode("false");
            useBundleElement.appendChild(node);
            
            // Serializes the finished document with the inherited convertXMLToString; this is the
            // body that processPurchase sends.
            request = convertXMLToString(xmlDoc);
		} 
		catch (SAXException e) {
			// Every failure is logged and the method returns null.
			Log.e(TAG, "ERROR CREATING PROCESS PURCHASE REQUEST", e);
		} 
		catch (IOException e) {
			Log.e(TAG, "ERROR CREATING PROCESS PURCHASE REQUEST", e);
		} 
		catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR CREATING PROCESS PURCHASE REQUEST", e);
		} 
		catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR CREATING PROCESS PURCHASE REQUEST", e);
		} 
		catch (TransformerException e) {
			Log.e(TAG, "ERROR CREATING PROCESS PURCHASE REQUEST", e);
		}
		
		return request;
	}
	
	
	/**
	 * @param sessionToken
	 * @param location
	 * @return the request, or null on error
	 */
	private String createGetProductsAndPaymentsRequest(String sessionToken, String location) {
		// Null is returned if the document cannot be built or serialized.
		String request = null;
		
		// Envelope without whitespace between tags, so that ser:sessionToken and ser:location are
		// children 0 and 1 of the request element.
		String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.ws.purchases.api.torsarix.com/\">";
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
        xmlStr += "<soapenv:Body>";
        xmlStr += "<ser:GetProductsAndPaymentsRequest>";
        xmlStr += "<ser:sessionToken></ser:sessionToken>";
        xmlStr += "<ser:location></ser:location>";
        xmlStr += "<ser:channel>Android</ser:channel>";
        xmlStr += "</ser:GetProductsAndPaymentsRequest>";
        xmlStr += "</soapenv:Body>";
        xmlStr += "</soapenv:Envelope>";
		
		DocumentBuilderFactory DBdocumentBuilderFactory = DocumentBuilderFactory
		    .newInstance();
		
		try {
			// The security header is handled by the inherited helper, using the purchases
			// credentials.
			Document xmlDoc = createXMLDocumentWithSecurityHeader(xmlStr, DBdocumentBuilderFactory, purchasesAuthUsername, purchasesAuthPassword);
			
			// Envelope, then Body (second child), then GetProductsAndPaymentsRequest (first
			// child).
			Node getProductsAndPaymentsNode = xmlDoc.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
			
			Element sessionTokenElement = (Element) getProductsAndPaymentsNode.getChildNodes().item(0);
			Element locationElement = (Element) getProductsAndPaymentsNode.getChildNodes().item(1);			

			// Set session token and location
			Text sessionTokenText = xmlDoc.createTextNode(sessionToken);
            sessionTokenElement.appendChild(sessionTokenText);
            
            // The caller's networkIso is sent as the location value.
            Text locationText = xmlDoc.createTextNode(location);
            locationElement.appendChild(locationText);
            
            // This text is the body that getProductsAndPayments posts.
            request = convertXMLToString(xmlDoc);
		} 
		catch (SAXException e) {
			Log.e(TAG, "ERROR CREATING PRODUCTS AND PAYMENTS REQUEST", e);
		} 
		catch (IOException e) {
			Log.e(TAG, "ERROR CREATING PRODUCTS AND PAYMENTS REQUEST", e);
		} 
		catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR CREATING PRODUCTS AND PAYMENTS REQUEST", e);
		} 
		catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR CREATING PRODUCTS AND PAYMENTS REQUEST", e);
		} 
		catch (TransformerException e) {
			Log.e(TAG, "ERROR CREATING PRODUCTS AND PAYMENTS REQUEST", e);
		}
		
		return request;
	}
	
	
	/**
	 * @param sessionToken
	 * @param bundleName
	 * @return the request, or null on error
	 */
	private String createUseSpecificBundleRequest(String sessionToken, String bundleName) {
		// Null is returned if the document cannot be built or serialized.
		String request = null;
		
		// Whitespace-free template, so that sessionToken and bundleName are children 0 and 1 of
		// UseSpecificBundleRequest.
		String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.ws.purchases.api.torsarix.com/\">";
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
        xmlStr += "<soapenv:Body>";
        xmlStr += "<ser:UseSpecificBundleRequest>";
        xmlStr += "<ser:sessionToken></ser:sessionToken>";
        xmlStr += "<ser:bundleName></ser:bundleName>";
        xmlStr += "</ser:UseSpecificBundleRequest>";
        xmlStr += "</soapenv:Body>";
        xmlStr += "</soapenv:Envelope>";
		
		DocumentBuilderFactory DBdocumentBuilderFactory = DocumentBuilderFactory
		    .newInstance();
		
		try {
			// The credentials are passed to the inherited helper that builds the document.
			Document xmlDoc = createXMLDocumentWithSecurityHeader(xmlStr, DBdocumentBuilderFactory, purchasesAuthUsername, purchasesAuthPassword);
			
			// Envelope, then Body, then UseSpecificBundleRequest, using the same positional path
			// as the other request builders.
			Node getUseSpecificBundleRequestNode = xmlDoc.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
			
			Element sessionTokenElement = (Element) getUseSpecificBundleRequestNode.getChildNodes().item(0);
			Element bundleNameElement = (Element) getUseSpecificBundleRequestNode.getChildNodes().item(1);			

			// Set session token and bundle name
			Text sessionTokenText = xmlDoc.createTextNode(sessionToken);
            sessionTokenElement.appendChild(sessionTokenText);
            
            // The bundle name is sent as given; useSpecificBundle does not check it.
            Text bundleNameText = xmlDoc.createTextNode(bundleName);
            bundleNameElement.appendChild(bundleNameText);
            
            request = convertXMLToString(xmlDoc);
		} 
		catch (SAXException e) {
			Log.e(TAG, "ERROR CREATING USE SPECIFIC BUNDLE REQUEST", e);
		} 
		catch (IOException e) {
			Log.e(TAG, "ERROR CREATING USE SPECIFIC BUNDLE REQUEST", e);
		} 
		catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR CREATING USE SPECIFIC BUNDLE REQUEST", e);
		} 
		catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR CREATING USE SPECIFIC BUNDLE REQUEST", e);
		} 
		catch (TransformerException e) {
			Log.e(TAG, "ERROR CREATING USE SPECIFIC BUNDLE REQUEST", e);
		}
		
		return request;
	}
	
	
	/**
	 * @param sessionToken
	 * @return the request, or null on error
	 */
	private String createGetUserProductsAvailableAndUsedRequest(String sessionToken) {
		// Null is returned if the document cannot be built or serialized.
		String request = null;
		
		// The smallest of the templates: the body carries only the session token.
		String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.ws.purchases.api.torsarix.com/\">";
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
        xmlStr += "<soapenv:Body>";
        xmlStr += "<ser:GetUserProductsAvailableAndUsedRequest>";
        xmlStr += "<ser:sessionToken></ser:sessionToken>";
        xmlStr += "</ser:GetUserProductsAvailableAndUsedRequest>";
        xmlStr += "</soapenv:Body>";
        xmlStr += "</soapenv:Envelope>";
		
		DocumentBuilderFactory DBdocumentBuilderFactory = DocumentBuilderFactory
		    .newInstance();
		
		try {
			Document xmlDoc = createXMLDocumentWithSecurityHeader(xmlStr, DBdocumentBuilderFactory, purchasesAuthUsername, purchasesAuthPassword);
			
			// Envelope, then Body, then GetUserProductsAvailableAndUsedRequest.
			Node getUserProductsAvailableAndUsedRequestNode = xmlDoc.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
			
			Element sessionTokenElement = (Element) getUserProductsAvailableAndUsedRequestNode.getChildNodes().item(0);

			// Set session token
			Text sessionTokenText = xmlDoc.createTextNode(sessionToken);
            sessionTokenElement.appendChild(sessionTokenText);
            
            // This text is the body that getUserProductsAvailableAndUsed posts.
            request = convertXMLToString(xmlDoc);
		} 
		catch (SAXException e) {
			Log.e(TAG, "ERROR CREATING USER PRODUCTS AVAILABLE AND USED REQUEST", e);
		} 
		catch (IOException e) {
			Log.e(TAG, "ERROR CREATING USER PRODUCTS AVAILABLE AND USED REQUEST", e);
		} 
		catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR CREATING USER PRODUCTS AVAILABLE AND USED REQUEST", e);
		} 
		catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR CREATING USER PRODUCTS AVAILABLE AND USED REQUEST", e);
		} 
		catch (TransformerException e) {
			Log.e(TAG, "ERROR CREATING USER PRODUCTS AVAILABLE AND USED REQUEST", e);
		}
		
		return request;
	}
	
	
	/**
	 * GetPurchaseStatus
	 * 
	 * @param userToken
	 * @param transactionID
	 * @return SUCCESS or ERROR
	 */
	public int getPurchaseStatus(String userToken, String transactionID) {
		// Overwritten by getPurchaseStatusResponse when that call completes.
		int result = SUCCESS;

		try {
			// Creates the xml request
			StringEntity se = new StringEntity(this.createGetPurchaseStatusRequest(userToken, transactionID), "UTF-8");

			String response = prepareStringEntityAndGetResponse(httpClient, this.httpPost, se);
			
			if(response != null) {
				Log.d(TAG, String.format("GetPurchaseStatus response: %s", response));
			}
			
			// On SUCCESS, getPurchaseStatus() returns BILLED or PAYED.
			result = getPurchaseStatusResponse(response);
		} catch (ClientProtocolException e) {
			// Failures are logged only, under the same message used by processPurchase.
			Log.e(TAG, "ERROR PROCESSING PURCHASE", e);
		} catch (IOException e) {
			Log.e(TAG, "ERROR PROCESSING PURCHASE", e);
		} catch (XPathExpressionException e) {
			Log.e(TAG, "ERROR PROCESSING PURCHASE", e);
		} catch (SAXException e) {
			Log.e(TAG, "ERROR PROCESSING PURCHASE", e);
		} 
		catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR PROCESSING PURCHASE", e);
		} 
		catch (TransformerException e) {
			Log.e(TAG, "ERROR PROCESSING PURCHASE", e);
		}
		catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR PROCESSING PURCHASE", e);
		}

		return result;
	}
	
	
	/**
	 * @param userToken
	 * @param transactionID
	 * @return the request, or null on error
	 */
	private String createGetPurchaseStatusRequest(String userToken, String transactionID) {
		// Null is returned if the document cannot be built or serialized.
		String request = null;
		
		// Whitespace-free template, so that sessionToken and purchaseId are children 0 and 1 of
		// GetPurchaseStatusRequest.
		String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ser=\"http://service.ws.purchases.api.torsarix.com/\">";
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
        xmlStr += "<soapenv:Body>";
        xmlStr += "<ser:GetPurchaseStatusRequest>";
        xmlStr += "<ser:sessionToken></ser:sessionToken>";
        xmlStr += "<ser:purchaseId></ser:purchaseId>";
        xmlStr += "</ser:GetPurchaseStatusRequest>";
        xmlStr += "</soapenv:Body>";
        xmlStr += "</soapenv:Envelope>";
		
		DocumentBuilderFactory DBdocumentBuilderFactory = DocumentBuilderFactory
		    .newInstance();
		
		try {
			Document xmlDoc = createXMLDocumentWithSecurityHeader(xmlStr, DBdocumentBuilderFactory, purchasesAuthUsername, purchasesAuthPassword);
			
			// Envelope, then Body, then GetPurchaseStatusRequest.
			Node getPurchaseStatusRequestNode = xmlDoc.getChildNodes().item(0).getChildNodes().item(1).getChildNodes().item(0);
			
			Element sessionTokenElement = (Element) getPurchaseStatusRequestNode.getChildNodes().item(0);
			Element purchaseIDElement = (Element) getPurchaseStatusRequestNode.getChildNodes().item(1);			

			// Set session token and purchase id
			Text sessionTokenText = xmlDoc.createTextNode(userToken);
            sessionTokenElement.appendChild(sessionTokenText);
            
            // Every occurrence of "Android" is removed from the id before it is sent, so
            // "Android42" goes out as "42"; a null transactionID throws NullPointerException here,
            // which this method does not catch.
            Text purchaseIDElementText = xmlDoc.createTextNode(transactionID.replace("Android", ""));
            purchaseIDElement.appendChild(purchaseIDElementText);
            
            // This text is the body that getPurchaseStatus posts.
            request = convertXMLToString(xmlDoc);
		} 
		catch (SAXException e) {
			Log.e(TAG, "ERROR CREATING GET PURCHASE STATUS REQUEST", e);
		} 
		catch (IOException e) {
			Log.e(TAG, "ERROR CREATING GET PURCHASE STATUS REQUEST", e);
		} 
		catch (ParserConfigurationException e) {
			Log.e(TAG, "ERROR CREATING GET PURCHASE STATUS REQUEST", e);
		} 
		catch (TransformerConfigurationException e) {
			Log.e(TAG, "ERROR CREATING GET PURCHASE STATUS REQUEST", e);
		} 
		catch (TransformerException e) {
			Log.e(TAG, "ERROR CREATING GET PURCHASE STATUS REQUEST", e);
		}
		
		return request;
	}


	/**
	 * @param response
	 * @return SUCCESS or ERROR
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 * @throws IOException
	 * @throws SAXException
	 * @throws XPathExpressionException
	 */
	public int getPurchaseStatusResponse(String response)
			throws XPathExpressionException, ParserConfigurationException,
			SAXException, IOException, TransformerException {
		// Begins as ERROR; a missing response element, a missing code element or the absence of
		// any status element leaves it that way.
		int result = ERROR;
		
		if(checkError(response)) {
			result = ERROR;
		}
		else {
			DocumentBuilderFactory DBdocumentBuilderFactory = DocumentBuilderFactory                                                                    
	                .newInstance();                                                                         

			DocumentBuilder  documentBuilder = DBdocumentBuilderFactory.newDocumentBuilder();         
			// Re-parsed and re-serialized without the XML declaration before querying, as in the
			// other parsers.
			Document xmlDoc = documentBuilder.parse(new InputSource(new StringReader(response)));

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(xmlDoc), new StreamResult(writer));
			String xmlString = writer.getBuffer().toString();

			XPathFactory factory = XPathFactory.newInstance();                                                                  
			XPath xpath = factory.newXPath();
			
			// Only ns2 is resolved.
			xpath.setNamespaceContext(new NamespaceContext() {
				public String getNamespaceURI(String prefix) {
					if("ns2".equals(prefix)) {
						return "http://service.ws.purchases.api.torsarix.com/";
					}
					else {
						return null;
					}
				}

				public String getPrefix(String prefix) {
					return null;
				}

				@SuppressWarnings("rawtypes")
				public Iterator getPrefixes(String prefix) {
					return null;
				}

			});
			
			
			// Looks for the operation's response element at any depth.
			String expression = "//ns2:GetPurchaseStatusResponse";

			InputSource xmlEnvelope = new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8")));

			Node node = (Node) xpath.evaluate(expression, xmlEnvelope, XPathConstants.NODE);

			if(node != null) {
				expression = "//ns2:code";

				xmlEnvelope = new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8")));
				Node codeNode = (Node) xpath.evaluate(expression, xmlEnvelope, XPathConstants.NODE);

				if(codeNode!=null) {
					// Throws if the code element has no child node.
					String code = codeNode.getFirstChild().getTextContent();
					
					// Check if the call was successful
					if(PURCHASES_SERVICE_STATUS_SUCCESS.equals(code)) {
						// Call was successful. Process the rest of the data
						expression = "//ns2:status";


						xmlEnvelope = new InputSource(new ByteArrayInputStream(xmlString.getBytes("utf-8")));
						NodeList statusXml = (NodeList) xpath.evaluate(expression, xmlEnvelope, XPathConstants.NODESET);

						Node statusNode;


						// Each status element overwrites both purchaseStatus and result, so the
						// last one in document order decides; for example BILLED followed by an
						// unknown value ends as ERROR.
						for(int i=0; i<statusXml.getLength(); i++) {
							statusNode = statusXml.item(i);
							
							// Compared with equals, so the match is case-sensitive: "billed"
							// counts as an error status.
							String purchaseServiceStatus = statusNode.getChildNodes().item(0).getTextContent();
							
							if(purchaseServiceStatus.equals(PURCHASES_SERVICE_STATUS_BILLED)) {
								purchaseStatus = PurchaseStatusType.PURCHASE_STATUS_BILLED;
								
								result = SUCCESS;
							}
							else if(purchaseServiceStatus.equals(PURCHASES_SERVICE_STATUS_PAYED)) {
								purchaseStatus = PurchaseStatusType.PURCHASE_STATUS_PAYED;
								
								result = SUCCESS;
							}
							else { // status error
								// Any other text, including an empty one, marks the purchase as an
								// error.
								purchaseStatus = PurchaseStatusType.PURCHASE_STATUS_ERROR;
								
								result = ERROR;
							}
						}
					}
					else { // Error on status
						// A code other than SUCCESS leaves purchaseStatus as it was.
						result = ERROR;
					}
				}
			}
		}
		
		return result;
	}

	
	/**
	 * @return the productsList
	 */
	public ArrayList<Product> getProductsList() {
		// Returns the field itself, so changes made by the caller affect it; null until a
		// GetProductsAndPayments call succeeds.
		return productsList;
	}


	/**
	 * @return the paymentMethods
	 */
	public HashSet<String> getPaymentMethods() {
		// Also the live set, and null until a GetProductsAndPayments call succeeds.
		return paymentMethods;
	}
		
	
	/**
	 * @return the purchaseStatus
	 */
	public PurchaseStatusType getPurchaseStatus() {
		// Meaningful only after getPurchaseStatus; otherwise null or the value from the last reply
		// that held a status element.
		return purchaseStatus;
	}


	/**
	 * @return the purchaseID
	 */
	public String getPurchaseID() {
		// The id from the last successful ProcessPurchase reply; null before one.
		return purchaseID;
	}


	/**
	 * @return the paymentURI
	 */
	public String getPaymentURI() {
		// Base URI with the encoded parameters already appended, ready to open.
		return paymentURI;
	}


	/**
	 * @return the availableProductsList
	 */
	public ArrayList<Product> getAvailableProductsList() {
		// The live list filled by processProducts; null before a successful
		// GetUserProductsAvailableAndUsed reply.
		return availableProductsList;
	}


	/**
	 * @return the usedProductsList
	 */
	public ArrayList<Product> getUsedProductsList() {
		// The live list of used bundles, replaced on each successful reply.
		return usedProductsList;
	}
}
