/*
 * Prefixes and suffixes a username when every rule in a configured list matches a given network.
 * The setters store the prefix, suffix and rule list, and authenticationUsername reads them at
 * call time, using an empty string for a null prefix or suffix and returning the username
 * unchanged when no rules are set or any rule fails.
 */
package com.torsarix.cm.lib.core.managers;

import java.util.List;

public class AuthenticationUserName {
	
	private String mPrefix;
	private String mSuffix;
	private List<ManagedNetworkRule> mAuthenticationUsernameRules;
	
	/**
	 * Adds prefix and suffix to the username only if every rule matches the network
	 */
	public String authenticationUsername(AvailableNetwork network, String username)
	{
		String pref = mPrefix != null ? mPrefix : "";
		String sufx = mSuffix != null ? mSuffix : "";
		if (mAuthenticationUsernameRules == null || mAuthenticationUsernameRules.size() == 0)
			return username;
		for (ManagedNetworkRule rule : mAuthenticationUsernameRules) {
			if (!rule.isMatch(network)) {
				return username;
			}
		}
		// Example: with prefix "a/", a null suffix and username "bob", the result is "a/bob".
		username = pref + username + sufx;
		return username;
	}

	public void setPrefix(String prefix) {
		mPrefix = prefix;
	}
	
	public String getPrefix() {
		return mPrefix;
	}
	
	public void setSuffix(String suffix) {
		mSuffix = suffix;
	}
	
	public String getSuffix() {
		return mSuffix;
	}
	
	public void setAuthenticationUsernameRules(List<ManagedNetworkRule> rules) {
		mAuthenticationUsernameRules = rules;
	}
	
	public List<ManagedNetworkRule> getAuthenticationUsernameRules() {
		return mAuthenticationUsernameRules;
	}
}
