/*
 * Maps an FQL friend row onto Freind. Its own fields take the FQL keys, and the overridden getters
 * return them, so the inherited fields and setters never reach a reader through these getters.
 */
package com.selletra.android.data.models;

import com.google.gson.annotations.SerializedName;

/**
 * A friend row of the Facebook FQL user table (uid, first_name, last_name), read as a Freind.
 */
public class FacebookFreind extends Freind {

	@SerializedName("uid")
	private String uid;
	@SerializedName("first_name")
	private String fbFirstName;
	@SerializedName("last_name")
	private String fbLastName;

	public FacebookFreind(){
	}

	@Override
	public String getFacebookId() {
		return uid;
	}
	@Override
	public String getFirstName() {
		return fbFirstName;
	}
	@Override
	public String getLastName() {
		return fbLastName;
	}
}
