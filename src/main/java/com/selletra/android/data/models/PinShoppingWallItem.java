/*
 * Holds one shopping wall entry for an offer: its ids, title, image URL, three dates, a
 * FacebookPage, lists of Freind and SelletraUser who liked, shared or claimed it, three followed
 * counts and a read flag. Every field is plain get/set state with no checks, except the feed
 * image. The feed image is kept as PNG bytes and turned back into a Bitmap on each read. A
 * separate Drawable slot, filled through the ProcessedImagesHolder methods, lets image-processing
 * code attach a ready-made drawable to the item.
 */
package com.selletra.android.data.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.ProcessedImagesHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;

public class PinShoppingWallItem implements ProcessedImagesHolder{
	
	private String offerFbId;
	private String offerTitle;
	private String imageUrl;
	private String storeFbId;
	private String offerId;

	private Date creationDate;
	private Date offerExpirationDate;
	private Date lastUpdateDate;
	
	/**
	 * The image is held as compressed PNG bytes rather than as a Bitmap, and null means there is
	 * no image. Only setFeedImage writes it and only getFeedImage reads it.
	 */
	private byte[] feedImage;

	
	private FacebookPage feedPage;
	
	
	
	/**
	 * The lists are kept exactly as passed to their setters and returned as they are, so a change
	 * a caller makes to a returned list shows up in this item. Each list is null until it is set.
	 */
	private ArrayList<Freind> followedLikedOffer;
	private ArrayList<Freind> followedSharedOffer;
	private ArrayList<Freind> followedClaimedOffer;
    private ArrayList<SelletraUser> usersLikedOffer;
    private ArrayList<SelletraUser> usersClaimedOffer;
    private ArrayList<SelletraUser> usersSharedOffer;
	
    
    /**
     * Set through ProcessedImagesHolder and unrelated to feedImage; neither one updates the other.
     */
    private Drawable drawable;
    private boolean read = false;
    /**
     * These counts are set on their own and start at 0. Nothing here keeps them equal to the size
     * of any list above.
     */
    private int followedLikesCount;
    private int followedSharesCount;
    private int followedClaimsCount;
    
    
    public PinShoppingWallItem(){
    	
    	feedImage = null;
    }
    
	/**
	 * @return the feedImage
	 */
	public Bitmap getFeedImage() {
		
		Bitmap bm = null;
		
		if (feedImage == null){
			bm = null;
		}else {
			
			ByteArrayInputStream imageStream = new ByteArrayInputStream(feedImage);
			bm = BitmapFactory.decodeStream(imageStream);
		}
		return bm;
	}
	/**
	 * @param bmp the image to store as PNG bytes, or null to clear it
	 */
	public void setFeedImage(Bitmap bmp) {
		
		if (bmp != null){
			this.feedImage = null;
			
			ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
			// PNG is lossless, so Android ignores the quality value of 50 here and the bytes hold
			// the full image.
			bmp.compress(Bitmap.CompressFormat.PNG, 50, byteArrayBitmapStream);
			
			this.feedImage = byteArrayBitmapStream.toByteArray();
			
		}else {
			this.feedImage = null;
		}
	}
	
	
	public String getOfferFbId() {
		return offerFbId;
	}
	public void setOfferFbId(String offerFbId) {
		this.offerFbId = offerFbId;
	}
	public String getOfferTitle() {
		return offerTitle;
	}
	public void setOfferTitle(String offerTitle) {
		this.offerTitle = offerTitle;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public String getStoreFbId() {
		return storeFbId;
	}
	public void setStoreFbId(String venueFbId) {
		this.storeFbId = venueFbId;
	}

	public ArrayList<Freind> getFollowedLikedOffer() {
		return followedLikedOffer;
	}
	public void setFollowedLikedOffer(ArrayList<Freind> followedLikedeOffer) {
		this.followedLikedOffer = followedLikedeOffer;
	}
	
	public ArrayList<Freind> getFollowedSharedOffer() {
		return followedSharedOffer;
	}

	public void setFollowedSharedOffer(ArrayList<Freind> followedSharedOffer) {
		this.followedSharedOffer = followedSharedOffer;
	}

	public ArrayList<Freind> getFollowedClaimedOffer() {
		return followedClaimedOffer;
	}
	public void setFollowedClaimedOffer(ArrayList<Freind> followedClaimedOffer) {
		this.followedClaimedOffer = followedClaimedOffer;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Date getOfferExpirationDate() {
		return offerExpirationDate;
	}

	public void setOfferExpirationDate(Date offerExpirationDate) {
		this.offerExpirationDate = offerExpirationDate;
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public FacebookPage getFeedPage() {
		return feedPage;
	}

	public void setFeedPage(FacebookPage feedPage) {
		this.feedPage = feedPage;
	}
	public ArrayList<SelletraUser> getUsresLikedOffer() {
		return usersLikedOffer;
	}



	public void setUsresLikedOffer(ArrayList<SelletraUser> usresLikedOffer) {
		this.usersLikedOffer = usresLikedOffer;
	}



	public ArrayList<SelletraUser> getUsresClaimedOffer() {
		return usersClaimedOffer;
	}



	public void setUsresClaimedOffer(ArrayList<SelletraUser> usresClaimedOffer) {
		this.usersClaimedOffer = usresClaimedOffer;
	}



	public ArrayList<SelletraUser> getUsersSharedOffer() {
		return usersSharedOffer;
	}



	public void setUsersSharedOffer(ArrayList<SelletraUser> usersSharedOffer) {
		this.usersSharedOffer = usersSharedOffer;
	}



	public int getFollowedLikesCount() {
		return followedLikesCount;
	}



	public void setFollowedLikesCount(int followedLikesCount) {
		this.followedLikesCount = followedLikesCount;
	}



	public int getFollowedSharesCount() {
		return followedSharesCount;
	}



	public void setFollowedSharesCount(int followedSharesCount) {
		this.followedSharesCount = followedSharesCount;
	}



	public int getFollowedClaimsCount() {
		return followedClaimsCount;
	}



	public void setFollowedClaimsCount(int followedClaimsCount) {
		this.followedClaimsCount = followedClaimsCount;
	}



	public String getOfferId() {
		return offerId;
	}



	public void setOfferId(String offerId) {
		this.offerId = offerId;
	}

	/**
	 * Only stores and returns the reference. No decoding or copying happens here.
	 */
	@Override
	public void saveDrawable(Drawable d) {
		this.drawable = d;
		
	}
	@Override
	public Drawable getDrawable() {
		return this.drawable;
	}

}
