package com.torsarix.cm.lib.core.hs20;

import com.torsarix.cm.lib.core.utils.DLog;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds the sessionID and sppStatus attributes of an spp:sppExchangeComplete element.
 */
public class SppExchangeComplete {

	private String sessionID;
	private String sppStatus;
	
	public SppExchangeComplete(String sessionID, String sppStatus){
		this.sessionID = sessionID;
		this.sppStatus = sppStatus;
	}
	
	public static SppExchangeComplete parseResponse(String responseString) throws Exception{
		
		// Creates a factory for creating DOM parsers
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		// Refuse DTDs so external entities in the response are never resolved
		try {
			// Not every parser supports this feature. The catch lets parsing go ahead without it
			// rather than fail.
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
			
			// Matches the literal qualified name, so the element must use the "spp" prefix. With
			// no match, item(0) is null and the next line throws NullPointerException. The catches
			// below do not handle it, so it leaves through "throws Exception".
			Node sppExchangeComplete = xmlDoc.getElementsByTagName("spp:sppExchangeComplete").item(0);
			NamedNodeMap attr = sppExchangeComplete.getAttributes();
			
			// Get sessionID attribute
			Node sessionIDNode = attr.getNamedItem("spp:sessionID");
			// A missing attribute gives null here and throws the same way.
			String sessionID = sessionIDNode.getNodeValue();
			
			// Get sppStatus attribute
			Node sppStatusNode = attr.getNamedItem("spp:sppStatus");
			String sppStatus = sppStatusNode.getNodeValue();
			
			
			return new SppExchangeComplete(sessionID, sppStatus);
			
		} catch (ParserConfigurationException e) {
			DLog.e("Exception", "Exception", e);
		} catch (SAXException e) {
			DLog.e("Exception", "Exception", e);
		} catch (IOException e) {
			DLog.e("Exception", "Exception", e);
		}
		// Reached only after one of the three caught parse failures. Callers then get null.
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
}
