package com.torsarix.cm.lib.core.managers;

import com.torsarix.cm.lib.core.utils.DLog;

class WISPrFetcher {

    public static final String WISPR_TAG_NAME = "WISPAccessGatewayParam";
    public static final String WISPR_TAG_START = "<" + WISPR_TAG_NAME;
    public static final String WISPR_TAG_END = "</" + WISPR_TAG_NAME + ">";

    public static final String SFR_WISPR_TAG_START = "SFRLoginURL_JIL";
    public static final String SFR_WISPR_TAG_END = "-->";

    private static final String SFR_WISPR_TAG_START_VALID = "<" + WISPR_TAG_NAME;
    private static final String SFR_WISPR_TAG_START_INVALID = "<!--" + WISPR_TAG_NAME;

    private static final String SFR_WISPR_TAG_END_VALID = "</" + WISPR_TAG_NAME + ">";
    private static final String SFR_WISPR_TAG_END_INVALID = "</" + WISPR_TAG_NAME + SFR_WISPR_TAG_END;

    private static final String SFR_NOT_YET = "notyet";
    private static final String SFR_SMART_CLIENT = "smartclient";

    /**
     * Returns the first complete WISPAccessGatewayParam element, or null if there is no start tag
     * followed by an end tag. Tags wrapped in an HTML comment ("<!--" before the start tag, "-->"
     * after the end tag) are rewritten to plain tags first, so they are found too.
     */
    public static String getWISPrXML(String aString) {
        DLog.println("getWISPrXML", aString);

        if (aString != null && (aString.contains(SFR_WISPR_TAG_START_INVALID) || aString.contains(SFR_WISPR_TAG_END_INVALID))) {
            aString = aString.replace(SFR_WISPR_TAG_START_INVALID, WISPR_TAG_START);
            aString = aString.replace(SFR_WISPR_TAG_END_INVALID, WISPR_TAG_END);
        }

        String res = null;
        int start = aString.indexOf(WISPR_TAG_START);
        // The search for the end tag starts at the start tag, so an earlier closing tag is
        // ignored. When start is -1 this searches from 0, so the start > -1 check is still
        // required.
        int end = aString.indexOf(WISPR_TAG_END, start);
        if (start > -1 && end > -1 && start < end) {
            end += WISPR_TAG_END.length();
            res = new String(aString.substring(start, end));

            // Bare '&' is escaped for the XML parser only when the element holds no "&amp;" at
            // all. Text that already mixes escaped and bare ampersands is left as it is.
            if (!res.contains("&amp;")) {
                res = res.replace("&", "&amp;");
            }
        }
        return res;
    }

    /**
     * Searches for the tag name without '<', so a "<!--" prefix is skipped, then puts back a
     * single '<'. For example, "<!--WISPAccessGatewayParam>..</WISPAccessGatewayParam>" gives
     * "<WISPAccessGatewayParam>..</WISPAccessGatewayParam>".
     */
    public static String getSFRWISPrXML(String aString) {
        String res = null;
        int start = aString.indexOf(WISPR_TAG_NAME);
        int end = aString.indexOf(WISPR_TAG_END, start);
        if (start > -1 && end > -1) {
            end += WISPR_TAG_END.length();
            res = new String("<" + aString.substring(start, end));

            if (!res.contains("&amp;")) {
                res = res.replace("&", "&amp;");
            }
        }
        return res;
    }

    /**
     * Returns the text from the first "https" after the marker up to "-->". It turns "&amp;" back
     * into '&' and replaces every "notyet" with "smartclient". Returns null when the marker, the
     * "-->" after it or an "https" between them is missing.
     */
    public static String getSFRWISPrURL(String aString) {
        String sfrURL = null;
        int start = aString.indexOf(SFR_WISPR_TAG_START);
        int end = aString.indexOf(SFR_WISPR_TAG_END, start);
        if (start > -1 && end > -1) {
            String res = new String(aString.substring(start, end));
            int startURL = res.indexOf("https");
            if (startURL > -1) {
                sfrURL = res.substring(startURL).replace("&amp;", "&").replace(SFR_NOT_YET, SFR_SMART_CLIENT);
            }
        }
        return sfrURL;
    }
}
