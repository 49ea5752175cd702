/*
 * Mutable holder for the credentials of one account on its way to the REST service. Which fields
 * are filled depends on loginType. Unlike Alert and Message it is not Serializable, so it cannot
 * go into a Bundle as it is.
 */
package com.dalvivik.android.doorbl.model;

/**
 * An account as sent to the REST service. Login type 1 is e-mail and password, 2 Facebook, 3 Google.
 */
public class User {

	/**
	 * Expected to be 1, 2 or 3 as listed above; nothing in this class checks the value.
	 */
	protected int loginType;
	protected String email;
	protected String password;
	protected String facebookUid;
	protected String facebookToken;
	protected String googleEmail;
	protected String googleToken;
	protected String googleUid;

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFacebookUid() {
		return facebookUid;
	}

	public void setFacebookUid(String facebookUid) {
		this.facebookUid = facebookUid;
	}

	public String getFacebookToken() {
		return facebookToken;
	}

	public void setFacebookToken(String facebookToken) {
		this.facebookToken = facebookToken;
	}

	public String getGoogleEmail() {
		return googleEmail;
	}

	public void setGoogleEmail(String googleEmail) {
		this.googleEmail = googleEmail;
	}

	public String getGoogleToken() {
		return googleToken;
	}

	public void setGoogleToken(String googleToken) {
		this.googleToken = googleToken;
	}

	public String getGoogleUid() {
		return googleUid;
	}

	public void setGoogleUid(String googleUid) {
		this.googleUid = googleUid;
	}
}
