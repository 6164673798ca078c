/*
 * Reads a JSON array of friends' posts into FriendStreamOffer objects. Each wraps a FacebookOffer
 * holding the attachment's fb_object_id and the post's source_id as owner, and carries the post
 * time as its action date. Any exception ends parsing silently, leaving the offers read so far.
 */
package com.selletra.android.parsers;

import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.FriendStreamOffer;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookFriendsClaimedOffersParser {
    // JSONObject instance
    private JSONObject json;

    ArrayList<FriendStreamOffer> offersToReturn = null;
    
    private FacebookOffer offer = null;
    private FriendStreamOffer streamOffer = null;
    
public void parse (String dataToParse) {
    	
        try {
            JSONArray array = new JSONArray(dataToParse);
            offersToReturn = new ArrayList<FriendStreamOffer>();
            for(int i = 0; i < array.length(); i++ ) {
            	json = (JSONObject)array.get(i);

            	offer = new FacebookOffer();
            	streamOffer = new FriendStreamOffer();

            	if (!json.isNull("attachment")) {
            		JSONObject attachment = json.getJSONObject("attachment");
            		
            		if (!attachment.isNull("fb_object_id")) {
            			offer.setFacebookId(attachment.getString("fb_object_id"));
            		}
            	}
            	
            	if (!json.isNull("created_time")) {
					// created_time is read as seconds and multiplied by 1000 for Date's
					// milliseconds, so "1500" becomes 1500000 ms; a non-numeric value throws and
					// stops the loop.
					streamOffer.setActionDate(new Date((Long.parseLong(json.getString("created_time")) * 1000 )));
				}
            	
            	if (!json.isNull("source_id")) {
            		offer.setOwnerId(json.getString("source_id"));
            	}
            	
            	streamOffer.setOfferMessage(offer);
					offersToReturn.add(streamOffer);
			}	
        }
        catch(Exception e) {}
    }
    
    public FriendStreamOffer getFacebookOffer() {
		// Throws when no offers were parsed.
		return offersToReturn.get(0);
	}
	
	public ArrayList<FriendStreamOffer> getFacebookOffers() {
		return offersToReturn;
	}
}
