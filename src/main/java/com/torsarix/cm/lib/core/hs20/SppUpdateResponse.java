/*
 * Builds the XML text of an sppUpdateResponse message: it parses a fixed SOAP envelope template,
 * writes the given values into its spp:sessionID and spp:sppStatus attributes, and serialises the
 * tree back to a string. The template is a public non-final static field, so each call works from
 * whatever text it holds at that moment. Parser, I/O and transformer errors are logged and give an
 * empty string.
 */
package com.torsarix.cm.lib.core.hs20;

import com.torsarix.cm.lib.core.utils.DLog;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SppUpdateResponse {
	
	/**
	 * The empty sessionID and sppStatus attributes are filled on each call; the spaces after each
	 * tag become text nodes in the parsed tree.
	 */
	public static String xmlRequest = "<s12:Envelope xmlns:s12=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:spp=\"http://www.wi-fi.org/specifications/hotspot2dot0/v1.0/spp\"> " +
							   			"<s12:Body> " +
							   			"<spp:sppUpdateResponse spp:sppVersion=\"1.0\" spp:sessionID=\"\" spp:sppStatus=\"\"> " +
							   			"</spp:sppUpdateResponse> " +
							   			"</s12:Body> " +
							   			"</s12:Envelope>";

	public static String buildResquest(String sessionID, String sppStatus) throws Exception{
		
		// Creates a factory for creating DOM parsers
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		
		try {
			
			// Get new instance of DOM parser from factory
			DocumentBuilder builder = dbf.newDocumentBuilder();
			
			// The DOM parser parses an XML document into a DOM tree and returns a Document instance
			InputSource inputSource = new InputSource(new StringReader(xmlRequest));
			Document xmlDoc = builder.parse(inputSource);
			
			// The factory is not namespace-aware, so the prefixed name is matched literally
			// against the template.
			Node sppUpdateResponse = xmlDoc.getElementsByTagName("spp:sppUpdateResponse").item(0);
			
			// Get NamedNodeMap of the attributes of SppUpdateResponse element   
			NamedNodeMap attr = sppUpdateResponse.getAttributes();
			
			// Get sessionID attribute
			Node sessionIDNode = attr.getNamedItem("spp:sessionID");
			// Replaces the attribute's value; the serialiser escapes it on output, so quotes or
			// ampersands in the ID keep the XML well formed.
			sessionIDNode.setTextContent(sessionID);
			
			// Get sppStatus attribute
			Node sppStatusNode = attr.getNamedItem("spp:sppStatus");
			sppStatusNode.setTextContent(sppStatus);
			
			DOMSource domSource = new DOMSource(xmlDoc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			// A transformer with no stylesheet copies the tree unchanged; default output settings
			// put an XML declaration at the start of the string.
			transformer.transform(domSource, result);
			
			return writer.toString();
			
		} catch (ParserConfigurationException e) {
			DLog.e("Exception", "Exception", e);
		} catch (SAXException e) {
			DLog.e("Exception", "Exception", e);
		} catch (IOException e) {
			DLog.e("Exception", "Exception", e);
		} catch (TransformerConfigurationException e) {
			DLog.e("Exception", "Exception", e);
		} catch (TransformerException e) {
			DLog.e("Exception", "Exception", e);
		}
		// Failure is signalled by an empty string, not null.
		return "";
	}
}
