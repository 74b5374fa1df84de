package com.torsarix.cm.lib.core.hs20;

/**
 * Builds the sppPostDevData SOAP envelopes of the subscription provisioning exchange: the first one
 * carries the redirect URI, the second one the session ID the server returned. A non-empty
 * moContainer is sent as the spp:moContainer element.
 */
public class SppPostDevData {

	private static final String ENVELOPE_START = "<s12:Envelope xmlns:s12=\"http://www.w3.org/2003/05/soap-envelope\" "
			+ "xmlns:spp=\"http://www.wi-fi.org/specifications/hotspot2dot0/v1.0/spp\"><s12:Body>";
	private static final String ENVELOPE_END = "</spp:sppPostDevData></s12:Body></s12:Envelope>";

	public static String buildRequest1(String requestReason, String redirectURI, String moContainer) throws Exception {
		return ENVELOPE_START + "<spp:sppPostDevData spp:sppVersion=\"1.0\" requestReason=\"" + escape(requestReason)
				+ "\">" + versions() + "<spp:redirectURI>" + escape(redirectURI) + "</spp:redirectURI>"
				+ mo(moContainer) + ENVELOPE_END;
	}

	public static String buildRequest2(String requestReason, String sessionID, String moContainer) throws Exception {
		return ENVELOPE_START + "<spp:sppPostDevData spp:sppVersion=\"1.0\" requestReason=\"" + escape(requestReason)
				+ "\" spp:sessionID=\"" + escape(sessionID) + "\">" + versions() + mo(moContainer) + ENVELOPE_END;
	}

	private static String versions() {
		return "<spp:supportedSPPVersions>1.0</spp:supportedSPPVersions>"
				+ "<spp:supportedMOList>urn:wfa:mo:hotspot2dot0-perprovidersubscription:1.0</spp:supportedMOList>";
	}

	private static String mo(String moContainer) {
		return moContainer == null || moContainer.length() == 0 ? ""
				: "<spp:moContainer>" + escape(moContainer) + "</spp:moContainer>";
	}

	private static String escape(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
