/*
 * Matches a network when its BSSID, taken as a whole, matches the rule's value used as a regular
 * expression; a null network never matches.
 */
package com.torsarix.cm.lib.core.managers;

public class BSSIDManagedNetworkRule extends ManagedNetworkRule {

	public BSSIDManagedNetworkRule(String value) {
		mValue = value;
	}
	
	/* (non-Javadoc)
	 * @see com.torsarix.cm.lib.core.managers.ManagedNetworkRule#isMatch(com.torsarix.cm.lib.core.managers.AvailableNetwork)
	 */
	@Override
	public boolean isMatch(AvailableNetwork availableNetwork) {
		if (availableNetwork != null && availableNetwork.getBSSID().matches(mValue)) {
			return true;
		}
		return false;
	}

}
