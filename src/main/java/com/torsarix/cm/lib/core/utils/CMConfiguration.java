/*
 * A serializable holder of the stored account and portal settings. CoreLibrary loads and saves it,
 * and callers change fields through the setters and then save it again. FonApp feeds the
 * managed-networks text to ConnectionManager when it is not null.
 */
package com.torsarix.cm.lib.core.utils;

import java.io.Serializable;

/**
 * The user's stored configuration, written by CoreLibrary.saveConfiguration to the private file lib-config.
 */
public class CMConfiguration implements Serializable {

	/**
	 * Kept fixed so that a stored file still deserializes after compatible changes to the class;
	 * changing it makes earlier files unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Set back to null together with the password by AccountActivity on log-off or after a failed
	 * sign-in.
	 */
	private String username;
	private String password;
	/** Holds the managed networks XML itself, not its address. */
	private String managedNetworksXMLURL;
	private String timestamp;
	private String logoffURL;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getManagedNetworksXMLURL() {
		return managedNetworksXMLURL;
	}

	public void setManagedNetworksXMLURL(String managedNetworksXMLURL) {
		this.managedNetworksXMLURL = managedNetworksXMLURL;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getLogoffURL() {
		return logoffURL;
	}

	public void setLogoffURL(String logoffURL) {
		this.logoffURL = logoffURL;
	}
}
