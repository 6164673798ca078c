/*
 * Serializable model of a store post, close to FacebookOffer but without terms, expiry, claim or
 * barcode data. Equality and hashCode both use facebookId ignoring case, so they agree. The
 * natural order is by createdTime, oldest first. Fields are filled by setters or by Gson, with the
 * store page read from the JSON key store.
 */
package com.selletra.android.data.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

public class FacebookPost implements Serializable,
		Comparable<FacebookPost> {
	private static final long serialVersionUID = 1L;

	private String id = "";
	private String facebookId = "";
	private String ownerFacebookId = "";
	private String ownerId = "";
	private String title = "";
	private String imageUrl = "";
	private String comment = "";
	/**
	 * Gson reads the page from the JSON key store rather than from.
	 */
	@SerializedName("store")
	private FacebookPage from = null;
	/**
	 * Stays null until set; compareTo calls methods on both posts' dates, so every post being
	 * sorted needs a createdTime.
	 */
	private Date createdTime = null;

	private boolean isLiked = false;
	private boolean isFromFacebook = false;
	private boolean isStoreFollowed = false;
	private boolean isShared = false;

	/**
	 * Counters start at 0 by Java default and are only changed through their setters.
	 */
	private long shareCount;
	private long commentCount;
	private long likeCount;

	private boolean newlyAdded = false;

	public FacebookPost() {
	}

	/**
	 * Sets only id; facebookId stays empty, so posts built this way all equal one another.
	 */
	public FacebookPost(String offerId) {
		id = offerId;
	}

	@Override
	public boolean equals(Object o) {
		FacebookPost another = ((FacebookPost) o);
		// Only facebookId counts, ignoring case: ids "Ab1" and "ab1" are equal even when titles or
		// ids differ.
		return this.facebookId.equalsIgnoreCase(another.getFacebookId());
	}

	/**
	 * Agrees with equals: the hash of facebookId in lower case.
	 */
	@Override
	public int hashCode() {
		return facebookId == null ? 0 : facebookId.toLowerCase(Locale.ROOT).hashCode();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public FacebookPage getFrom() {
		return from;
	}

	public void setFrom(FacebookPage from) {
		this.from = from;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setLiked(boolean isLiked) {
		this.isLiked = isLiked;
	}

	public boolean isLiked() {
		return isLiked;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public void setOwnerFacebookId(String ownerFacebookId) {
		this.ownerFacebookId = ownerFacebookId;
	}

	public String getOwnerFacebookId() {
		return ownerFacebookId;
	}

	public void setStoreFollowed(boolean isFollowed) {
		this.isStoreFollowed = isFollowed;
	}

	public boolean isStoreFollowed() {
		return isStoreFollowed;
	}

	public void setShareCount(long shareCount) {
		this.shareCount = shareCount;
	}

	public long getShareCount() {
		return shareCount;
	}

	public void setCommentCount(long commentCount) {
		this.commentCount = commentCount;
	}

	public long getCommentCount() {
		return commentCount;
	}

	public void setLikeCount(long likeCount) {
		this.likeCount = likeCount;
	}

	public long getLikeCount() {
		return likeCount;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getComment() {
		return comment;
	}

	public void setShared(boolean isShared) {
		this.isShared = isShared;
	}

	public boolean isShared() {
		return isShared;
	}

	@Override
	public int compareTo(FacebookPost another) {
		// Ascending by creation date: a post with an earlier Date returns a negative value and
		// sorts first; Collections.reverseOrder gives newest first.
		return this.getCreatedTime().compareTo(another.getCreatedTime());
	}

	public boolean isFromFacebook() {
		return isFromFacebook;
	}

	public void setFromFacebook(boolean isFromFacebook) {
		this.isFromFacebook = isFromFacebook;
	}

	public void setNewlyAdded(boolean newlyAdded) {
		this.newlyAdded = newlyAdded;
	}

	public boolean isNewlyAdded() {
		return newlyAdded;
	}
}
