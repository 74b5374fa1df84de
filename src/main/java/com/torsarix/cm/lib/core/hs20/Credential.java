package com.torsarix.cm.lib.core.hs20;

/**
 * A user name and password, as provisioned for a Hotspot 2.0 network.
 */
public class Credential {

	private String username;
	private String password;

	public Credential(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
