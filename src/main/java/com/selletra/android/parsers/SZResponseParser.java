/*
 * Turns Facebook SDK Response objects and server SZResponse objects into SZParsedResponse
 * wrappers, each holding a response code and typed data. The Facebook methods start the code at
 * SZ_SUCCESS_OK and switch to an FB_ERROR code if the Graph call reported an error. Otherwise they
 * pull the "data" JSON array string out of the graph object and hand it to a dedicated JSON
 * parser. The SZResponse methods keep the server's own response code and pass the body to a SAX
 * XML handler (UsersInfoParser or MobileContactProfileParser) or to GsonResponseParser. Every
 * method returns null for a null response, so callers must check for null before reading the code.
 */
package com.selletra.android.parsers;

import android.util.Log;

import com.facebook.Response;
import com.selletra.android.constants.ConstantData.HTTPResponseCodes;
import com.selletra.android.data.models.Auth;
import com.selletra.android.data.models.BasicSetting;
import com.selletra.android.data.models.CommentsInfo;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.data.models.Freind;
import com.selletra.android.data.models.MobileContact;
import com.selletra.android.data.models.NotificationsMessage;
import com.selletra.android.data.models.PinShoppingWallItem;
import com.selletra.android.data.models.PrivacySetting;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.data.models.ShoppingWallItem;
import com.selletra.android.usersprofiles.SelletraUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class SZResponseParser {

	/**
	 * Concatenating the Class with "" calls Class.toString(), so the tag reads "class " followed
	 * by the fully qualified class name.
	 */
	private final static String LOG_TAG = SZResponseParser.class + "";
	/*********************************
	 * Parse Response Implementation *
	 *********************************/

	public static SZParsedResponse<ArrayList<FacebookOffer>> parseClaimedFacebookOffers(
			Response response) {
		// A null response gives null, not a wrapper with an error code.
		if (response != null) {
			// The code stays SZ_SUCCESS_OK unless one of the error branches below overwrites it.
			SZParsedResponse<ArrayList<FacebookOffer>> parsedResponse = new SZParsedResponse<ArrayList<FacebookOffer>>(
					HTTPResponseCodes.SZ_SUCCESS_OK);
			try {
				// If there is an error in the response
				if (response.getError() != null) {
					// A Graph API error keeps the wrapper but sets no data, so callers must check
					// the code before using the data.
					parsedResponse.setResponseCode(HTTPResponseCodes.FB_ERROR_UNKNOWN);
				} else {
					// declare the json string
					String responsedResult;
					// get json array string from data key
					responsedResult = response.getGraphObject()
							.getInnerJSONObject().getJSONArray("data")
							.toString();
					// Parsed to json offers array
					FacebookClaimedOffersParser facebookClaimedOffersParser = new FacebookClaimedOffersParser();
					// The parser receives the serialized "data" array, not the whole graph object.
					facebookClaimedOffersParser.parse(responsedResult);
					parsedResponse.setData(facebookClaimedOffersParser
							.getFacebookOffers());
				}
			} catch (JSONException e) {
				// org.json throws JSONException when the inner object has no "data" key or that
				// value is not an array; this case is reported as FB_ERROR_CLIENT.
				Log.e(LOG_TAG, e.getMessage(), e);
				parsedResponse.setResponseCode(HTTPResponseCodes.FB_ERROR_CLIENT);
			} catch (Exception e) {
				// Any other failure while reading the graph object or parsing it is reported as
				// FB_ERROR_UNKNOWN.
				Log.e(LOG_TAG, e.getMessage(), e);
				parsedResponse.setResponseCode(HTTPResponseCodes.FB_ERROR_UNKNOWN);
			}
			// The wrapper is returned even after a caught exception, so the response code is the
			// only sign of failure.
			return parsedResponse;
		}
		return null;
	}

	public static SZParsedResponse<ArrayList<CommentsInfo>> parseFacebookComments(
			Response response) {
		// Mirrors parseClaimedFacebookOffers, but builds a comments list with
		// FacebookCommentsParser.
		if (response != null) {
			SZParsedResponse<ArrayList<CommentsInfo>> parsedResponse = new SZParsedResponse<ArrayList<CommentsInfo>>(
					HTTPResponseCodes.SZ_SUCCESS_OK);

			try {
				// If there is an error in the response
				if (response.getError() != null) {
					parsedResponse.setResponseCode(HTTPResponseCodes.FB_ERROR_UNKNOWN);
				} else {
					// declare the json string
					String responsedResult;
					// get json array string from data key
					responsedResult = response.getGraphObject()
							.getInnerJSONObject().getJSONArray("data")
							.toString();
					// Parsed to comments list
					FacebookCommentsParser facebookCommentsParser = new FacebookCommentsParser();
					facebookCommentsParser.parse(responsedResult);
					parsedResponse.setData(facebookCommentsParser
							.getFacebookComments());
				}
			} catch (JSONException e) {
				// A missing or non-array "data" key maps to FB_ERROR_CLIENT, the same as for
				// claimed offers.
				Log.e(LOG_TAG, e.getMessage(), e);
				parsedResponse
						.setResponseCode(HTTPResponseCodes.FB_ERROR_CLIENT);
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage(), e);
				parsedResponse
						.setResponseCode(HTTPResponseCodes.FB_ERROR_UNKNOWN);
			}
			return parsedResponse;
		}
		return null;
	}

	/**
	 * Parses XML response
	 * 
	 * @param response
	 *            SZ Response
	 * @return parsed SZ response
	 */
	public static SZParsedResponse<ArrayList<SelletraUser>> parseUserSZProfiles(
			SZResponse response) {
		// A new handler is made for each call because UsersInfoParser keeps its list and current
		// user in fields.
		if (response != null) {
			UsersInfoParser userInfoParser = new UsersInfoParser();
			// UsersInfoParser.parse swallows SAX and IO errors, so broken XML gives only the users
			// whose closing tag was reached. The wrapper still carries the server's code.
			userInfoParser.parse(response.getResponseResult());
			SZParsedResponse<ArrayList<SelletraUser>> parsedResponse = new SZParsedResponse<ArrayList<SelletraUser>>(
					response.getResponseCode());
			// For example, a usersCollection with page="2" holding two user elements gives a
			// two-item list; the page number the handler records is not copied into the wrapper.
			parsedResponse.setData(userInfoParser.getUsersInfoResponse());
			return parsedResponse;
		}
		return null;
	}

	/**
	 * get user object from xml response
	 * 
	 * @param response
	 *            SZ Response
	 * @return parsed SZ response
	 */
	public static SZParsedResponse<SelletraUser> parseUserSZProfile(
			SZResponse response) {
		if (response != null) {
			// Uses the same handler as parseUserSZProfiles but keeps only the handler's current
			// user instead of the list.
			UsersInfoParser userInfoParser = new UsersInfoParser();
			userInfoParser.parse(response.getResponseResult());
			SZParsedResponse<SelletraUser> parsedResponse = new SZParsedResponse<SelletraUser>(
					response.getResponseCode());
			// Data is the last "user" element read, or an empty SelletraUser when the document
			// had none.
			parsedResponse.setData(userInfoParser.getUserObj());
			return parsedResponse;
		}
		return null;
	}

	/**
	 * Parses XML response
	 * 
	 * @param response
	 *            SZ Response
	 * @return parsed SZ response
	 */
	public static SZParsedResponse<ArrayList<MobileContact>> parseMobileContacts(
			SZResponse response) {
		if (response != null) {
			// The handler builds one MobileContact for each "profile" element, reading userId,
			// email, firstName, lastName and isFollowed. isFollowed is true only for the exact
			// string "true".
			MobileContactProfileParser userInfoParser = new MobileContactProfileParser();
			userInfoParser.parse(response.getResponseResult());
			SZParsedResponse<ArrayList<MobileContact>> parsedResponse = new SZParsedResponse<ArrayList<MobileContact>>(
					response.getResponseCode());
			// Malformed XML is swallowed inside the handler, so this list can be partial while the
			// code still shows the server's result.
			parsedResponse.setData(userInfoParser.getUsersInfoResponse());
			return parsedResponse;
		}
		return null;
	}

	/**
	 * Parses JSON Response
	 * 
	 * @param response
	 *            FB Response
	 * @param addAnimFlag
	 *            passed on to the offers parser
	 * @return parsed FB response
	 */
	public static SZParsedResponse<ArrayList<FacebookOffer>> parseFacbookOffers(
			Response response, boolean addAnimFlag) {
		// Unlike parseClaimedFacebookOffers, every exception here is logged and null is returned.
		// A caller cannot tell a failed parse from a null input.
		if (response == null) {
			return null;
		}
		try {
			SZParsedResponse<ArrayList<FacebookOffer>> parsedResponse = new SZParsedResponse<ArrayList<FacebookOffer>>(
					HTTPResponseCodes.SZ_SUCCESS_OK);
			// If there is an error in the response
			if (response.getError() != null) {
				parsedResponse
						.setResponseCode(HTTPResponseCodes.FB_ERROR_UNKNOWN);
			} else {
				// declare the json string
				String responsedResult;
				// get json array string from data key
				responsedResult = response.getGraphObject().getInnerJSONObject()
						.getJSONArray("data").toString();
				// Parsed to json offers array
				FacebookOffersParser facebookOffersParser = new FacebookOffersParser();
				// The second argument is handed to the offers parser unchanged.
				facebookOffersParser.parse(responsedResult, addAnimFlag);
				parsedResponse.setData(facebookOffersParser.getFacebookOffers());
			}
			return parsedResponse;
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return null;
	}

	public static SZParsedResponse<ArrayList<FacebookPage>> parseFacebookPages(
			Response response) {
		if (response == null) {
			return null;
		}
		try {

			// Same flow as parseFacbookOffers, producing a list of pages.
			SZParsedResponse<ArrayList<FacebookPage>> parsedResult = new SZParsedResponse<ArrayList<FacebookPage>>(
					HTTPResponseCodes.SZ_SUCCESS_OK);
			// If there is an error in the response
			if (response.getError() != null) {
				parsedResult.setResponseCode(HTTPResponseCodes.FB_ERROR_UNKNOWN);
			} else {
				// declare the json string
				String responsedResult;
				// get json array string from data key
				responsedResult = response.getGraphObject()
						.getInnerJSONObject().getJSONArray("data").toString();
				// Parsed to pages list
				FacebookPagesParser facebookPagesParser = new FacebookPagesParser();
				facebookPagesParser.parse(responsedResult);
				parsedResult.setData(facebookPagesParser.getFacebookPages());
			}
			// Only a thrown exception leads to the null return below; a Graph error still returns
			// this wrapper with FB_ERROR_UNKNOWN.
			return parsedResult;
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return null;
	}

	public static SZParsedResponse<FacebookPage> parseFacebookPage(
			Response response) {
		if (response == null) {
			return null;
		}
		try {

			// Here the graph object is one page, not a "data" array.
			SZParsedResponse<FacebookPage> parsedResult = new SZParsedResponse<FacebookPage>(
					HTTPResponseCodes.SZ_SUCCESS_OK);
			// If there is an error in the response
			if (response.getError() != null) {
				parsedResult.setResponseCode(HTTPResponseCodes.FB_ERROR_UNKNOWN);
			} else {
				// declare the json string
				String responsedResult;
				// get the whole json object string
				responsedResult = response.getGraphObject()
						.getInnerJSONObject().toString();
				// wrapped in an array so the pages parser can read it
				FacebookPagesParser facebookPagesParser = new FacebookPagesParser();
				// Wrapping the object in brackets makes a one-element JSON array the pages parser
				// can read. For example, {"id":"7"} becomes [{"id":"7"}].
				facebookPagesParser.parse("["+responsedResult+"]");
				// getFacebookPage reads a single page from the parser, not the page list.
				parsedResult.setData(facebookPagesParser.getFacebookPage());
			}
			return parsedResult;
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return null;
	}

	public static SZParsedResponse<ArrayList<PinShoppingWallItem>> parsePinFeedItemsData(
			SZResponse response) {
		if (response == null) {
			return null;
		}
		// A failure inside GsonResponseParser is logged and gives null rather than a wrapper with
		// an error code.
		try {

			SZParsedResponse<ArrayList<PinShoppingWallItem>> parsedResult = new SZParsedResponse<ArrayList<PinShoppingWallItem>>(
					response.getResponseCode());
			parsedResult.setData(GsonResponseParser
					.parsePinFeedItemsData(response.getResponseResult()));
			return parsedResult;
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return null;
	}

	public static SZParsedResponse<NotificationsMessage> parseNotificationMessage(
			SZResponse response) {
		// There is no try block in this method or the Gson-backed methods after it, so any
		// exception thrown by GsonResponseParser reaches the caller.
		if (response != null) {
			SZParsedResponse<NotificationsMessage> parsedSzResponse = new SZParsedResponse<NotificationsMessage>(
					response.getResponseCode());
			parsedSzResponse.setData(GsonResponseParser
					.parseNotificationMessage(response.getResponseResult()));
			return parsedSzResponse;
		}
		return null;
	}

	public static SZParsedResponse<FacebookPage> parseFacebookPlace(
			SZResponse response) {
		if (response != null) {
			SZParsedResponse<FacebookPage> parsedSzResponse = new SZParsedResponse<FacebookPage>(
					response.getResponseCode());
			// Takes the server's JSON body, not a Facebook Response, and uses it to fill a
			// FacebookPage.
			parsedSzResponse.setData(GsonResponseParser
					.parseFacebookPlace(response.getResponseResult()));
			return parsedSzResponse;
		}
		return null;
	}

	public static SZParsedResponse<ArrayList<Freind>> parseFacebookFriends(
			SZResponse response) {
		if (response != null) {
			SZParsedResponse<ArrayList<Freind>> parsedSzResponse = new SZParsedResponse<ArrayList<Freind>>(
					response.getResponseCode());
			// The body goes to GsonResponseParser; the server's response code is kept as it is.
			parsedSzResponse.setData(GsonResponseParser
					.parseFacebookFriends(response.getResponseResult()));
			return parsedSzResponse;
		}
		return null;
	}

	public static SZParsedResponse<ArrayList<FacebookPage>> parseFacebookPlaces(
			SZResponse response) {
		if (response != null) {
			SZParsedResponse<ArrayList<FacebookPage>> parsedSzResponse = new SZParsedResponse<ArrayList<FacebookPage>>(
					response.getResponseCode());
			// Returns a list of FacebookPage places from the server body rather than from a Graph
			// call.
			parsedSzResponse.setData(GsonResponseParser
					.parseFacebookPlaces(response.getResponseResult()));
			return parsedSzResponse;
		}
		return null;
	}

	public static SZParsedResponse<List<Map<String, String>>> parseServerPlaces(
			SZResponse response) {
		if (response != null) {
			SZParsedResponse<List<Map<String, String>>> parsedSzResponse = new SZParsedResponse<List<Map<String, String>>>(
					response.getResponseCode());
			// Each place is a string-to-string map, so any typing of the values is left to the
			// caller.
			parsedSzResponse.setData(GsonResponseParser
					.parseServerPlaces(response.getResponseResult()));
			return parsedSzResponse;
		}
		return null;
	}

	public static SZParsedResponse<FacebookOffer> parseOfferDetailsData(
			SZResponse response) {
		if (response != null) {
			SZParsedResponse<FacebookOffer> parsedSzResponse = new SZParsedResponse<FacebookOffer>(
					response.getResponseCode());
			// Yields a single offer; parseUserClaimedOfferData below yields a list.
			parsedSzResponse.setData(GsonResponseParser
					.parseOfferDetailsData(response.getResponseResult()));
			return parsedSzResponse;
		}
		return null;
	}

	public static SZParsedResponse<ArrayList<ShoppingWallItem>> parseFeedItemsData(
			SZResponse response) {
		if (response != null) {
			SZParsedResponse<ArrayList<ShoppingWallItem>> parsedSzResponse = new SZParsedResponse<ArrayList<ShoppingWallItem>>(
					response.getResponseCode());
			// Builds ShoppingWallItem entries; parsePinFeedItemsData builds PinShoppingWallItem
			// entries and catches exceptions.
			parsedSzResponse.setData(GsonResponseParser
					.parseFeedItemsData(response.getResponseResult()));
			return parsedSzResponse;
		}
		return null;
	}

	public static SZParsedResponse<ArrayList<FacebookOffer>> parseUserClaimedOfferData(
			SZResponse response) {
		if (response != null) {
			SZParsedResponse<ArrayList<FacebookOffer>> parsedSzResponse = new SZParsedResponse<ArrayList<FacebookOffer>>(
					response.getResponseCode());
			// The same FacebookOffer type as the Graph-based parsers, but read from a server body.
			parsedSzResponse.setData(GsonResponseParser
					.parseUserClaimedOfferData(response.getResponseResult()));
			return parsedSzResponse;
		}
		return null;
	}

	public static SZParsedResponse<PrivacySetting> parseUserPrivacySetting(
			SZResponse response) {
		if (response != null) {
			SZParsedResponse<PrivacySetting> parsedSzResponse = new SZParsedResponse<PrivacySetting>(
					response.getResponseCode());
			// The data is whatever GsonResponseParser builds; this method does not check it.
			parsedSzResponse.setData(GsonResponseParser
					.parseUserPrivacySetting(response.getResponseResult()));
			return parsedSzResponse;
		}
		return null;
	}

	public static SZParsedResponse<Auth> parseUserRegisterRequest(
			SZResponse response) {
		if (response != null) {
			SZParsedResponse<Auth> parsedSzResponse = new SZParsedResponse<Auth>(
					response.getResponseCode());
			// The Auth data comes only from the body; the register outcome itself is in the
			// server's response code.
			parsedSzResponse.setData(GsonResponseParser
					.parseUserRegisterRequest(response.getResponseResult()));
			return parsedSzResponse;
		}
		return null;
	}

	public static SZParsedResponse<BasicSetting> parseUserBasicSetting(
			SZResponse response) {
		if (response != null) {
			SZParsedResponse<BasicSetting> parsedSzResponse = new SZParsedResponse<BasicSetting>(
					response.getResponseCode());
			// Same delegation pattern, giving a BasicSetting.
			parsedSzResponse.setData(GsonResponseParser
					.parseUserBasicSetting(response.getResponseResult()));
			return parsedSzResponse;
		}
		return null;
	}
}
