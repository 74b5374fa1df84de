/*
 * Matches an available network when its whole login URL fits the regular expression given as the
 * valid domain; a null network or URL never matches.
 */
package com.torsarix.cm.lib.core.managers;

public class ValidDomainManagedNetworkRule extends ManagedNetworkRule {

    public ValidDomainManagedNetworkRule(String validDomain) {
        super();
        mValue = validDomain;
    }

    @Override
    public boolean isMatch(AvailableNetwork availableNetwork) {
        if (availableNetwork != null && availableNetwork.getLoginURL() != null) {
            return availableNetwork.getLoginURL().matches(mValue);
        } else {
            return false;
        }
    }
}
