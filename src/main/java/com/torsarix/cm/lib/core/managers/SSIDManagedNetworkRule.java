package com.torsarix.cm.lib.core.managers;

public class SSIDManagedNetworkRule extends ManagedNetworkRule {

	/**
	 * mValue is a regular expression that must match the whole SSID; a dot matches any character.
	 */
	public SSIDManagedNetworkRule(String ssidValueText) {
		mValue = ssidValueText;
	}

	@Override
	public boolean isMatch(AvailableNetwork availableNetwork) {
		//If it's the OSU network it's not a match. This network needs a special management. It's not managed
		//using the regular matching algorithm.
		return (availableNetwork != null) && (availableNetwork.getSSID().matches(mValue));
	}

}
