/*
 * Static helpers that deserialize server JSON into the app's model types with one shared Gson
 * instance. Each method converts the text to one type and returns null when an exception is
 * thrown, so callers must treat null as failure. parseFacebookPlaces and parsePinFeedItemsData
 * also post-process the result to add profile picture URLs. parsePinFeedItemsData additionally
 * fills friend lists that arrive as JSON strings and converts them into SelletraUser lists.
 */
package com.selletra.android.parsers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.selletra.android.data.models.Auth;
import com.selletra.android.data.models.BasicSetting;
import com.selletra.android.data.models.FacebookFreind;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.data.models.Freind;
import com.selletra.android.data.models.NotificationsMessage;
import com.selletra.android.data.models.PinShoppingWallItem;
import com.selletra.android.data.models.PrivacySetting;
import com.selletra.android.data.models.ShoppingWallItem;
import com.selletra.android.usersprofiles.SelletraUser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GsonResponseParser 
{
	/**
	 * Created lazily on first use and reused by every helper. Dates are read as
	 * yyyy-MM-dd'T'HH:mm:ss.SSSZ, i.e. with milliseconds and a numeric zone offset such as +0000.
	 */
	private static Gson gson;

	private static Gson gson()
	{
		if (gson == null)
		{
			GsonBuilder gsonBuild = new GsonBuilder();
			gsonBuild.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			gson = gsonBuild.create();
		}
		return gson;
	}

	public static Auth parseUserRegisterRequest(String gasonData)
	{
		
		Auth userToReturn = null;
		try
		{
			userToReturn = gson().fromJson(gasonData, Auth.class);
		}
		catch (Exception e) 
		{
		}
		return userToReturn;
	}

	public static BasicSetting parseUserBasicSetting(String gasonData)
	{
		BasicSetting userBasicSetting = null;
		try
		{
			userBasicSetting = gson().fromJson(gasonData, BasicSetting.class);
		}
		catch (Exception e) 
		{
		}
		return userBasicSetting;
	}

	public static PrivacySetting parseUserPrivacySetting(String gasonData)
	{
		PrivacySetting userPrivacySetting = null;
		try
		{
			userPrivacySetting = gson().fromJson(gasonData, PrivacySetting.class);
		}
		catch (Exception e) 
		{
		}
		return userPrivacySetting;
	}

	public static ArrayList<FacebookOffer> parseUserClaimedOfferData(String gasonData)
	{
		ArrayList<FacebookOffer> UserOfferData = null;
		try
		{
			// The TypeToken keeps the element type past erasure. Gson builds an ArrayList for a
			// List target, which is why the result fits the ArrayList variable.
			Type listType = new TypeToken<List<FacebookOffer>>() {}.getType();
			UserOfferData = gson().fromJson(gasonData, listType);
		}
		catch (Exception e) 
		{
		}
		return UserOfferData;
	}

	public static ArrayList<ShoppingWallItem> parseFeedItemsData(String gasonData)
	{
		ArrayList<ShoppingWallItem> ShoppingWallData = null;
		try
		{
			Type listType = new TypeToken<List<ShoppingWallItem>>() {}.getType();
			ShoppingWallData = gson().fromJson(gasonData, listType);
		}
		catch (Exception e) 
		{
		}
		return ShoppingWallData;
	}

	public static FacebookOffer parseOfferDetailsData(String gasonData)
	{
		FacebookOffer OfferData = null;
		try
		{
			OfferData = gson().fromJson(gasonData, FacebookOffer.class);
		}
		catch (Exception e) 
		{
		}
		return OfferData;
	}

	public static List<Map<String, String>> parseServerPlaces(String gasonData)
	{
		List<Map<String, String>> data = null;
		try
		{
			// Each array element becomes a map from its keys to string values.
			Type listType = new TypeToken<List<Map<String, String>>>(){}.getType();
			data = gson().fromJson(gasonData, listType);
		}
		catch (Exception e) {
		}
		return data;
	}

	public static ArrayList<FacebookPage> parseFacebookPlaces(String gasonData)
	{
		ArrayList<FacebookPage> data = null;
		try
		{
			Type listType = new TypeToken<List<FacebookPage>>() {}.getType();
			data = gson().fromJson(gasonData, listType);
			
			// Any exception in this loop sends control to the catch, which discards the whole
			// list. Callers get either every page with a picture or null.
			for(FacebookPage page: data){
				String pic = "https://graph.facebook.com/{Facebook-Id}/picture?type=square";
				pic = pic.replace("{Facebook-Id}", page.getFacebookId());
				page.setPicture(pic);
			}
		}
		catch (Exception e) 
		{
			data = null;
		}
		return data;
	}

	public static ArrayList<Freind> parseFacebookFriends(String gasonData)
	{
		ArrayList<Freind> data = null;
		try
		{
			// Elements are deserialized with the FacebookFreind type even though the variable is
			// typed as a list of Freind.
			Type listType = new TypeToken<List<FacebookFreind>>() {}.getType();
			data = gson().fromJson(gasonData, listType);
		}
		catch (Exception e) 
		{
		}
		return data;
	}

	public static FacebookPage parseFacebookPlace(String gasonData)
	{
		FacebookPage data = null;
		try
		{
			data = gson().fromJson(gasonData, FacebookPage.class);
		}
		catch (Exception e) 
		{
		}
		return data;
	}
	
	public static NotificationsMessage parseNotificationMessage(String gasonData)
	{
		NotificationsMessage data = null;
		try
		{
			data = gson().fromJson(gasonData, NotificationsMessage.class);
		}
		catch (Exception e) 
		{
		}
		return data;
	}
	
	@SuppressWarnings("unchecked")
	public static ArrayList<PinShoppingWallItem> parsePinFeedItemsData(String gasonData)
	{
		ArrayList<PinShoppingWallItem> PinShoppingWallData = null;
		try
		{
			// This first pass maps the item fields. The second pass below walks the same text with
			// org.json and relies on index i matching the Gson list's order and length.
			Type listType = new TypeToken<List<PinShoppingWallItem>>() {}.getType();
			PinShoppingWallData = gson().fromJson(gasonData, listType);
			
			// Friend lists are nested as strings, so they are parsed separately
			JSONArray array= new JSONArray(gasonData);
			
			for(int i=0; i< array.length(); i++){
				JSONObject obj= (JSONObject) array.get(i);
				
				ArrayList<Freind> toSet= null;
				
				if(!obj.isNull("usersClaimedOffer")){
					listType = new TypeToken<List<Freind>>() {}.getType();
					// The field's value is itself JSON text, so getString retrieves it and Gson
					// parses that text as a list of Freind.
					toSet= gson().fromJson(obj.getString("usersClaimedOffer"), listType);
					PinShoppingWallData.get(i).setFollowedClaimedOffer(toSet);
				}
				
				if(!obj.isNull("usersSharedOffer")){
					listType = new TypeToken<List<Freind>>() {}.getType();
					toSet= gson().fromJson(obj.getString("usersSharedOffer"), listType);
					PinShoppingWallData.get(i).setFollowedSharedOffer(toSet);
				}
				
				if(!obj.isNull("usersLikedOffer")){
					listType = new TypeToken<List<Freind>>() {}.getType();
					toSet= gson().fromJson(obj.getString("usersLikedOffer"), listType);
					PinShoppingWallData.get(i).setFollowedLikedOffer(toSet);
				}
			}
			
			FacebookPage page;
			
			for(PinShoppingWallItem item: PinShoppingWallData)
			{
				// Each item gets a page for its store with a 50x50 picture. For store id 42 the
				// placeholder becomes 42 and &width=50&height=50 is appended.
				page= new FacebookPage();
				page.setFacebookId(item.getStoreFbId());
				String pic = "https://graph.facebook.com/{Facebook-Id}/picture?type=square";
				pic = pic.replace("{Facebook-Id}", item.getStoreFbId());
				pic = pic +"&width=50&height=50";
				page.setPicture(pic);
				item.setFeedPage(page);
				
				// Each of the three Freind lists becomes a SelletraUser list with id, first and
				// last name, and a 50x50 picture. A missing or empty list yields an empty list,
				// never null.
				ArrayList<SelletraUser> users= new ArrayList<SelletraUser>();
				if(item.getFollowedSharedOffer()!= null && item.getFollowedSharedOffer().size()!=0){
					for(Freind f: item.getFollowedSharedOffer()){
						SelletraUser user= new SelletraUser();
						user.setUserId(f.getFacebookId());
						user.setFirstName(f.getFirstName());
						user.setLastName(f.getLastName());
						pic = "https://graph.facebook.com/{Facebook-Id}/picture?type=square";
						pic = pic.replace("{Facebook-Id}", f.getFacebookId());
						pic = pic +"&width=50&height=50";
						user.setPictureURL(pic);
						
						users.add(user);
					}
				}
				item.setUsersSharedOffer(users);
				
				
				users= new ArrayList<SelletraUser>();
				if(item.getFollowedClaimedOffer()!= null && item.getFollowedClaimedOffer().size()!= 0){
					for(Freind f: item.getFollowedClaimedOffer()){
						SelletraUser user= new SelletraUser();
						user.setUserId(f.getFacebookId());
						user.setFirstName(f.getFirstName());
						user.setLastName(f.getLastName());
						pic = "https://graph.facebook.com/{Facebook-Id}/picture?type=square";
						pic = pic.replace("{Facebook-Id}", f.getFacebookId());
						pic = pic +"&width=50&height=50";
						user.setPictureURL(pic);
						
						users.add(user);
					}
				}
				item.setUsresClaimedOffer(users);
				
				users= new ArrayList<SelletraUser>();
				if(item.getFollowedLikedOffer()!= null && item.getFollowedLikedOffer().size()!= 0){
					for(Freind f: item.getFollowedLikedOffer()){
						SelletraUser user= new SelletraUser();
						user.setUserId(f.getFacebookId());
						user.setFirstName(f.getFirstName());
						user.setLastName(f.getLastName());
						pic = "https://graph.facebook.com/{Facebook-Id}/picture?type=square";
						pic = pic.replace("{Facebook-Id}", f.getFacebookId());
						pic = pic +"&width=50&height=50";
						user.setPictureURL(pic);
						
						users.add(user);
					}
				}
				item.setUsresLikedOffer(users);
			}
			
		}
		catch (Exception e) 
		{
			// Any failure in either pass returns null rather than a partly processed list.
			PinShoppingWallData = null;
		}
		return PinShoppingWallData;
	}
	
}
