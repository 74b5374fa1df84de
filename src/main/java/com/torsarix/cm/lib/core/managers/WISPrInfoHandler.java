/*
 * A SAX handler that collects each element's text and keeps the trimmed text of the last
 * MessageType, ResponseCode and LoginURL elements seen, ignoring all others. Run it through a SAX
 * parser first, then read the getters.
 */
package com.torsarix.cm.lib.core.managers;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the WISPr Redirect message of a captive portal page: MessageType, ResponseCode and
 * LoginURL, as text (null when absent).
 */
public class WISPrInfoHandler extends DefaultHandler {

	private final StringBuilder text = new StringBuilder();
	private String messageType;
	private String responseCode;
	private String loginURL;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// The local name is used when the parser reports one (namespace-aware), else the qualified
		// name. A prefixed tag therefore matches only in the first case.
		String name = localName.length() > 0 ? localName : qName;
		String value = text.toString().trim();
		if ("MessageType".equals(name)) {
			messageType = value;
		} else if ("ResponseCode".equals(name)) {
			responseCode = value;
		} else if ("LoginURL".equals(name)) {
			loginURL = value;
		}
		text.setLength(0);
	}

	public String getMessageType() {
		return messageType;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public String getLoginURL() {
		return loginURL;
	}
}
