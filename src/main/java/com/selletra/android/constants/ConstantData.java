/*
 * Gathers app-wide constants: flags, request limits, content types, intent and bundle keys, cell
 * ids, and a few mutable globals for search radius, position and request time. The nested
 * HTTPResponseCodes class holds the codes that connection code puts into responses. It includes
 * client-side codes outside the HTTP range for failures that never reached the server.
 * FacebookPermissions keeps fixed permission lists plus the list last granted and the time it was
 * recorded, which canUpdate compares with the clock.
 */
package com.selletra.android.constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConstantData {

	public static final boolean   IS_DEBUG_MODE = false;
	public static final boolean   NETWORK_DEBUG_ENBLED = false;
	/**
	 * Milliseconds: 30 * 1000 = 30000, thirty seconds.
	 */
	public static final long   NEARBY_OFFERS_REQUEST_TIMEOUT = 30 * 1000;

	//Google Analytics static data	
	public static final String   UA_ID = "UA-00000000-0";
	public static final String   APPLICATION_VERSION_TO_USER = "Version 2.1";
	public static final String   APPLICATION_VERSION_TO_GOOGLE_ANALYTICS = " Android v:2.1";
	public static final String   SHOOPZOOKY_WEBSITE_URL = "www.dealhub.example";
	public static final String   SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String   SHOOPZOOKY_USER = "selletra-user";

	public static final int ADD_COMMENT = 1010;
	
	//connection
	public static final int   OFFERS_REQUEST_LIMIT = 20;
	public static final int   FACEBOOK_PAGE_POSTS_REQUEST_LIMIT = 25;
	public static final int   FACEBOOK_PAGE_OFFERS_REQUEST_LIMIT = 25;
	/**
	 * 1 * 60 * 60 = 3600 with no factor of 1000, so unlike the millisecond values here this is one
	 * hour counted in seconds.
	 */
	public static final long  LAST_HOUR_REQUEST_TIME = 1 * 60 * 60;
	public static final int   LIMIT = 100;
	
	public static final int   FOLLOWINGS_REQUEST_LIMIT = 10;
	public static final int   FOLLOWERS_REQUEST_LIMIT = 10;
	public static final int   FOLLOWED_STORES_REQUEST_LIMIT = 10;
	
	public static final int   SHOPPING_WALL_REQUEST_LIMIT = 20;
	
	//Content Types
	public static final String CONTENT_TYPE_TEXT_PLAIN = "text/plain";
	/**
	 * Sent by PutConnectionAdapter as the Content-Type header and as the entity type.
	 */
	public static final String CONTENT_TYPE_TEXT_XML = "text/xml; charset=utf-8";
	public static final String  TEXT_HTML ="text/html";
	
	//Patterns
	public static final String  MAILTO = "mailto";
	public static final String  MAILTO_WITH_2PINTS = "mailto:";

	//info data
	public static final int OFFER_SHARE = 2020;
	public static final String OFFER_INFO = "offer-info";
	public static final String COMMENT_INF = "comment-info";
	public static final String SELLETRA_AUTH = "selletra-auth";
	public static final String ACCESS_TOKEN = "access_token";


	//Global static data
	public static final String   SELLETRA_DEBG_TAG = "selletra";
	public static final String   SHOOPZOOKY_COPYRIHTS = "©2013 Dealhub, Inc.";


	public static final String   FACEBOOK_IMAGE_URL = "https://graph.facebook.com/{Facebook-Id}/picture?type=square";
	/**
	 * The exact token inside FACEBOOK_IMAGE_URL that a caller replaces with an id to get that
	 * profile's square picture.
	 */
	public static final String   FACEBOOK_ID_WITH_PRACITS = "{Facebook-Id}";

	public static final String   URL_TO_LOAD = "url-to-load";
	public static final String   URL_TO_LOAD_INTENT = "url-to-load-intent";
	public static final String   VIEW_NAME = "view-name";
	/**
	 * Taken from the running system, so the separator that PutConnectionAdapter puts back between
	 * response lines depends on the platform.
	 */
	public static final String   NL = System.getProperty("line.separator");
	public static final String   Data = "data";
	public static final String   _2PINTS = ":";
	public static final String   FROM_SETTING = "from-settings";
	public static final String   FACBOOK_PAGE = "facebook-page";
	public static final String   EXPIRED_OFFER = "expired-offer";
	/**
	 * Declared as Object, so it cannot go where a String is required without a cast; compare it
	 * with equals.
	 */
	public static final Object   FA_OFFER = "FB_OFFER";
	public static final String   LIST_STORE_POSTS = "list-store-posts";
	public static final String   FACBOOK_OFFERS = "facebook-offers";

	public static final String   FACBOOK_OFFERS_ID = "facebook-offer-id";
	public static final String   LOAD_MORE_POSTS_MATCHIN_MYSHOPPING_LIST = "load-more-posts-matching-my-shopping-list";

	public static final String   FACEBOOK_CLAIMED_OFFERS = "facebook-claimed-offers";
	public static final String   LAST_FACEBOOK_CLAIMED_OFFERS_REQUEST_TIME = "last=facebook-claimed-offers-request-time";
	public static final String   LOAD_MORE_DATA = "load-more-data-cell";
	public static final String   ERROR_CONNECTION_CELL_ID = "error-connection-cell";
	public static final String   EMPTY_CELL_ID = "empty_cell";
	public static final String   MAP_CELL_ID = "map-cell-id";
	public static final String   EMPTY_CELL_OFFER_ID = "empty-offer-cell";
	public static final String   CONTACT_INFO = "contact_info";
	public static final String   ALL_CONTACTS_WITH_HEADERS = "all_contacts_with_headers";
	public static final String   FRIENDS_WITH_HEADERS = "friends_with_headers";
	public static final String   SEARCH_RADIUS = "search-radius";
	public static final String   SEARCH_LAT = "search-lat";
	public static final String   SEARCH_LNG = "search-lng";
	public static final String   SELLETRA_OFFER_ID = "selletra-offer-id";
	
	public static final String   SELLETRA_PADGE_ID = "selletra-padge-id";
	public static final String   NOTIFICATION_HEADER_ID = "headerId";
	
	public static final String   INVITED_USER = "INVITED";
	
	public static final String   F = "F";
	public static final String   ACTIVE = "ACTIVE";
	public static final String   DEACTIVATED_ACCOUNT = "Deactivated-account";

	/**
	 * RADIUS, LAT and LNG are mutable globals shared by every reader; LAT and LNG stay 0 until
	 * assigned.
	 */
	public static int RADIUS = 25;
	
	public static double LAT = 0;	
	public static double LNG = 0;

	/**
	 * 30L * 24 * 60 * 60 * 1000 = 2,592,000,000 ms, thirty days; the L makes the product long,
	 * since as an int it would pass 2,147,483,647 and wrap to a negative number.
	 */
	public static long LAST_REQUEST_TIME = 30L * 24 * 60 * 60 * 1000;
	
	public static boolean SocialShare = true;

	/**
	 * Codes up to 505 match HTTP statuses and can be compared with a real status line; 4000 marks
	 * an unreachable network and 5000 an invalid URL, values that no server reply carries.
	 */
	public static final class HTTPResponseCodes{
	
		public static final int SZ_SUCCESS_OK = 200;
		public static final int SZ_INFO_REDIRECTION_FOUND = 302;
		public static final int SZ_ERROR_BAD_REQUEST = 400;
		public static final int SZ_ERROR_UNAUTHORIZED = 401;
		public static final int SZ_ERROR_FORBIDDEN = 403;
		public static final int SZ_ERROR_NOT_FOUND = 404;
		public static final int SZ_ERROR_CONFLICT = 409;
		public static final int SZ_ERROR_INVALID_URL = 5000;
		
		/**
		 * SZ_ERROR_CLIENT equals SZ_ERROR_BAD_REQUEST (400) and SZ_ERROR_UNKNOWN equals
		 * SZ_ERROR_SERVER_ERROR_INTERNAL (500), so a check against either name matches the same
		 * responses.
		 */
		public static final int SZ_ERROR_CLIENT =  400;
		public static final int SZ_ERROR_SERVER_ERROR_INTERNAL =  500;
		public static final int SZ_ERROR_SERVER_ERROR_VERSION_NOT_SUPPORTED =  505;
		
		public static final int SZ_ERROR_UNKNOWN =  500;
		
		public static final int SZ_ERROR_NETWORK_NOT_REACHABLE =  4000;
		
		
		public static final int FB_SUCCESS_OK =  2200;
		public static final int FB_ERROR_PERMISSION =  2200;
		public static final int FB_ERROR_CLIENT =  44000;
		public static final int FB_ERROR_AUTHENTICATION =  4401;
		public static final int FB_ERROR_SERVER =  5500;
		public static final int FB_ERROR_DUPLICATE_STATUS_UPDATE =  506;
		public static final int FB_ERROR_UNKNOWN =  5505;
	}

	public static final class  FacebookPermissions {
		private static final String BASIC_INFO = "basic_info";
		private static final String EMAIL = "email";
		private static final String  USER_LIKES = "user_likes";
		private static final String READ_STREAM = "read_stream";
		private static final String READ_FRIEND_LISTS = "read_friendlists";
		private static final String PUBLISH_STREAM = "publish_stream";
		private static final String PUBLISH_ACTIONS = "publish_actions";
		
		/**
		 * Null until a non-empty permission list is stored; afterwards it holds the millisecond
		 * time of that store.
		 */
		private static Long lastUpdate = null;
		
		public static final long UPDATE_INTERVAL = 60 * 60 * 1000; //1 hour

		/**
		 * Holds whatever list reference was last stored, not a copy, so changes the caller makes
		 * to that list show here.
		 */
		private static List<String> grantedFacebookPermissions = new ArrayList<String>();
		/**
		 * Arrays.asList gives fixed-size lists; the getters below hand them out directly, and add
		 * or remove on them throws UnsupportedOperationException.
		 */
		private static final List<String> EXTENDED_FB_READ_PREMISSIONS =  Arrays.asList(USER_LIKES, READ_STREAM, READ_FRIEND_LISTS);
		private static final List<String>  FB_LOGIN_PREMISSIONS = Arrays.asList(BASIC_INFO, EMAIL);
		// Just add Publish stream premission here every time you authenticate user for granded permission
		private static final List<String>  FB_EXTENDED_WRITE_PREMISSIONS = Arrays.asList(PUBLISH_ACTIONS, PUBLISH_STREAM);
		
		/**
		 * Returns true when nothing was ever recorded, or once the clock has moved past the
		 * recorded instant. For example, after a store at t=1000, a call at t=1000 gives false and
		 * one at t=1001 gives true.
		 */
		public static synchronized boolean canUpdate() {
			if (lastUpdate == null || System.currentTimeMillis() > lastUpdate)
				return true;
			return false;
		}
		
		public static List<String> getExtendedFbWritePremissions() {
			return FB_EXTENDED_WRITE_PREMISSIONS;
		}
		
		public static List<String> getExtendedFbReadPremissions() {
			return EXTENDED_FB_READ_PREMISSIONS;
		}
		
		public static List<String> getFbLoginPremissions() {
			return FB_LOGIN_PREMISSIONS;
		}	
		
		public static String getBasicInfo() {
			return BASIC_INFO;
		}
		
		public static String getEmail() {
			return EMAIL;
		}
		
		public static String getUserLikes() {
			return USER_LIKES;
		}
		
		public static String getReadStream() {
			return READ_STREAM;
		}
		
		public static String getReadFriendLists() {
			return READ_FRIEND_LISTS;			
		}

		public static String getPublishStream() {
			return PUBLISH_STREAM;
		}

		public static String getPublishActions() {
			return PUBLISH_ACTIONS;
		}

		/**
		 * A null or empty list still replaces the stored one but leaves lastUpdate as it was, so
		 * canUpdate keeps measuring from the last non-empty store.
		 */
		public static void setGrantedFacebookPermissions(List<String> grantedFacebookPermissions) {
			if(grantedFacebookPermissions != null && grantedFacebookPermissions.size()>0) {
				lastUpdate = System.currentTimeMillis();
			}
			FacebookPermissions.grantedFacebookPermissions = grantedFacebookPermissions;
		}
		
		public static List<String> getGrantedFacebookPermissions() {
			return grantedFacebookPermissions;
		}		
		
	}
}
