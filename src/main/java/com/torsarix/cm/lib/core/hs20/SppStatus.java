/*
 * Four SPP status strings held as constants; the exact text is the value, so spelling matters.
 */
package com.torsarix.cm.lib.core.hs20;

public class SppStatus {
	public final static String OK = "OK"; 
	public final static String ERROR = "Error occurred";
	public final static String PROVISIONING_COMPLETE ="Provisioning complete, request sppUpdateResponse";
	public final static String EXCHANGE_COMPLETE = "Exchange complete, release TLS connection";
}
