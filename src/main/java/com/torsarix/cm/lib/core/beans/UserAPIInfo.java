/*
 * Holds a user API URL with its user name and password; the three final fields are set once in the
 * constructor and only read afterwards.
 */
package com.torsarix.cm.lib.core.beans;

import java.net.URL;

public class UserAPIInfo {
	
	private final URL userAPIURL;
	private final String userAPIUser;
	private final String userAPIPassword;
	
	public UserAPIInfo (URL _userAPIURL, String _user, String _password){
		userAPIURL = _userAPIURL;
		userAPIUser = _user;
		userAPIPassword = _password;
	}
	
	public URL getUserAPIURL(){
		return userAPIURL;
	}
	
	public String getUserAPIuser(){
		return userAPIUser;
	}

	public String getUserAPIpassword(){
		return userAPIPassword;
	}
}
