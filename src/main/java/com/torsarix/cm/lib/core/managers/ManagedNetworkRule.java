/*
 * Base for rules that decide whether an available network matches, each holding a string value.
 */
package com.torsarix.cm.lib.core.managers;

public abstract class ManagedNetworkRule {

	protected String mValue;

	public String getValue() {
		return mValue;
	}

	public abstract boolean isMatch(AvailableNetwork network);

}
