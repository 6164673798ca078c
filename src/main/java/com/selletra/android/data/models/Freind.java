/*
 * Plain holder whose field names match the JSON keys, so Gson needs no annotations. Every field is
 * null until it is set, and FacebookFreind overrides the getters to read its own fields instead.
 */
package com.selletra.android.data.models;

/**
 * A friend as the server sends and receives it: {"facebookId":..,"firstName":..,"lastName":..}.
 */
public class Freind {

	private String facebookId;
	private String firstName;
	private String lastName;

	public Freind(){
	}

	public String getFacebookId() {
		return facebookId;
	}
	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
}
