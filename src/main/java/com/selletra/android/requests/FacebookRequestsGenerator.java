/*
 * Builds query strings in Facebook's FQL syntax for offers, pages, places, stream posts and
 * friends; each static method returns one string and nothing is sent here. The methods share no
 * state and can be called in any order. Most of them turn a list of ids into an IN (...) clause,
 * either quoted ('a','b') or unquoted (a,b), choosing the separator by comparing an element's
 * indexOf with the first or last position. The filter clauses use now(), which counts in seconds,
 * so time spans are written in seconds.
 */
package com.selletra.android.requests;

import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.FacebookPage;

import java.util.ArrayList;
import java.util.List;

public class FacebookRequestsGenerator {
	/**
	 * Example: ["10","20"] gives IN ('10','20') AND expiration_time > now() LIMIT 50. With a null
	 * list only the prefix ending in "IN (" comes back.
	 */
	public static String getFacebookNearbyOffersInfoFromIds(List<String> offersIds) {
		String query ="SELECT id, title, owner_id, image_url, created_time, expiration_time, terms, claim_limit FROM offer WHERE id IN (";
		if(offersIds!=null){
			for(String str: offersIds){
				if(offersIds.indexOf(str)==0){
					query+="'"+str;
				}else{
					// An empty string is skipped only after the first position; a first element
					// that is empty still opens the list with a bare quote.
					if(!str.equals(""))
						query+="','"+str;
				}
			}
			query+="') AND expiration_time > now() LIMIT 50";
		}
		return query;
	}
	
	/**
	 * Each page contributes its parent id when it has one, else its own Facebook id, so a page
	 * with parent "p1" is listed as 'p1'; LIMIT 0, 100 reads at most 100 rows from the first.
	 */
	public static String getFacebookNearbyOffersInfo(ArrayList<FacebookPage> nearbyPages) {
		String query ="SELECT id, title, owner_id, image_url, created_time, expiration_time, terms, claim_limit FROM offer WHERE owner_id IN (";
		if(nearbyPages!=null){
			for(FacebookPage page: nearbyPages){
				if(nearbyPages.indexOf(page)!=0){
					if(page.getParent_id().equals(""))
						query+="','"+page.getFacebookId();
					else
						query+="','"+page.getParent_id();
				}else{
					if(page.getParent_id().equals(""))
						query+="'"+page.getFacebookId();
					else
						query+="'"+page.getParent_id();				}
			}
			query+="') AND expiration_time > now() LIMIT 0, 100";
		}
		return query;
	}
	
	/**
	 * Builds the same quoted list and filters as getFacebookNearbyOffersInfo, with the
	 * first-element test written the other way round.
	 */
	public static String getFacebookNearbyOffersOfLikedPAges(ArrayList<FacebookPage> likedPages) {
		String query ="SELECT id, title, owner_id, image_url, created_time, expiration_time, terms, claim_limit FROM offer WHERE owner_id IN (";
		if(likedPages!=null){
			for(FacebookPage page: likedPages){
				if(likedPages.indexOf(page) == 0){
					if(page.getParent_id().equals(""))
						query+="'"+page.getFacebookId();
					else
						query+="'"+page.getParent_id();
					
				}else{
					if(page.getParent_id().equals(""))
						query+="','"+page.getFacebookId();
					else
						query+="','"+page.getParent_id();
				}
			}
			query+="') AND expiration_time > now() LIMIT 0, 100";
		}
		return query;
	}
	
	/**
	 * Ids go in unquoted. The first id is written before the loop and again inside it, so pages
	 * a,b give IN(a,a,b); a repeated IN value does not change which rows match. A null or empty
	 * list leaves the query ending at "IN(".
	 */
	public static String getFacebookPagesFromIds(List<FacebookPage> pageIds){
		String query ="SELECT page_id, name, fan_count, type, phone,pic_cover,location,checkins,pic FROM page WHERE page_id IN(";
		if(pageIds != null && !pageIds.isEmpty()){
			query+=pageIds.get(0).getFacebookId();
			for (FacebookPage facebookPage : pageIds) {
				query+=","+facebookPage.getFacebookId();
			}
			query+=")";
		}
		return query;
	}
	
	public static String searchForNarbyPagesContains(String contains, String latitude, String longtitude, String distance){
		// Latitude and longitude go in as quoted strings and distance as a bare number;
		// strpos(...) >= 0 keeps places whose name contains the given text anywhere.
		String query ="SELECT page_id FROM place WHERE distance(latitude,longitude, '" + latitude+"','"+longtitude+"') <"+distance+" AND strpos(name, '"+contains+"') >= 0";
		return query;
	}
	
