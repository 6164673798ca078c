package com.selletra.android.data.models;

import java.util.Date;

public class PlacesWithExpirationDate {

	/**
	 * Until set, the id reads as an empty string and the expiry date reads as null.
	 */
	private String facebook_id = "";
	private Date offerExpiryDate = null;
	
	
	/**
	 * @return the facebook_id
	 */
	public String getFacebook_id() {
		return facebook_id;
	}
	/**
	 * @param facebook_id the facebook_id to set
	 */
	public void setFacebook_id(String facebook_id) {
		this.facebook_id = facebook_id;
	}
	/**
	 * @return the offerExpiryDate
	 */
	public Date getOfferExpiryDate() {
		return offerExpiryDate;
	}
	/**
	 * @param offerExpiryDate the offerExpiryDate to set
	 */
	public void setOfferExpiryDate(Date offerExpiryDate) {
		this.offerExpiryDate = offerExpiryDate;
	}
	
	
	
}
