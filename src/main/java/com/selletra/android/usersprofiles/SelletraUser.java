/*
 * Holds one user's profile as a mutable bean: identity and names, picture and contact data,
 * relationship flags, activity counters and seller rating, plus a few derived views. Strings
 * default to empty so the derived methods can call string methods on them, unless a setter or the
 * four-argument constructor stores null. isFacebookUser reads the id prefix, isInvitedUser and
 * isActiveUser read status, getFullName and getDisplayName build names, and COMPARE_BY_FIRSTNAME
 * orders users for sorted lists.
 */
package com.selletra.android.usersprofiles;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Profile of one user. It is Serializable so it can travel between activities as the
 * "selletra-user" intent extra.
 */
public class SelletraUser implements Serializable{

	/**
	 * Explicit serial version, so deserializing the intent extra does not depend on a hash
	 * computed from the class shape.
	 */
	private static final long serialVersionUID = 1L;
	private String id = "";
	private String firstName = "";
	private String lastName = "";
	private String pictureURL = "";
	private String email = "";
	private String facebookAccessToken = "";
	private boolean isFollowed = false;
	private boolean isTestUser = false;
	private boolean isSZUser = false;
	private boolean isFollowingMe = false;
	private boolean isShareShoppingList = false;
	private String status = "";
	
	private int numberOfPosts = 0;
	private int numberOfScans = 0;
	private int numberOfFollowers = 0;
	private int numberOfFollowing = 0;
	private int numberOfCheckins = 0;
	/**
	 * These three counters have no initializer and start at the int default of 0, like the
	 * counters above.
	 */
	private int numberOfStoreLikes;
	private int numberOfCalimedOffers;
	private int numberOfMyLikes;
	
	private float sellerRatingAverage = 0;
	private int timesRated = 0;
	private int numberOfPreownedPosts = 0;
	
	/**
	 * Stays null until getDisplayName first builds it, so null means "not computed yet".
	 */
	private String displayName;
	
	/**
	 * Leaves every field at its initializer: id, names, email, token and status are empty and all
	 * flags are false.
	 */
	public SelletraUser(){
		isSZUser = false;
	}
	
	/**
	 * Null arguments are stored as given and replace the empty-string defaults; the
	 * Deactivated-account path in the user lists passes null for last name and picture.
	 */
	public SelletraUser(String id, String firstName, String lastName, String pictureUrl){
		setUserId(id);
		setFirstName(firstName);
		setLastName(lastName);
		setPictureURL(pictureUrl);
		isSZUser = false;
	}
	
	public boolean isFollowed() {
		return isFollowed;
	}
	public void setFollowed(boolean isFollowed) {
		this.isFollowed = isFollowed;
	}
	public String getUserId() {
		return id;
	}
	public void setUserId(String id) {
		this.id = id;
	}
	public int getNumberOfPosts() {
		return numberOfPosts;
	}
	public void setNumberOfPosts(int numberOfPosts) {
		this.numberOfPosts = numberOfPosts;
	}
	public int getNumberOfScans() {
		return numberOfScans;
	}
	public void setNumberOfScans(int numberOfScans) {
		this.numberOfScans = numberOfScans;
	}
	public int getNumberOfFollowers() {
		return numberOfFollowers;
	}
	public void setNumberOfFollowers(int numberOfFollowers) {
		this.numberOfFollowers = numberOfFollowers;
	}
	public int getNumberOfFollowing() {
		return numberOfFollowing;
	}
	public void setNumberOfFollowing(int numberOfFollowed) {
		this.numberOfFollowing = numberOfFollowed;
	}
	public int getNumberOfCheckins() {
		return numberOfCheckins;
	}
	
	public void setNumberOfCheckins(int numberOfCheckins) {
		this.numberOfCheckins = numberOfCheckins;
	}
	public float getSellerRatingAverage() {
		return sellerRatingAverage;
	}
	public void setSellerRatingAverage(float sellerRatingAverage) {
		this.sellerRatingAverage = sellerRatingAverage;
	}
	
	public int getTimesRated() {
		return timesRated;
	}
	public void setTimesRated(int timesRated) {
		this.timesRated = timesRated;
	}
	