	/**
	 * Ids are joined unquoted. Empty ids and ids containing ":" are left out. A comma follows
	 * every id except the one found at the last index, so ["1","2","3"] becomes IN (1,2,3); when
	 * the last id is left out, the comma it leaves at the end is dropped.
	 */
	public static String getAllNearbyFacebookOffers(List<String> pagesIds, int limit, int offset){
		String query = "SELECT id, title, owner_id, image_url, created_time, expiration_time, terms, claim_limit FROM offer WHERE owner_id IN (";
		for(String str: pagesIds){
			if(!str.equals("") && !str.contains(":")){
				if(pagesIds.indexOf(str)==pagesIds.size()-1){
					query+=str;
				}else{
					query+= str +",";
				}
			}
		}
		if(query.endsWith(","))
			query = query.substring(0, query.length()-1);
		// limit and offset page through the results: limit 20 with offset 40 returns rows 41 to
		// 60.
		query+=") AND expiration_time > now() LIMIT "+limit+" OFFSET "+offset;
		return query;
	}
	
	/**
	 * Same unquoted join as getAllNearbyFacebookOffers but with no filtering of empty or
	 * ":"-containing ids. It keeps offers created in the last 3*24*3600 = 259200 seconds (three
	 * days), newest first.
	 */
	public static String getRecentNearbyFacebookOffers(List<String> pagesIds, int limit, int offset){
		String query = "SELECT id, title, owner_id, image_url, created_time, expiration_time, terms, claim_limit FROM offer WHERE owner_id IN (";
		for(String str: pagesIds){
			if(pagesIds.indexOf(str)==pagesIds.size()-1){
				query+=str;
			}else{
				query+= str +",";
			}
		}
		query+=")AND created_time >= (now() - 3*24*3600) ORDER BY created_time desc LIMIT "+limit+" OFFSET "+offset;
		return query;
	}
	
	/**
	 * Keeps offers whose expiration_time is no more than 259200 seconds (three days) past now(),
	 * ordered so the soonest to expire come first.
	 */
	public static String getExpiringNearbyFacebookOffers(List<String> pagesIds, int limit, int offset){
		String query = "SELECT id, title, owner_id, image_url, created_time, expiration_time, terms, claim_limit FROM offer WHERE owner_id IN (";
		for(String str: pagesIds){
			if(pagesIds.indexOf(str)==pagesIds.size()-1){
				query+=str;
			}else{
				query+= str +",";
			}
		}
		query+=")AND expiration_time <= (now() + 3*24*3600) ORDER BY expiration_time LIMIT "+limit+" OFFSET "+offset;
		return query;
	}
	
	/**
	 * Returns places for the pages the current user follows, plus places for the parent pages of
	 * those followed pages, joined with OR.
	 */
	public static String getFacebookLikedPages(){
		String query = "SELECT page_id, name, latitude,pic_big, longitude FROM place WHERE page_id IN"
				+ "(SELECT page_id FROM page WHERE page_id IN (SELECT target_id "
				+ "FROM connection WHERE source_id=me() AND target_type=\"Page\" AND is_following=1)) OR page_id IN"
				+ "(SELECT parent_page FROM page WHERE page_id IN (SELECT target_id "
				+ "FROM connection WHERE source_id=me() AND target_type=\"Page\" AND is_following=1))";
		return query;
	}
	
	/**
	 * last is an exclusive lower bound on created_time in seconds; only the user's own posts with
	 * an attached object and both marker texts are matched, up to 100.
	 */
	public static String getUserFacebookClamiedOffers(long last){
		String query = "SELECT post_id, attachment, source_id, target_id,description FROM stream WHERE source_id = me()"
				+ " and attachment.fb_object_id > 0 AND created_time < now() AND created_time > "+last+" "
				+ "AND strpos(attachment.description,\"claimedExpires\") >=0 AND strpos(description,\"claimed an offer from\") >=0  LIMIT 100";
		return query;
		
	}
	
	public static String getFacebookClaimedOffersInfo(ArrayList<FacebookOffer> claimedOffersIds){
		// The prefix already ends with the opening quote. Each id that is not in the last position
		// is followed by "','" and the last one is written bare, so ids x,y give IN ('x','y').
		String query ="SELECT id, title, owner_id, image_url, created_time, expiration_time, terms, claim_limit FROM offer WHERE id IN ('";
		if(claimedOffersIds != null){
			for (FacebookOffer facebookOffer : claimedOffersIds) {
				if(claimedOffersIds.indexOf(facebookOffer)!=claimedOffersIds.size()-1){
					if(!facebookOffer.getFacebookId().equals(""))
						query+=facebookOffer.getFacebookId() + "','";
				}else{
					if(!facebookOffer.getFacebookId().equals(""))
						query+=facebookOffer.getFacebookId(); 
				}
			}
			query+="') AND expiration_time > now() LIMIT 100";
		}
		
		return query;
	}
	
	public static String getFacebookFriendsRandomly(int count){
		String query = " SELECT uid, first_name, last_name FROM user WHERE uid IN ("
					+ " SELECT uid2 FROM friend WHERE uid1 = me()) ORDER BY rand() limit "+count;
		return query;
	}
	
