/*
 * Holds one network's SSIDs, EAP type, inner method and credential, set by the constructor or the
 * setters. Values are stored as passed and never copied, so the SSID collection stays shared with
 * the caller and any field may be null.
 */
package com.torsarix.cm.lib.core.hs20;

import java.util.Collection;

public class NetworkConfig {
	
	private Collection<String> SSIDs;
	private String EAPType;
	private String innerMethod;
	private Credential credential;

	
	public NetworkConfig(Collection<String> SSIDs, String EAPType, String innerMethod, Credential credential) {
		this.SSIDs = SSIDs;
		this.EAPType = EAPType;
		this.innerMethod = innerMethod;
		this.credential = credential;
	}
	
	public Collection<String> getSSIDs() {
		return SSIDs;
	}
	public void setSSIDs(Collection<String> SSIDs) {
		this.SSIDs = SSIDs;
	}
	public String getEAPType() {
		return EAPType;
	}
	public void setEAPType(String EAPType) {
		this.EAPType = EAPType;
	}
	public String getInnerMethod() {
		return innerMethod;
	}
	public void setInnerMethod(String innerMethod) {
		this.innerMethod = innerMethod;
	}
	public Credential getCredential() {
		return credential;
	}
	public void setCredential(Credential credential) {
		this.credential = credential;
	}
	
}
