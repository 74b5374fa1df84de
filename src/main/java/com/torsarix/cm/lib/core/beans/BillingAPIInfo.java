/*
 * Immutable holder for a billing endpoint URL and the user and password for it; CoreLibrary copies
 * these three values when it is first built.
 */
package com.torsarix.cm.lib.core.beans;

import java.net.URL;

public class BillingAPIInfo {
	private final URL billingAPIURL;
	private final String billingAPIUser;
	private final String billingAPIPassword;
	
	public BillingAPIInfo(final URL billingAPIURL,final String billingAPIUser,final String billingAPIPassword){
		this.billingAPIURL=billingAPIURL;
		this.billingAPIUser=billingAPIUser;
		this.billingAPIPassword=billingAPIPassword;
	}
	
	public URL getBillingAPIURL() {
		return billingAPIURL;
	}

	public String getBillingAPIUser() {
		return billingAPIUser;
	}
	
	public String getBillingAPIPassword() {
		return billingAPIPassword;
	}
}