	public static String getFriendOffersReuqest(String friendId){
		// friendId is written unquoted and matches posts that shared or claimed an offer and carry
		// the claimedExpires marker in their attachment.
		String query = "select attachment,source_id, target_id,description, created_time FROM stream WHERE source_id= "+friendId+" "
					+ "and strpos(attachment.description,'claimedExpires')>=0 and (strpos(description,'shared an offer from') >=0 or "
					+ "strpos(description, 'claimed an offer from') >= 0 ) LIMIT 100";
		return query;
		
	}
	
	public static String getFacebookLikedPagesWithSpesificCataegories() {
		// Limits the user's fanned pages to the fixed set of page types listed below.
		String query = "SELECT name, location, page_id,pic_cover FROM page WHERE page_id in ( SELECT page_id FROM page_fan where uid = me() "
				+ "AND type in ('FOOD/BEVERAGES', 'LOCAL BUSINESS', 'COFFEE SHOP', 'RESTAURANT/CAFE', 'FOOD/GROCERY', 'VITAMINS/SUPPLEMENTS', "
				+ "'WINE/SPIRITS', 'BAR', 'CLOTHING', 'BABY GOODS/KIDS GOODS', 'BAGS/LUGGAGE', 'JEWELRY/WATCHES', 'FURNITURE', "
				+ "'RETAIL AND CONSUMER MERCHANDISE', 'SHOPPING/RETAIL', 'GAMES/TOYS', 'HEALTH/BEAUTY', 'HEALTH/MEDICAL/PHARMACEUTICALS', "
				+ "'HEALTH/MEDICAL/PHARMACY', 'PRODUCT/SERVICE', 'MOVIE THEATER', 'MOVIES/MUSIC', 'MUSEUM/ART GALLERY', 'BUSINESS SERVICES', "
				+ "'CAMERA/PHOTO', 'CARS', 'AIRPORT', 'AUTOMOBILES AND PARTS', 'AUTOMOTIVE', 'ARTIST', 'ARTS/ENTERTAINMENT/NIGHTLIFE', "
				+ "'BANK/FINANCIAL INSTITUTION', 'BANK/FINANCIAL SERVICES', 'COMPUTERS', 'COMPUTERS/TECHNOLOGY', 'CONSULTING/BUSINESS SERVICES',"
				+ " 'ENGINEERING/CONSTRUCTION', 'EVENT PLANNING/EVENT SERVICES', 'SPORTS VENUE', 'SPORTS/RECREATION/ACTIVITIES', "
				+ "'PROFESSIONAL SERVICES', 'PET SERVICES', 'BOOK STORE'))";
		 return query;
	}
	
	public static String getFacebookLikedPagesDataFormStream(ArrayList<FacebookPage> likedPages){
		String query = "select attachment, source_id, likes.count, created_time, message FROM stream WHERE source_id in (";
		for(FacebookPage page: likedPages){
			query+=page.getFacebookId() + ",";
		}
		// Drops the comma that follows the last id in the loop, so pages a,b give source_id in
		// (a,b).
		query = query.substring(0, query.length()-1);
		query+=") and strlen(message) > 0 and attachment.fb_object_type = 'photo' ORDER BY created_time DESC LIMIT 100";
		return query;
	}
	
	public static String getFacebookLikedPagesDataFromStream(String pageID, long lastPostTime){
		// lastPostTime goes in quoted and acts as an exclusive lower bound; at most 25 photo posts
		// with text come back, newest first.
		String query = "select attachment, source_id, likes.count, created_time, message FROM stream WHERE source_id ="+pageID+" "
				+ "and strlen(message) > 0 and attachment.fb_object_type = 'photo' and created_time > '"+lastPostTime+"' "
				+ " ORDER BY created_time DESC LIMIT 25";
		return query;
	}
	
	public static String getFacebookPageOffers(String pageId, int limit){
		// pageId is written unquoted and only offers not yet expired are returned, up to limit.
		String query = "SELECT id, title, owner_id, image_url, created_time, terms, expiration_time, claim_limit FROM offer WHERE owner_id ="+pageId+" AND "
					+ "expiration_time > now() LIMIT "+limit;
		return query;
		
	}
	
	public static String getFacebookPagePosts(String pageId, int limit){
		// posts from the last 7 days, in seconds as Facebook expects
		long lastPostDay = System.currentTimeMillis()-7*24*3600*1000;
		// 7*24*3600*1000 is 604800000, which still fits in an int; dividing by 1000 turns
		// milliseconds into whole seconds to compare with created_time.
		long lastFBTime = lastPostDay / 1000;
		String query = "select post_id, attachment, source_id, likes.count, created_time, message FROM stream WHERE source_id = "+pageId+" and "
					+ "strlen(message) > 0 and attachment.fb_object_type = 'photo' and created_time > "+lastFBTime+" ORDER BY created_time DESC LIMIT "+limit;
		return query;
	}
}
