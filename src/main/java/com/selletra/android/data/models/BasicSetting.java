/*
 * Holds one user's push-notification preferences as plain getters and setters keyed by userId;
 * nothing here validates or persists them.
 */
package com.selletra.android.data.models;

public class BasicSetting {
	
	/**
	 * Stays null until setUserId is called, since no constructor sets it.
	 */
	private String userId;
	/**
	 * All four push flags start true, so a fresh instance opts in to every notification until a
	 * setter turns one off.
	 */
	private boolean pushInteractionOffer = true;
	private boolean pushRegisterFriend = true;
	private boolean pushShareFollowedUser = true;
	private boolean pushFollowMe = true;
	
	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public boolean isPushInteractionOffer() {
		return pushInteractionOffer;
	}
	public void setPushInteractionOffer(boolean pushInteractionOffer) {
		this.pushInteractionOffer = pushInteractionOffer;
	}
	public boolean isPushRegisterFriend() {
		return pushRegisterFriend;
	}
	public void setPushRegisterFriend(boolean pushRegisterFriend) {
		this.pushRegisterFriend = pushRegisterFriend;
	}
	public boolean isPushShareFollowedUser() {
		return pushShareFollowedUser;
	}
	public void setPushShareFollowedUser(boolean pushShareFollowedUser) {
		this.pushShareFollowedUser = pushShareFollowedUser;
	}
	public boolean isPushFollowMe() {
		return pushFollowMe;
	}
	public void setPushFollowMe(boolean pushFollowMe) {
		this.pushFollowMe = pushFollowMe;
	}
	
	
}
