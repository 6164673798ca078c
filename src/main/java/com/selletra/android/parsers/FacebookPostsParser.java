/*
 * Converts a JSON array of stream posts into FacebookPost objects. It copies the message, owner
 * id, first attachment image and photo id, creation time and like count, and tags each post with
 * the caller's newlyAdded flag. parse rebuilds postsToReturn, and the getters read it afterwards.
 */
package com.selletra.android.parsers;

import android.util.Log;

import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.data.models.FacebookPost;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookPostsParser {

	ArrayList<FacebookPost> postsToReturn = null;
	private JSONObject json;
	private FacebookPost post= null;

	public FacebookPostsParser()
	{

	}
	
	public void parse(String dataToParse, boolean newlyAdded)
	{
		try
		{
			JSONArray jsonArray= new JSONArray(dataToParse);
			postsToReturn = new ArrayList<FacebookPost>();
			
			for(int i=0; i< jsonArray.length(); i++)
			{
				json=(JSONObject) jsonArray.get(i);
				post= new FacebookPost();
				
				if(!json.isNull("message")){
					post.setTitle(json.getString("message"));
				}
				
				if(!json.isNull("source_id")){
					post.setOwnerId(json.getString("source_id"));
					post.setOwnerFacebookId(json.getString("source_id"));
					FacebookPage page= new FacebookPage();
					page.setFacebookId(json.getString("source_id"));
				}
				
				if(!json.isNull("attachment")){
					JSONObject attachment= json.getJSONObject("attachment");
					
					if(!attachment.isNull("media")){
						JSONArray media= attachment.getJSONArray("media");
						
						// Only the first media entry is used. An empty media array throws here and
						// ends the whole parse, keeping the posts already added.
						if(!((JSONObject)media.get(0)).isNull("src")){
							post.setImageUrl(((JSONObject)media.get(0)).getString("src"));
						}
						
						if(!((JSONObject)media.get(0)).isNull("photo")){
							JSONObject photo= ((JSONObject)media.get(0)).getJSONObject("photo");
							
							if(!photo.isNull("fbid")){
								post.setFacebookId(photo.getString("fbid"));
							}
						}
						
					}
				}
				
				if(!json.isNull("created_time")){
					// created_time is in seconds
					post.setCreatedTime(new Date(Long.parseLong(json.getString("created_time")) * 1000));
				}
				
				// Has its own try, so a likes value that is not an object with a numeric count
				// only leaves the like count unset instead of aborting the parse.
				try{
					if(!json.isNull("likes")){
						JSONObject likes= json.getJSONObject("likes");
						
						if(!likes.isNull("count")){
							post.setLikeCount(likes.getLong("count"));
						}
					}
				}catch(Exception e){
					
				}
				
				post.setNewlyAdded(newlyAdded);
				
				postsToReturn.add(post);
			}
		}
		catch(Exception e)
		{
			// Any other failure stops the loop; posts added before it remain in the list.
			Log.d("Na", e.getMessage());
		}
	}
	
	/**
	 * Needs a prior parse that produced at least one post.
	 */
	public FacebookPost getFacebookPost()
	{
		return postsToReturn.get(0);
	}
	
	public ArrayList<FacebookPost> getFacebookPosts()
	{
		return postsToReturn;
	}
}
