/*
 * Describes a network by two rule lists and tests an AvailableNetwork against them. The network
 * counts as managed when every association rule matches it, and as secure when every
 * authentication rule matches it.
 */
package com.torsarix.cm.lib.core.beans;

import com.torsarix.cm.lib.core.managers.AvailableNetwork;
import com.torsarix.cm.lib.core.managers.ManagedNetworkRule;

import java.util.List;

public class ManagedNetwork {
	private List<ManagedNetworkRule> mAssociationRules;
	private List<ManagedNetworkRule> mAuthenticationRules;
	private String mType;

	public void setAssociationRules(final List<ManagedNetworkRule> rules) {
		mAssociationRules = rules;
	}

	public void setAuthenticationRules(final List<ManagedNetworkRule> rules) {
		mAuthenticationRules = rules;
	}

	/**
	 * Stops at the first rule that does not match. An empty list returns true, and the list must
	 * be set to a non-null value before this is called.
	 */
	public boolean isManagedNetwork(final AvailableNetwork availableNetwork) {
		for (final ManagedNetworkRule managedNetworkRule : mAssociationRules) {
			if (!managedNetworkRule.isMatch(availableNetwork)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same every-rule test as isManagedNetwork, applied to the authentication list; the same empty
	 * and non-null rules hold.
	 */
	public boolean isNetworkSecure(final AvailableNetwork availableNetwork) {
		for (final ManagedNetworkRule managedNetworkRule : mAuthenticationRules) {
			if (!managedNetworkRule.isMatch(availableNetwork)) {
				return false;
			}
		}
		return true;
	}

	public List<ManagedNetworkRule> getAssociationRules() {
		return mAssociationRules;
	}

	public List<ManagedNetworkRule> getAuthenticationRules() {
		return mAuthenticationRules;
	}

	public void setType(String type) {
		this.mType = type;
	}

	public String getType() {
		return mType;
	}
}
