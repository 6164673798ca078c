/*
 * Carries an offer count and the user's coordinates, which Gson writes under the hyphenated keys
 * offers-count and user-geo.
 */
package com.selletra.android.data.models;

import com.google.gson.annotations.SerializedName;

public class FeedBackPagesToSZ {

	
	 @SerializedName("offers-count") 
	 private int offerCount = 0;
	 @SerializedName("user-geo") 
	 private UserGeo geo = null;
	 
	 public FeedBackPagesToSZ() 
	 {}
	 
	 public int getOfferCount() {
		return offerCount;
	}
	 
	public void setOfferCount(int offerCount) {
		this.offerCount = offerCount;
	}
	
	public UserGeo getGeo() {
		return geo;
	}

	/**
	 * Builds a new UserGeo from the coordinates with four empty strings for its remaining
	 * arguments, replacing any earlier geo.
	 */
	public void setGeo(double lat, double lng) {
		this.geo = new UserGeo(lat, lng,"","","","");
	}
}
