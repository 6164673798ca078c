/*
 * A Graph id "123" becomes the user id "F123". The profile link is kept here, and the access token
 * goes through the inherited setter.
 */
package com.selletra.android.usersprofiles;

/**
 * A SelletraUser built from a Facebook Graph user. The Graph id is stored with the app's "F"
 * prefix, as every other Facebook user id in the app.
 */
public class FacebookUser extends SelletraUser {

	private static final long serialVersionUID = 1L;
	private String link;

	public FacebookUser(String id, String link, String firstName, String lastName, String pictureUrl, String accessToken){
		super("F" + id, firstName, lastName, pictureUrl);
		this.link = link;
		setFacebookAccessToken(accessToken);
	}

	public String getLink() {
		return link;
	}
}
