/*
 * Holds one user's id and four opt-in flags, for Facebook sharing, profile sharing, announcement
 * email and weekly email, each read and set through a plain accessor pair.
 */
package com.selletra.android.data.models;

public class PrivacySetting {

	private String userId;
	private boolean shareFacebook;
	private boolean shareProfile;
	private boolean emailAnnouncements;
	private boolean emailWeekly;

	/**
	 * Every flag starts true, so a new setting opts in to both kinds of sharing and both emails
	 * until a setter turns one off. userId stays null until it is set.
	 */
	public PrivacySetting() {
		this.emailAnnouncements = true;

		this.shareFacebook = true;

		this.shareProfile = true;

		this.emailWeekly = true;

	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isEmailAnnouncements() {
		return emailAnnouncements;
	}

	public void setEmailAnnouncements(boolean emailAnnouncements) {
		this.emailAnnouncements = emailAnnouncements;
	}

	public boolean isShareFacebook() {
		return shareFacebook;
	}

	public void setShareFacebook(boolean shareFacebook) {
		this.shareFacebook = shareFacebook;
	}

	public boolean isShareProfile() {
		return shareProfile;
	}

	public void setShareProfile(boolean shareProfile) {
		this.shareProfile = shareProfile;
	}

	public boolean isEmailWeekly() {
		return emailWeekly;
	}

	public void setEmailWeekly(boolean emailWeekly) {
		this.emailWeekly = emailWeekly;
	}

}
