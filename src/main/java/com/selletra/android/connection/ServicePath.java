/*
 * Holds the server, image and web-page addresses and the REST paths the app joins to them.
 * serverIP is the base that every request path is appended to. It is read from the system property
 * selletra.server.url when this class initializes, and falls back to liveServerURL. Paths are
 * plain text: placeholders in braces and trailing query marks are left for callers to fill or
 * extend.
 */
package com.selletra.android.connection;

public class ServicePath {
	public static final String   localImageURL = "http://s3.amazonaws.com/devDealhub/";
	public static final String   devImageURL = "http://s3.amazonaws.com/devDealhub/";
	public static final String   liveImageURL = "http://s3.amazonaws.com/Dealhub/";
	
	/**
	 * The local and dev bases end in the /sz-api context path while the live base has none, so the
	 * same path constants can be appended to any of them.
	 */
	public static final String   localServerURL = "http://192.168.50.147:8080/sz-api";
	public static final String   devServerURL = "http://dev.dealhub.example/sz-api"; 
	public static final String   liveServerURL = "https://api.dealhub.example";

	public static final String   privacyPolicyURL = "http://dealhub.example/privacy_policy/privacy_policy.html";
	public static final String   termsOfuseURL = "http://dealhub.example/terms_of_use/termsofservice.html";
	public static final String  termsOfServiceURL = "http://dealhub.example/terms_of_use/termsofservice.html";
	
	
	
	public static final String   sendFacebookPagesToSZ = "/utils/statistics";
	public static final String   sendFacebookClaimedOffers = "/utils/facebook/claims";
	public static final String   sendUserGeoToSZ = "/utils/search/feed/locations";
	public static final String   sendFacebookPlaces = "/utils/places";
	public static final String   sendLikedPagesOffers = "/utils/fb/offers/liked/pages";
	public static final String   sendFriendsClaimedOffers = "/utils/fb/offers/friends/stream";
	public static final String   sendLogoutRequest = "/auth/logout";
	/**
	 * Brace placeholders such as {pageId} are not replaced anywhere in this class; a caller must
	 * substitute them before building a java.net.URI, which rejects braces.
	 */
	public static final String   getStoreInfo = "/stores/fb/{pageId}";
	public static final String   getNotifications = "/notifications";
	public static final String   getNotification = "/notifications/read";
	/**
	 * setSeenNotifications and restNotificationsBadge hold the same path, as do getOfferComments
	 * and addNewComment; editing one leaves its twin unchanged.
	 */
	public static final String   setSeenNotifications= "/notifications/reset";
	public static final String   getOfferComments = "/offers/fb/{offer-id}/comments";
	public static final String   addNewComment = "/offers/fb/{offer-id}/comments";
	public static final String   uploadProductImage = "/api/upload/images?";

	public static final String   followBulkOfUsers = "/followings/follow";
	/**
	 * Already carries its query string, so further parameters must be joined with "&" rather than
	 * "?".
	 */
	public static final String   autoFollowUserAfterInvite = "/followings/follow?invite=1";
	public static final String   getFollowers = "/users/{userId}/followers";
	public static final String   getFollowing = "/users/{userId}/following";

	public static final String getUserInfo = "/users";
	public static final String followAndUnfollowUser = "/followings/{targetUser}";
	public static final String followStore = "/stores/fb/{store-id}/following";
	public static final String userPrivacySettings = "/setting/privacy";
	public static final String userBasicSettings = "/setting/basic";

	/**
	 * Paths ending in "?" expect query parameters appended directly; getClaimedOffers ends in
	 * "filter=" and needs only the filter value.
	 */
	public static final String getUserFeed = "/feed?";
	public static final String getSZNearbyPages = "/stores/nearby?";
	public static final String getUserFollowedStores = "/users/{user-id}/stores_following?";
	public static final String getUserLikedOffers = "/users/{user-id}/offers_liked?";
	public static final String getClaimedOffers = "/users/{user-id}/claims?filter=";
	public static final String getUserFeedPadge = "/utils/feeds/badge";
	public static final String claimOffer = "/offers/fb/{offer-id}/claims";
	public static final String shareOffer = "/offers/fb/{offer-id}/shares";

	public static final String registerUser = "/auth/facebook";
	/**
	 * Unlike the paths above, these are not final and can be reassigned at run time.
	 */
	public static  String getFacebookOfferDetails = "/offers/fb/{FacebookId}?";
	public static  String getOfferDetails = "/offers/{offerId}?";
	public static  String getNewShoppingWallFeed = "/shopping-wall?";
	public static  String getShoppingWallBadge = "/utils/shopping-wall/badge";
	public static  String getNotificationsBadge = "/notifications/badge";
	public static  String restNotificationsBadge = "/notifications/reset";

	public static String putNearbyPlacesWithExpirationDate = "/utils/places-offers";
	public static String likeOffer = "/offers/fb/{Facebook-offer-Id}/likes";


	/**
	 * Evaluated once at class initialization, so the property must be set before ServicePath is
	 * first used; PutConnectionAdapter also keeps its own copy, taken when it initializes.
	 */
	public static String serverIP = System.getProperty("selletra.server.url", liveServerURL);
	
	public static final String  filterFriendsOnFriendsList = "/followings/friends";
	public static final String  filterSZUsersByEmail = "/followings/friends-emails";

}
