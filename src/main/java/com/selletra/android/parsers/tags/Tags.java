/*
 * Holds public static final String constants that name keys and tags in the data the app reads and
 * writes, plus one charset name. There are no methods and no instance state, so callers just read
 * the constants. Most values are camelCase, while a group of snake_case values matches the column
 * names that FacebookRequestsGenerator selects from the offer and page tables. Keys are matched by
 * exact, case-sensitive text, so a constant's name does not always tell its value: several names
 * differ from their strings.
 */
package com.selletra.android.parsers.tags;

/**
 * Only compile-time constants live here, so a changed value is inlined into every class that reads
 * it, and those classes must be recompiled for the change to show.
 */
public class Tags {
	public final static String DATA = "data";
	public final static String ACTION = "action";
	public final static String PARAMETER = "parameter";
	public static final String MESSAGE = "message";
	public static final String PROFILES = "profiles";
	public static final String PROFILE = "profile";
	public static final String CITY = "city";
	public static final String DESCRIPTION = "description";
	/**
	 * Same text as the pic_cover column in the page query, so one constant serves both the query
	 * and reading its results.
	 */
	public static final String PIC_COVER ="pic_cover" ;
	/**
	 * The value is "source", not "pic_source"; the name alone does not give the key.
	 */
	public static final String PIC_SOURCE = "source";
	public static final String PICTURE = "picture";
	/**
	 * Plain "id" is the offer query's first column and is also read where an object carries a bare
	 * id.
	 */
	public static final String ID = "id" ;
	public static final String MEDIA = "media";
	public static final String TYPE = "type" ;
	public static final String COVER ="cover" ;
	public static final String CATEGORY = "category" ;
	public static final String ZIP = "zip" ;
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude" ;
	public static final String STREET ="street" ;
	public static final String COUNTRY = "country" ;
	public static final String  STATE = "state" ;
	public static final String NOTIFICATION = "notification" ;
	public static final String USER = "user";
	public static final String USER_NAME = "userName" ;
	public static final String DATE_CREATED = "dateCreated";
	public static final String PRIVACY_SETTINGS = "privacySettings" ;
	public static final String USERS_CLAIMED_OFFER = "usersClaimedOffer";
	public static final String USERS_LIKED_OFFER  = "usersLikedOffer" ;
	public static final String USERS_SHARED_OFFER  = "usersSharedOffer" ;
	public static final String USER_SETTINGS = "userSettings" ;
	public static final String FIRST_NAME = "firstName" ;
	public static final String LAST_NAME = "lastName" ;
	public static final String USER_PROFILE = "userProfile";
	/**
	 * Snake_case "created_time", the stream and offer column; CREATED_TIME further down holds
	 * camelCase "createdTime", so pick by the casing the data uses.
	 */
	public static final String CREATED_Time = "created_time" ;
	
	public static final String ACCESS_TOKEN = "accessToken" ;
	public static final String LIKES = "likes" ;
	public static final String BADGE = "badge" ;
	public static final String COUPON = "coupon" ;
	public static final String OFFER =  "offer" ;
	public static final String FBID = "fbid" ;
	/**
	 * The value is "item".
	 */
	public static final String ITEAM = "item";

	public static final String COMMENT = "comment" ;
	public static final String URL = "url" ;
	public static final String STATUS = "status";
	
	public static final String RATING = "rating" ;
	public static final String BADGE_NUMBER  = "badgeNumber" ;
	public static final String FOLLOWING_ME = "followingMe" ;
	public static final String TITLE = "title" ;
	public static final String FACEBOOK_ID = "facebookId" ;
	public static final String USER_ID = "userId";
	 public final static  String FROM = "from" ;
	 public final static  String PHONE = "phone" ;
	 public final static String FEEDS_BADGE = "feedsBadge";
	 public final static String IS_READ = "isRead" ;
	 public final static String NAME = "name" ;
	 public final static String FOLLOWED = "followed" ;
	 
