/*
 * Reads a JSON array of offers into FacebookOffer objects, copying id, title, terms, owner, image
 * URL, claim limit and two timestamps. Each offer is marked with the caller's newly-added flag.
 * Unlike the other parsers here, a failure is logged as a warning under LOG_TAG before parsing
 * stops with the offers read so far.
 */
package com.selletra.android.parsers;

import android.util.Log;

import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.FacebookPage;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookOffersParser {
	/**
	 * Set in the static block at the end: an empty string followed by the Class object, which
	 * prints as "class com.selletra.android.parsers.FacebookOffersParser".
	 */
	private static final String LOG_TAG;
    
    // JSONObject instance
    private JSONObject json;

    ArrayList<FacebookOffer> offersToReturn = null;
    
    private FacebookOffer offer = null;
    
public void parse (String dataToParse, boolean addAnimationFlag) {
    	
        try {
            JSONArray array = new JSONArray(dataToParse);
            offersToReturn = new ArrayList<FacebookOffer>();
            for(int i = 0; i < array.length(); i++ ) {
            	json = (JSONObject)array.get(i);
 
            	offer = new FacebookOffer();

            	if (!json.isNull("id")) {
            		offer.setFacebookId(json.getString("id"));
            	}
            	
            	if (!json.isNull("title")) {
            		offer.setTitle(json.getString("title"));
            	}
            	
            	if (!json.isNull("terms")) {
            		offer.setTerms(json.getString("terms"));
            	}
            	
            	if (!json.isNull("owner_id")) {
            		// owner_id fills both the owner id and the owner's Facebook id.
            		offer.setOwnerId(json.getString("owner_id"));
            		offer.setOwnerFacebookId(json.getString("owner_id"));
            		
            		FacebookPage page = new FacebookPage();
            		page.setFacebookId(json.getString("owner_id"));
            	}
            	
            	if (!json.isNull("image_url")) {
            		offer.setImageUrl(json.getString("image_url"));
            	}
            	
            	if (!json.isNull("created_time")) {
            		// Timestamps are read as seconds and scaled by 1000 to milliseconds, so "60"
            		// gives 60000 ms after the epoch.
            		offer.setCreatedTime(new Date((Long.parseLong(json.getString("created_time")) * 1000 )));
            	}
            	
            	if (!json.isNull("expiration_time")) {
            		offer.setExpirationTime(new Date((Long.parseLong(json.getString("expiration_time")) * 1000 )));
            	}
            	
            	if (!json.isNull("claim_limit")) {
            		// The value is read as a string and then parsed, so a non-numeric claim_limit
            		// throws and ends the loop.
            		offer.setClaimLimit(Integer.parseInt(json.getString("claim_limit")));
            	}
            	
            	// The same flag is applied to every offer from this call.
            	offer.setNewlyAdded(addAnimationFlag);

            	offersToReturn.add(offer);
            }	
        }
        catch(Exception e) {
        	Log.w(LOG_TAG, e.getMessage(), e);
        }
    }

		public FacebookOffer getFacebookOffer() {
		// Throws when no offers were parsed.
		return offersToReturn.get(0);
	}
	
	public ArrayList<FacebookOffer> getFacebookOffers() {
		return offersToReturn;
	}

static {
	 LOG_TAG = (new StringBuilder())
 .append("")
.append(FacebookOffersParser.class)
 .toString();
}
}
