/*
 * Carries one comment between the server's JSON, the list adapters and the details screen. The
 * fixed serialVersionUID keeps a serialized copy readable when it is passed as an intent extra.
 */
package com.selletra.android.data.models;

import com.selletra.android.usersprofiles.SelletraUser;

import java.io.Serializable;

/**
 * One comment on an offer or post. It travels back to the details screen as the "comment-info"
 * extra. Strings default to "" and userInfo to an empty user, because the adapters read them
 * without null checks; an empty dateCreated is filled with the current time by AddNewComment.
 */
public class CommentsInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id = "";
	/**
	 * Has no setter, so only a parsed reply or a deserialized extra fills postId.
	 */
	private String postId = "";
	private String userId = "";
	private String message = "";
	private String dateCreated = "";
	private String since = "";
	private boolean coupon = false;
	/**
	 * The setters store whatever they get, null included, so the non-null defaults hold only for
	 * fields nobody has set.
	 */
	private SelletraUser userInfo = new SelletraUser();

	public CommentsInfo(){
	}

	public void setId(String id) {
		this.id = id;
	}
	public String getPostId() {
		return postId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getDateCreated() {
		return dateCreated;
	}
	public void setDateCreated(String dateCreated) {
		this.dateCreated = dateCreated;
	}
	/**
	 * Display text of the age of the comment ("since"); the date itself is dateCreated.
	 */
	public void setSince(String since) {
		this.since = since;
	}
	public boolean getCoupon() {
		return coupon;
	}
	public void setCoupon(boolean coupon) {
		this.coupon = coupon;
	}
	public SelletraUser getUserInfo() {
		return userInfo;
	}
	public void setUserInfo(SelletraUser userInfo) {
		this.userInfo = userInfo;
	}
}
