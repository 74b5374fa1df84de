/*
 * Two request-reason strings, held as shared text constants.
 */
package com.torsarix.cm.lib.core.hs20;

public class RequestReason {
	public final static String SUBSCRIPTION_PROVISIONING = "Subscription provisioning";
	public final static String USER_INPUT_COMPLETED = "User input completed";
}
