/*
 * Pairs one friend with the stream of offers tied to them; the Gson names map the user and
 * streamOfferMessages JSON keys onto the two fields.
 */
package com.selletra.android.data.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FacebookFriendsOffers{
	
	@SerializedName("user")
	Freind user = null;
	/**
	 * Stays null, not an empty list, when the JSON lacks this key, so callers must null-check it.
	 */
	@SerializedName("streamOfferMessages") 
	ArrayList<FriendStreamOffer> streamOfferMessages = null;
	
	public FacebookFriendsOffers() 
	{}
	
	public ArrayList<FriendStreamOffer> getStreamOfferMessages() 
	{
		return streamOfferMessages;
	}
	
	public void setStreamOfferMessages(
			ArrayList<FriendStreamOffer> streamOfferMessages) {
		this.streamOfferMessages = streamOfferMessages;
	}
	
	public Freind getUser() {
		return user;
	}
	
	public void setUser(Freind user) {
		this.user = user;
	}
}
