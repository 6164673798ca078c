/*
 * Serializable offer model that Gson or setters fill, holding the offer text, its store page,
 * dates, viewer flags, counters and optional barcode data. Two offers are equal when their
 * facebookId values match ignoring case, and hashCode lowercases the same field so the two agree.
 * The natural order sorts by the distance DistanceCalculation.distanceCalc computes from a
 * reference point to each offer's store location. That reference is either the device location
 * from SelletraController or fixed coordinates from ConstantData. Sorting therefore needs every
 * offer to have a store page with a location, and the reference location to be available.
 */
package com.selletra.android.data.models;

import com.google.gson.annotations.SerializedName;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.main.SelletraController;
import com.selletra.android.utils.DistanceCalculation;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

public class FacebookOffer implements Serializable,
		Comparable<FacebookOffer> {
	/**
	 * Fixed at 1; changing it makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Strings start empty rather than null, so equals can call methods on facebookId unless a
	 * setter stores null.
	 */
	private String id = "";
	private String facebookId = "";
	private String ownerFacebookId = "";
	private String ownerId = "";
	private String title = "";
	private String terms = "";
	private String imageUrl = "";
	private String comment = "";
	/**
	 * Gson fills this from the JSON key store; compareTo dereferences it and its location on both
	 * offers, so both must be set before sorting.
	 */
	@SerializedName("store")
	private FacebookPage from = null;
	/**
	 * Exposed through getExpirationTime and setExpirationTime, but Gson maps by field name, so the
	 * JSON key is expireTime.
	 */
	private Date createdTime = null;
	private Date expireTime = null;
	private boolean published = false;
	private boolean shareOnFacebook = false;

	/**
	 * These flags start false and the long counters below start at 0 by Java default.
	 */
	private boolean isLiked = false;
	private boolean isFromFacebook = false;
	private boolean isClaimed = false;
	private boolean isStoreFollowed = false;
	private boolean isShared = false;
	private long shareCount;
	private long commentCount;
	private long likeCount;
	/**
	 * Nothing here ties claimCount to claimLimit; both are plain stored values.
	 */
	private long claimLimit;
	private long claimCount;

	private boolean newlyAdded = false;
	
	// barcode data
	private String barcodeFormat;
	/**
	 * The barcode strings have no initializer, so their getters return null until set, unlike the
	 * empty-string fields above.
	 */
	private String barcodeEncoding;
	private String barcodeAltText;
	private String barcodeValue;
	
	/**
	 * Leaves every field at its initializer; with a no-arg constructor Gson keeps those defaults
	 * for keys missing from the JSON.
	 */
	public FacebookOffer()
	{}
	
	/**
	 * Sets only id; facebookId stays empty, so two offers built this way are equal under equals.
	 */
	public FacebookOffer(String offerId){
		id = offerId;
	}
	
	@Override
	public boolean equals(Object o) {
		// Identity is facebookId alone, compared ignoring case: offers with "AbC" and "abc" are
		// equal even when their id values differ.
		FacebookOffer another = ((FacebookOffer) o);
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

	public Date getExpirationTime() {
		return expireTime;
	}

	public void setExpirationTime(Date expirationTime) {
		this.expireTime = expirationTime;
	}

	public boolean isPublished() {
		return published;
	}

	public void setPublished(boolean published) {
		this.published = published;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public void setTerms(String tirms) {
		this.terms = tirms;
	}

	public String getTerms() {
		return terms;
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

	public void setClaimed(boolean isClaimed) {
		this.isClaimed = isClaimed;
	}

	public boolean isClaimed() {
		return isClaimed;
	}

	public void setClaimLimit(long claimLimit) {
		this.claimLimit = claimLimit;
	}

	public long getClaimLimit() {
		return claimLimit;
	}

	public void setClaimCount(long claimCount) {
		this.claimCount = claimCount;
	}

	public long getClaimCount() {
		return claimCount;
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

	public String getBarcodeFormat() {
		return barcodeFormat;
	}

	public void setBarcodeFormat(String format) {
		this.barcodeFormat = format;
	}

	public String getBarcodeEncoding() {
		return barcodeEncoding;
	}

	public void setBarcodeEncoding(String encoding) {
		this.barcodeEncoding = encoding;
	}

	public String getBarcodeAltText() {
		return barcodeAltText;
	}

	public void setBarcodeAltText(String barcodealttext) {
		this.barcodeAltText = barcodealttext;
	}

	@Override
	public int compareTo(FacebookOffer another) {
		// dist1 is this offer's store distance and dist2 the other's, so an ascending sort puts
		// the nearest store first.
		int cp = 0;
		// A LAT/LNG pair of exactly 0,0 counts as unset, so the device location from
		// SelletraController is the reference. Any other pair is used as the fixed reference
		// point.
		if (ConstantData.LAT == 0 && ConstantData.LNG == 0) {
			// Both distances start at SelletraController.getLocation(), so only the two stores'
			// coordinates decide the order; that location and each getFrom().getLocation() must be
			// non-null.
			Double dist1 = DistanceCalculation.distanceCalc(SelletraController
					.getLocation().getLatitude(), SelletraController
					.getLocation().getLongitude(), this.getFrom().getLocation()
					.getLatitude(), this.getFrom().getLocation().getLongitude());

			Double dist2 = DistanceCalculation.distanceCalc(SelletraController
					.getLocation().getLatitude(), SelletraController
					.getLocation().getLongitude(), another.getFrom()
					.getLocation().getLatitude(), another.getFrom()
					.getLocation().getLongitude());

			// Double.compareTo gives a negative value when this store is nearer, e.g. 1.2 against
			// 3.4, so this offer sorts first.
			cp = dist1.compareTo(dist2);
			if (cp == 0) {
				cp = dist1.compareTo(dist2);
			}
		} else {
			// Here the fixed ConstantData coordinates replace the device location; e.g. LAT=0,
			// LNG=5 takes this branch, since only the exact pair 0,0 counts as unset.
			Double dist1 = DistanceCalculation.distanceCalc(ConstantData.LAT,
					ConstantData.LNG, this.getFrom().getLocation()
							.getLatitude(), this.getFrom().getLocation()
							.getLongitude());

			Double dist2 = DistanceCalculation.distanceCalc(ConstantData.LAT,
					ConstantData.LNG, another.getFrom().getLocation()
							.getLatitude(), another.getFrom().getLocation()
							.getLongitude());
			cp = dist1.compareTo(dist2);
			if (cp == 0) {
				cp = dist1.compareTo(dist2);
			}
		}

		// Equal distances give 0, so offers at the same store location keep their relative order
		// under a stable sort such as Collections.sort.
		return cp;
	}

	public String getBarcodeValue() {
		return barcodeValue;
	}

	public void setBarcodeValue(String barcodeValue) {
		this.barcodeValue = barcodeValue;
	}

	public boolean isFromFacebook() {
		return isFromFacebook;
	}

	public void setFromFacebook(boolean isFromFacebook) {
		this.isFromFacebook = isFromFacebook;
	}

	public boolean isShareOnFacebook() {
		return shareOnFacebook;
	}

	public void setShareOnFacebook(boolean shareOnFacebook) {
		this.shareOnFacebook = shareOnFacebook;
	}

	public void setNewlyAdded(boolean newlyAdded) {
		this.newlyAdded = newlyAdded;
	}

	public boolean isNewlyAdded() {
		return newlyAdded;
	}
	
	
}
