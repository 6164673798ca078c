/*
 * Turns JSON comment data into CommentsInfo objects, each with an id, a message, a creation time
 * and a SelletraUser for the author. The input may be either an object whose data field holds the
 * comment array or a bare array. parse tells the two apart, and both paths fill commentsToReturn
 * the same way. Errors inside either path are swallowed, leaving the comments read before the
 * failure.
 */
package com.selletra.android.parsers;

import com.selletra.android.data.models.CommentsInfo;
import com.selletra.android.usersprofiles.SelletraUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookCommentsParser {
    // JSONObject instance
    private JSONObject json;

    ArrayList<CommentsInfo> commentsToReturn = null;
    
    private CommentsInfo comment = null;
    
public void parse (String dataToParse) {
    	
        try {
            // Only this constructor can throw into the catch below, because parseDataObject
            // handles its own exceptions; so an object goes to parseDataObject and anything else
            // is tried as an array.
            new JSONObject(dataToParse);
            parseDataObject(dataToParse);
        }
        catch(Exception e) {
        	parseDataArray(dataToParse);
        }
	}
        
public void parseDataObject (String dataToParse) {
    	
    try {
        JSONArray array = new JSONObject(dataToParse).getJSONArray("data");
        // The list is replaced only once the data array is found, so a missing data field keeps
        // the previous list.
        commentsToReturn = new ArrayList<CommentsInfo>();
        for(int i = 0; i < array.length(); i++ ) {
        	json = (JSONObject)array.get(i);
 
        	comment = new CommentsInfo();
 
        	if (!json.isNull("id")) {
        		comment.setId(json.getString("id"));
        	}
        	
        	if (!json.isNull("message")) {
        		comment.setMessage(json.getString("message"));
        	}
        	
        	if (!json.isNull("from")) {
        		JSONObject jsonLoc = json.getJSONObject("from");
        		SelletraUser user = new SelletraUser();
        		
        		if (!jsonLoc.isNull("id")) {
        			comment.setUserId(jsonLoc.getString("id"));
        			user.setUserId(jsonLoc.getString("id"));
        		}
        		if (!jsonLoc.isNull("name")) {
        			user.setFirstName(jsonLoc.getString("name"));
        		}
        		
        		String pic = "https://graph.facebook.com/{Facebook-Id}/picture?type=square";
        		// Reads id without the null check used above, so a from block with no id throws
        		// here, which stops the loop and keeps the comments already added.
        		pic = pic.replace("{Facebook-Id}", jsonLoc.getString("id"));
        		user.setPictureURL(pic);
        		
        		comment.setUserInfo(user);
        	}
        	
        	if (!json.isNull("created_time")) {
        		// The creation time is stored as the raw string, with no conversion.
        		comment.setDateCreated(json.getString("created_time"));
        	}

        	commentsToReturn.add(comment);
        }
    }
    catch(Exception e) {}
}

/**
 * Same per-comment reading as parseDataObject, used for input that is a top-level array.
 */
public void parseDataArray (String dataToParse) {
	
    try {
        JSONArray array = new JSONArray(dataToParse);
        commentsToReturn = new ArrayList<CommentsInfo>();
        for(int i = 0; i < array.length(); i++ ) {
        	json = (JSONObject)array.get(i);
 
        	comment = new CommentsInfo();
 
        	if (!json.isNull("id")) {
        		comment.setId(json.getString("id"));
        	}
        	
        	if (!json.isNull("message")) {
        		comment.setMessage(json.getString("message"));
        	}
        	
        	if (!json.isNull("from")) {
        		JSONObject jsonLoc = json.getJSONObject("from");
        		SelletraUser user = new SelletraUser();
        		
        		if (!jsonLoc.isNull("id")) {
        			comment.setUserId(jsonLoc.getString("id"));
        			user.setUserId(jsonLoc.getString("id"));
        		}
        		if (!jsonLoc.isNull("name")) {
        			user.setFirstName(jsonLoc.getString("name"));
        		}
        		
        		String pic = "https://graph.facebook.com/{Facebook-Id}/picture?type=square";
        		pic = pic.replace("{Facebook-Id}", jsonLoc.getString("id"));
        		user.setPictureURL(pic);
        		
        		comment.setUserInfo(user);
        	}
        	
        	if (!json.isNull("created_time")) {
        		comment.setDateCreated(json.getString("created_time"));
				}
        	
        	commentsToReturn.add(comment);
        }
    }
    catch(Exception e) {}
}
	
	public CommentsInfo getFacebookComment() {
		// Throws if no comment was parsed.
		return commentsToReturn.get(0);
	}
	
	public ArrayList<CommentsInfo> getFacebookComments() {
		return commentsToReturn;
	}
}
