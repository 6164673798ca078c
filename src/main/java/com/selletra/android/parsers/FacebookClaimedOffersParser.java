/*
 * Reads a JSON array of posts into FacebookOffer objects that carry only the fb_object_id from
 * each post's attachment. Any exception ends parsing silently, so the list may be partial, or left
 * as it was if the input is not an array.
 */
package com.selletra.android.parsers;

import com.selletra.android.data.models.FacebookOffer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookClaimedOffersParser {
    // JSONObject instance
    private JSONObject json;

    ArrayList<FacebookOffer> offersToReturn = null;
    
    private FacebookOffer offer = null;
    
public void parse (String dataToParse) {
    	
        try {
            JSONArray array = new JSONArray(dataToParse);
            offersToReturn = new ArrayList<FacebookOffer>();
            for(int i = 0; i < array.length(); i++ ) {
            	json = (JSONObject)array.get(i);

            	offer = new FacebookOffer();

            	// A post without an attachment still adds an offer, with no id set.
            	if (!json.isNull("attachment")) {
            		JSONObject attachment = json.getJSONObject("attachment");
            		
            		if (!attachment.isNull("fb_object_id")) {
            			offer.setFacebookId(attachment.getString("fb_object_id"));
            		}
            	}

					offersToReturn.add(offer);
			}	
        }
        catch(Exception e) {}
    }
    
    public FacebookOffer getFacebookOffer() {
		// Throws if parse produced no offers or never ran.
		return offersToReturn.get(0);
	}
	
	public ArrayList<FacebookOffer> getFacebookOffers() {
		return offersToReturn;
	}
}
