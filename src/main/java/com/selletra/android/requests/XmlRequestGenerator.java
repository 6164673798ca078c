/*
 * Turns request data into small XML documents held as strings. Each static method opens a fresh
 * serializer on its own StringWriter, writes a UTF-8 standalone declaration, then one root element
 * with its attributes and children, and closes the document before reading the writer. No state is
 * shared between calls, so the methods can run in any order.
 */
package com.selletra.android.requests;

import android.util.Xml;

import com.selletra.android.data.models.CommentsInfo;
import com.selletra.android.security.Base64;
import com.selletra.android.usersprofiles.SelletraUser;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * Builds the XML request bodies as strings with an XmlSerializer writing into a StringWriter. Each
 * method returns whatever text was written to the writer, except buildUserRegisterRequest, which
 * returns null when the user lacks a value it writes (such as the email or the access token).
 */
public class XmlRequestGenerator {

	/**
	 * Writes a comment element with userid and postid attributes and a commentBody child. The
	 * message goes in as element text, so the serializer escapes it as character data rather than
	 * as an attribute value.
	 */
	public static String buildAddNewCommentRequest(CommentsInfo commentInfo) {
		
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "comment");
			serializer.attribute("","userid",commentInfo.getUserId());
			serializer.attribute("","postid",commentInfo.getPostId());
			// The coupon attribute is written only when the flag is true, and its value is then
			// the string "true". A false flag leaves the attribute out rather than writing
			// "false".
			if(commentInfo.getCoupon()){
				serializer.attribute("","coupon",commentInfo.getCoupon()+"");
			}
			serializer.startTag("", "commentBody");
			serializer.text(commentInfo.getMessage());
			serializer.endTag("", "commentBody");
			serializer.endTag("", "comment");
			serializer.endDocument();
		} catch (IllegalArgumentException e) {
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		}

		return writer.toString();
	}
	
	
	
	
	/**
	 * Builds a user element with a userSettings child and a userProfile child, and writes the same
	 * user id on all three. timeZoneOffset is written exactly as passed in.
	 */
	public static String buildUserRegisterRequest(SelletraUser selletraUser,String timeZoneOffset){
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try{			
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "user");
			serializer.attribute("", "userid", selletraUser.getUserId());
			// Ids that contain an uppercase F get the Facebook access token, Base64-encoded from
			// the string's default-charset bytes, and later the email. Other ids carry neither.
			if(selletraUser.getUserId().contains("F")){
				serializer.attribute("", "accessToken", Base64.encodeBytes(selletraUser.getFacebookAccessToken().getBytes()));
			}
			serializer.startTag("", "userSettings");
			
			// userToken is always an empty attribute, and version is fixed at "2".
			serializer.attribute("", "userToken","");
			serializer.attribute("", "userid", selletraUser.getUserId());
			serializer.attribute("", "version", "2");
			serializer.attribute("", "timeZoneOffset",timeZoneOffset);
			serializer.endTag("", "userSettings");
			
			serializer.startTag("", "userProfile");
			serializer.attribute("", "userid", selletraUser.getUserId());
			serializer.attribute("", "firstName", selletraUser.getFirstName());
			serializer.attribute("", "lastName", selletraUser.getLastName());
			
			if(selletraUser.getUserId().contains("F")){
				serializer.attribute("", "email", selletraUser.getEmail());
			}
			serializer.endTag("", "userProfile");
			serializer.endTag("", "user");
			serializer.endDocument();
		}catch (IllegalArgumentException e) {
			return null;
		} catch (IllegalStateException e) {
			return null;
		} catch (IOException e) {
			return null;
		} catch (Exception e) {
			return null;
		}
		return writer.toString();		
	}
	
	/**
	 * Writes one empty user element per list entry inside usersCollection. An empty list yields
	 * just the empty root element.
	 */
	public static String buildFilterFriendsOnFriendList(ArrayList<SelletraUser> friendList) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "usersCollection");
			
			for (SelletraUser user : friendList) {
				serializer.startTag("", "user");
				serializer.attribute("", "userid", user.getUserId());
				serializer.endTag("", "user");
			}
			serializer.endTag("", "usersCollection");
			serializer.endDocument();
		} catch (IllegalArgumentException e) {
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		}

		return writer.toString();
	}

	/**
	 * Stops at the first null slot, so later entries are dropped. For example, {"a", null, "b"}
	 * produces a user element for "a" only.
	 */
	public static String buildFilterFriendsOnFriendList(String[] friendList) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "usersCollection");
			
			for (int i = 0; i < friendList.length; i++) {
				if (friendList[i] != null) {
					serializer.startTag("", "user");
					serializer.attribute("", "userid", friendList[i]);
					serializer.endTag("", "user");
				} else {
					break;
				}
			}
			serializer.endTag("", "usersCollection");
			serializer.endDocument();
		} catch (IllegalArgumentException e) {
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		}

		return writer.toString();
	}
	
	/**
	 * Unlike the array overload above, this loop has no null check, so it writes one profile
	 * element for every slot, in order.
	 */
	public static String buildFilterSZUsersByEmail(String[] mailList) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "profiles");
			
			for (int i = 0; i < mailList.length; i++) {
				serializer.startTag("", "profile");
				serializer.attribute("", "email", mailList[i]);
				serializer.endTag("", "profile");
			}
			serializer.endTag("", "profiles");
			serializer.endDocument();
		} catch (IllegalArgumentException e) {
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		}

		return writer.toString();
	}
	
	
	
	
}
