/*
 * Turns app model objects and lists into JSON strings with Gson, one method per payload type.
 * Every method goes through the same lazily built Gson, so all payloads share one date format.
 * Only getUerGeo changes the shape, wrapping its object under a named key.
 */
package com.selletra.android.requests;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selletra.android.data.models.Auth;
import com.selletra.android.data.models.BasicSetting;
import com.selletra.android.data.models.FacebookFriendsOffers;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.data.models.FeedBackPagesToSZ;
import com.selletra.android.data.models.PlacesWithExpirationDate;
import com.selletra.android.data.models.PrivacySetting;
import com.selletra.android.data.models.UserGeo;

import java.util.ArrayList;
import java.util.Collections;

public class GsonRequestsGenerator {
	/**
	 * Built on the first call to gson() and then reused by every method.
	 */
	private static Gson gson;
	private static Gson gson()
	{
		if (gson == null)
		{
			GsonBuilder builder = new GsonBuilder();
			// Dates are written with year-month-day, a literal T, time with milliseconds and a
			// numeric zone offset such as +0000.
			builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"); 
			gson = builder.create();
		}
		return gson;
	}

	public static String buildUserRegisterRequest(Auth dataToSend) {
		return gson().toJson(dataToSend);
	}
	public static String buildFeedBackPagesToSZ(FeedBackPagesToSZ feed) {
		return gson().toJson(feed);
	}

	public static String buildFacebookOffer(FacebookOffer fbOffer) {
		return gson().toJson(fbOffer);
	}
	
	public static String buildFacebookPlacesName(ArrayList<FacebookPage> data) {
		return gson().toJson(data);
	}
	
	public static String buildFacebookOffers(ArrayList<FacebookOffer> data) {
		return gson().toJson(data);
	}
	/**
	 * A list of strings becomes a plain JSON array of strings.
	 */
	public static String buildREadedNotes(ArrayList<String> data) {
		return gson().toJson(data);
	}
	public static String buildUserBasicString(BasicSetting data) {
		return gson().toJson(data);
	}
	public static String buildUserPrivacyString(PrivacySetting data) {
		return gson().toJson(data);
	}
	public static String getUerGeo(UserGeo geo) {
		// The single-entry map gives a JSON object with one key, "user-geo", holding the
		// serialized geo object.
		return gson().toJson(Collections.singletonMap("user-geo", geo));
	}
	public static String buildFriendsOffers(ArrayList<FacebookFriendsOffers> data) {
		return gson().toJson(data);
	}

	public static String buildPagesOffersWithExpirationDateToSZ(ArrayList<PlacesWithExpirationDate> data) {
		return gson().toJson(data);
	
	}

}
