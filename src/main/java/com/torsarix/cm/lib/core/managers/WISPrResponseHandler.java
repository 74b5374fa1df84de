package com.torsarix.cm.lib.core.managers;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a WISPr authentication reply (AuthenticationReply or AuthenticationPollReply): the
 * ResponseCode (50 logged in, 100 refused, 201 pending, 255 internal error), the hotspot's own
 * error code FONResponseCode (-1 when absent) and the LogoffURL.
 */
public class WISPrResponseHandler extends DefaultHandler {

	private final StringBuilder text = new StringBuilder();
	private int messageType = -1;
	private int responseCode = -1;
	private int fonResponseCode = -1;
	private String logoffURL;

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
		element(localName.length() > 0 ? localName : qName, text.toString().trim());
		text.setLength(0);
	}

	/** One element's text; a number that does not parse leaves the code at -1. */
	protected void element(String name, String value) {
		if ("MessageType".equals(name)) {
			messageType = toInt(value);
		} else if ("ResponseCode".equals(name)) {
			responseCode = toInt(value);
		} else if ("FONResponseCode".equals(name)) {
			fonResponseCode = toInt(value);
		} else if ("LogoffURL".equals(name)) {
			logoffURL = value;
		}
	}

	private static int toInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public int getResponseCode() {
		return responseCode;
	}

	public int getFonResponseCode() {
		return fonResponseCode;
	}

	public String getLogoffURL() {
		return logoffURL;
	}

	public void setLogoffURL(String logoffURL) {
		this.logoffURL = logoffURL;
	}

	@Override
	public String toString() {
		return "MessageType: " + messageType + "\nResponseCode: " + responseCode + "\nFONResponseCode: "
				+ fonResponseCode + "\nLogoffURL: " + logoffURL + "\n";
	}
}
