/*
 * Holds one Facebook sign-in as Gson sees it: the app fills the ids, tokens and device data
 * through setters, and reads back only the two Facebook values and testUser. Gson leaves a null
 * timezoneOffset out of the JSON by default, while the int appVersion always goes out, as 0 if
 * never set.
 */
package com.selletra.android.data.models;

/**
 * Registration/login record sent to POST /auth/facebook and echoed back by the server. Gson
 * writes and reads it by field name, so the field names are the JSON keys.
 */
public class Auth {

	private String facebookId;
	private String facebookToken;
	private String deviceToken;
	private String os;
	private String osVersion;
	private int appVersion;
	private Integer timezoneOffset;
	/**
	 * Has no setter, so it stays false unless a parsed server reply sets it.
	 */
	private boolean testUser = false;

	public Auth(){
	}

	public String getFacebookId() {
		return facebookId;
	}
	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}
	public String getFacebookToken() {
		return facebookToken;
	}
	public void setFacebookToken(String facebookToken) {
		this.facebookToken = facebookToken;
	}
	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}
	public void setOs(String os) {
		this.os = os;
	}
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}
	public void setAppVersion(int appVersion) {
		this.appVersion = appVersion;
	}
	public void setTimezoneOffset(Integer timezoneOffset) {
		this.timezoneOffset = timezoneOffset;
	}
	public boolean isTestUser() {
		return testUser;
	}
}
