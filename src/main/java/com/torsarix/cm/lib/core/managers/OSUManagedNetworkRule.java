package com.torsarix.cm.lib.core.managers;

// Fallback "Rule". It only matches when there is no network
public class OSUManagedNetworkRule extends ManagedNetworkRule {
	
	/**
	 * Matches only when availableNetwork is null, meaning no network.
	 */
	@Override
	public boolean isMatch(AvailableNetwork availableNetwork) {
		return availableNetwork == null;
	}

}