	public int getNumberOfPreownedPosts() {
		return numberOfPreownedPosts;
	}
	public void setNumberOfPreownedPosts(int numberOfPreownedPosts) {
		this.numberOfPreownedPosts = numberOfPreownedPosts;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setPictureURL(String pictureURL) {
		this.pictureURL = pictureURL;
	}
	public String getPictureURL() {
		return pictureURL;
	}
	public void setFacebookAccessToken(String facebookAccessToken) {
		this.facebookAccessToken = facebookAccessToken;
	}
	public String getFacebookAccessToken() {
		return facebookAccessToken;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getEmail() {
		return email;
	}
	
	public boolean isSZUser() {
		return isSZUser;
	}
	public void setSZUser(boolean isSZUser) {
		this.isSZUser = isSZUser;
	}

	public void setFollowingMe(boolean isFollowingMe) {
		this.isFollowingMe = isFollowingMe;
	}
	
	public boolean isFollowingMe() {
		return isFollowingMe;
	}

	public void setShareShoppingList(boolean isShareShoppingList) {
		this.isShareShoppingList = isShareShoppingList;
	}
	
	public boolean isShareShoppingList() {
		return isShareShoppingList;
	}
	
	public boolean isFacebookUser(){
		
		// An empty id gives false; otherwise the first character must be an uppercase F, so "F123"
		// gives true while "f123" and "123" give false. id must not be null.
		return id.equalsIgnoreCase("") ? false : id.substring(0,1).equals("F") ? true : false;
	}
	
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	public boolean isInvitedUser(){
		// The status match ignores case, so "invited" and "Invited" both count; the empty default
		// matches neither this nor isActiveUser.
		return status.equalsIgnoreCase("INVITED");
	}
	
	public boolean isActiveUser(){
		return status.equalsIgnoreCase("ACTIVE");
	}

	/**
	 * Orders users by first name ignoring case, so "ann" and "Ann" compare equal and both sort
	 * before "bob"; a null first name in either user throws.
	 */
	public static Comparator<SelletraUser> COMPARE_BY_FIRSTNAME = new Comparator<SelletraUser>() {
	    public int compare(SelletraUser one, SelletraUser other) {
	        return one.firstName.compareToIgnoreCase(other.firstName);
	    }
	};

	public void setNumberOfStoreLikes(int numberOfStoreLikes) {
		this.numberOfStoreLikes = numberOfStoreLikes;
	}

	public int getNumberOfStoreLikes() {
		return numberOfStoreLikes;
	}

	public void setNumberOfCalimedOffers(int numberOfCalimedOffers) {
		this.numberOfCalimedOffers = numberOfCalimedOffers;
	}

	public int getNumberOfCalimedOffers() {
		return numberOfCalimedOffers;
	}

	public void setNumberOfMyLikes(int numberOfMyLikes) {
		this.numberOfMyLikes = numberOfMyLikes;
	}

	public int getNumberOfMyLikes() {
		return numberOfMyLikes;
	}

	public String getFullName() {
		// Returns empty only when both parts are empty; otherwise it joins them with one space, so
		// ("Ann", "") gives "Ann " and ("", "Smith") gives " Smith".
		return firstName.equals("") && lastName.equals("") ? "" :  firstName + " " + lastName;
	}
	public boolean isTestUser() {
		return isTestUser;
	}

	public void setTestUser(boolean isTestUser) {
		this.isTestUser = isTestUser;
	}

	public boolean equals(SelletraUser another){
		// Two users match when their ids are equal strings; another and this user's id must both
		// be non-null.
		return getUserId().equals(another.getUserId());
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		// Builds the value once and caches it as first name, a space, the first letter of the last
		// name, then a period, so ("Ann", "Smith") gives "Ann S." and ("Ann", "") gives "Ann.".
		// Later name changes do not refresh the cache; setDisplayName(null) makes the next call
		// rebuild it.
		if(displayName == null){
			
			this.displayName = firstName == null ? "" : firstName;
			if(lastName != null && lastName.length() > 0){
				// The length check above ensures there is at least one character for substring(0,
				// 1) to take.
				this.displayName = this.displayName + " " + lastName.substring(0, 1);				
			}
			this.displayName = this.displayName + ".";
		}	
		
		return displayName;
	}
}