	 /**
	  * The value is "terms", the offer query column.
	  */
	 public static final String TEARMS = "terms";
	 /**
	  * From here to EXPIRATION_Time the values are snake_case and line up with columns the offer
	  * and page queries select: claim_limit, fan_count, pic, attachment, image_url, owner_id,
	  * expiration_time.
	  */
	 public static final String CLAIM_LIMIT = "claim_limit" ;
	 public static final String FAN_COUNT = "fan_count";
	 public static final String PIC = "pic";
	 public static final String ATTACHMENT = "attachment";
	 public static final String SRC = "src"; 
	 public static final String IMAGE_Url = "image_url"; 
	 public static final String OWNER_ID = "owner_id" ; 
	 public static final String FB_OBJECT_ID ="fb_object_id" ; 
	 public static final String EXPIRATION_Time = "expiration_time";
	 /**
	  * CamelCase counterpart of CREATED_Time; the two strings differ only in case and underscore,
	  * so they are never equal.
	  */
	 public static final String CREATED_TIME = "createdTime";
	 /**
	  * "postid" has no underscore, unlike the post_id column selected by
	  * FacebookRequestsGenerator.getFacebookPagePosts.
	  */
	 public static final String POST_ID = "postid"; 
	 public static final String POST_BY_FOLLOWED_USER = "postByFollowedUser";
	 public static final String POST_ON_FAVORITE_PRODUCT = "postOnFavoriteProduct";
	 public static final String COMMENT_ON_MY_POSTS = "commentOnMyPosts";
	 public static final String SHARE_SHOPLIST = "shareShoplist";
	 public static final String EMPTY = "";
	 public static final String SHARE_CHECKINS = "shareCheckins";
	 public static final String SHARE_SCANS = "shareScans" ;
	 public static final String SHARE_SOCIAL = "shareSocial" ;
	 public static final String PREOWNED_ITEMS_ACTIONS = "preownedItemsActions" ;
	 public static final String EMAIL_ANNOUNCEMENTS ="emailAnnouncements" ;
	 public static final String TIME_ZONE_OFFSET = "timeZoneOffset" ;
	 public static final String EMAIL = "email"  ;
	 public static final String SOMEONE_IS_FOLLOWIND_ME = "someoneIsfollowingMe" ;
	 public static final String NUMBER_OF_FOLLOWERS = "numberOfFollowers"; 
	 /**
	  * The value is "numberOfFollowed", not "numberOfFollowing".
	  */
	 public static final String NUMBER_OF_FOLLOWING = "numberOfFollowed" ;
	 public static final String IS_FOLLOWED = "isFollowed" ;
	 public static final String COMMENT_COLLECTION = "commentCollection" ;
	 public static final String COMMENT_BODY = "commentBody" ;
	 public static final String  OFFER_IMG = "offerImg" ;
	 public static final String OFFERS = "offers" ;
	 public static final String OFFER_TITLE = "offerTitle" ;
	 /**
	  * The value is "cmntMsg"; the constant's name does not show this key.
	  */
	 public static final String OFFER_SNIPIT = "cmntMsg" ;

	 public static final String FEED = "feed" ;
	 public static final String PHOTO = "photo" ;
	 public static final String COUNT = "count" ;
	 public static final String IS_FOLLOWING = "isFollowing";
	 
	 //offer service 
	 
	 public static final String OFFER_LIKE_COUNT = "offerLikeCount";
	 public static final String CLAIMED_COUNT = "claimCount" ;
	 public static final String OFFER_COUNT = "offerCount";
	 public static final String USERS_COLLECTION = "usersCollection" ;
	 public static final String LOCATION = "location" ;
	 /**
	  * The value is "storeFollowingCount".
	  */
	 public static final String STORE_LIKE_COUNR = "storeFollowingCount" ;
	 
	 public static final String SINCE = "since" ;
	 public static final String USER_TOKEN = "userToken" ; 
	 public static final String CHECKINS = "checkins";
	 	
	 /**
	  * A charset name rather than a data key, in the form Java APIs that take a charset name by
	  * string accept.
	  */
	 public static final String UTF = "UTF-8" ;
	 public static final String COLLECTION_PAGE = "page" ;
	 public static final String NOTIFICATION_COLLECTION = "notificationsCollection" ;
	 
	 /**
	  * USER_ID_REGISTER and USER_IDi both hold lowercase "userid", which differs from USER_ID
	  * ("userId") by case alone.
	  */
	 public static final String USER_ID_REGISTER = "userid";
	 public static final String USER_IDi = "userid";
	 public static final String VERSION = "version";
	 
	 public static final String TARGETID = "targetId" ;
	 
	 public static final String CURRENT_TIME = "currentTime";
	 
	 /**
	  * The only constant named in lowercase; its value is "gps".
	  */
	 public static final String  gps = "gps" ; 
	 
	 /**
	  * These snake_case values match column names in the page, place and stream queries: page_id,
	  * parent_page, source_id.
	  */
	 public static final String ID_LIST = "id_list" ;
	 public static final String PAGE_ID = "page_id" ;
	 	
	 public static final String PARENT_PAGE = "parent_page" ;
	 public static final String SOURCE_ID = "source_id" ;
	 public static final String IDS = "ids" ;
	 public static final String MSG = "msg";
}
