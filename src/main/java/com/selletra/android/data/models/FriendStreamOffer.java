/*
 * Wraps one FacebookOffer with the date of the related action; Gson maps the offerMessage key, and
 * both fields start null.
 */
package com.selletra.android.data.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class FriendStreamOffer {

	@SerializedName("offerMessage")
	FacebookOffer offerMessage = null;
	/**
	 * Has no annotation, so Gson uses the field name actionDate as the JSON key.
	 */
	Date actionDate = null;

	public FriendStreamOffer() {
	}

	public FacebookOffer getOfferMessage() {
		return offerMessage;
	}

	public void setOfferMessage(FacebookOffer offerMessage) {
		this.offerMessage = offerMessage;
	}

	public Date getActionDate() {
		return actionDate;
	}

	public void setActionDate(Date actionDate) {
		this.actionDate = actionDate;
	}
}
