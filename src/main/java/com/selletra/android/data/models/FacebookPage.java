/*
 * Serializable store page model filled by Gson or setters, with a few derived views on top of the
 * stored fields. getDisplayName truncates long names, getDescriptionSummary cuts the description
 * to 120 characters, and getStaticMapLink builds a map image URL from the location on first use
 * and caches it. Category and type are lowercased both when set and when read. location may be
 * null, in which case getStaticMapLink returns whatever link is already stored.
 */
package com.selletra.android.data.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FacebookPage implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id = "";
	private String facebookId = "";
	private String parentId = "";
	private String type = "";
	private String name = "";
	private String description = "";
	private String link = "";
	/**
	 * setCategoty lowercases this and the getter lowercases it again, so values Gson writes
	 * straight into the field still read back in lowercase.
	 */
	private String categoty = "";
	private String picture = "";
	private String phone = "";
	private String website = "";
	private String accessToken = "";
	private String picCoverUrl = "";
	private boolean published = false;
	private boolean canPost = false;

	/**
	 * Filled by Gson from the location key; FacebookOffer.compareTo reads its coordinates, so
	 * offers being sorted need it set.
	 */
	@SerializedName("location")
	private FacebookPageLocation location = null;
	private long likes = 0;
	private long checkins = 0;
	private long takingAboutCounter = 0;
	/**
	 * Empty until getStaticMapLink builds and stores a URL, after which that cached value is
	 * returned.
	 */
	private String staticMapLink = "";
	private boolean isFollowing;
	private long followerCount;
	private long offerCount;

	public long getFollowerCount() {
		return followerCount;
	}

	public void setFollowerCount(long followCount) {
		this.followerCount = followCount;
	}

	public long getOfferCount() {
		return offerCount;
	}

	public void setOfferCount(long offerCount) {
		this.offerCount = offerCount;
	}

	public boolean isFollowing() {
		return isFollowing;
	}

	public void setFollowing(boolean isFollowing) {
		this.isFollowing = isFollowing;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		// Names over 50 chars become the first 45 plus " ...": a 60-char name comes back as 49
		// chars, a 50-char name is returned whole, and null passes through.
		String displayName = name;
		if (displayName != null) {
			if (displayName.length() > 50) {
				displayName = displayName.substring(0, 45) + " ...";
			}
		}
		return displayName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getCategoty() {
		// Lowercases with the default locale on every read; the field must be non-null here.
		return categoty.toLowerCase();
	}

	public void setCategoty(String categoty) {
		// Lowercases before storing, so a null argument throws NullPointerException.
		this.categoty = categoty.toLowerCase();
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public boolean isPublished() {
		return published;
	}

	public void setPublished(boolean published) {
		this.published = published;
	}

	public boolean isCanPost() {
		return canPost;
	}

	public void setCanPost(boolean canPost) {
		this.canPost = canPost;
	}

	public long getLikes() {
		return likes;
	}

	public void setLikes(long likes) {
		this.likes = likes;
	}

	public long getCheckins() {
		return checkins;
	}

	public void setCheckins(long checkins) {
		this.checkins = checkins;
	}

	public long getTakingAboutCounter() {
		return takingAboutCounter;
	}

	public void setTakingAboutCounter(long takingAboutCounter) {
		this.takingAboutCounter = takingAboutCounter;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public void setType(String type) {
		// Like setCategoty, lowercases on write and again on read, so direct field writes by Gson
		// still come back lowercase.
		this.type = type.toLowerCase();
	}

	public String getType() {
		return type.toLowerCase();
	}

	public void setLocation(FacebookPageLocation location) {
		this.location = location;
	}

	public FacebookPageLocation getLocation() {
		return location;
	}

	/**
	 * Accessors use the name parent_id while the field is parentId, and Gson maps by the field
	 * name.
	 */
	public void setParent_id(String parent_id) {
		this.parentId = parent_id;
	}

	public String getParent_id() {
		return parentId;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public String getPicCover() {
		return picCoverUrl;
	}

	public void setPicCover(String picCoverUrl) {
		this.picCoverUrl = picCoverUrl;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public String getDescriptionSummary() {
		// Returns at most the first 120 chars with no ellipsis, and an empty string rather than
		// null when description is null; a 200-char description gives its first 120.
		String descriptionSummary = "";
		if (description != null) {
			if (description.length() > 120) {
				descriptionSummary = description.substring(0, 120);
			} else {
				descriptionSummary = description;
			}
		}
		return descriptionSummary;
	}

	public void setStaticMapLink(String staticMapLink) {
		this.staticMapLink = staticMapLink;
	}

	public String getStaticMapLink() {
		// Builds the link only when none is stored and a location exists, then keeps it in the
		// field, so a later location change does not alter it unless the link is cleared; the
		// latitude,longitude pair appears twice in the query string.
		if ((staticMapLink == null || staticMapLink.length() == 0)
				&& location != null) {
			// if have valid location
			staticMapLink = "https://maps.googleapis.com/maps/api/staticmap?zoom=15&maptype=roadmap&size=300x100&scale=1&sensor=false&er="
					+ location.getLatitude()
					+ ","
					+ location.getLongitude()
					+ "&markers=label:P|"
					+ location.getLatitude()
					+ ","
					+ location.getLongitude();
		}
		return staticMapLink;
	}

}
