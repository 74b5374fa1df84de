/*
 * Immutable pair of URLs, one for a managed-networks XML file and one for a timestamp file, which
 * CoreLibrary copies into its own fields.
 */
package com.torsarix.cm.lib.core.beans;

import java.net.URL;

public class ManagedNetworksInfo {
	private final URL managedNetworksXMLURL;
    private final URL timestampFileURL;

    public ManagedNetworksInfo(final URL managedNetworksXMLURL,final URL timestampFileURL){
        this.managedNetworksXMLURL=managedNetworksXMLURL;
        this.timestampFileURL=timestampFileURL;
    }

    public URL getManagedNetworksXMLURL() {
        return managedNetworksXMLURL;
    }

    public URL getTimestampFileURL() { return  timestampFileURL; }
}
