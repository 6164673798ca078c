/*
 * Sends POST requests to the backend and turns each outcome into an SZResponse instead of
 * throwing. Each public execute method builds a URL from serverIP plus a path, fills in any id
 * placeholder, and passes the body to one of two private executePostURI overloads. The
 * two-argument overload posts text/xml and the three-argument overload posts application/json.
 * Each request gets a fresh HttpClient from createClient but runs with the shared static
 * localContext, so cookies kept in the store that createCookies binds there carry over between
 * requests. getCookies reads cookieStore directly, so createCookies must run before it.
 */
package com.selletra.android.connection;

import android.util.Log;

import com.selletra.android.constants.ConstantData;
import com.selletra.android.constants.ConstantData.HTTPResponseCodes;
import com.selletra.android.data.models.Auth;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.requests.GsonRequestsGenerator;
import com.selletra.android.requests.XmlRequestGenerator;
import com.selletra.android.usersprofiles.SelletraUser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * This Class is use to handel all POST connections to backend web server.
 */

public class PostConnectionAdapter {

	/**
	 * Concatenating a Class uses Class.toString, so the tag is "class
	 * com.selletra.android.connection.PostConnectionAdapter".
	 */
	private static final String LOG_TAG = PostConnectionAdapter.class + "";

	/**
	 * The main IP of the server will be placed here and it will be used across
	 * all the app.
	 */
	public static String serverIP = ServicePath.serverIP;
	/**
	 * @see CookieStore
	 */
	public static CookieStore cookieStore = null;
	/**
	 * @see HttpContext Class
	 */
	public static HttpContext localContext = null;

	/**
	 * Create new Connection cookies
	 */
	public static void createCookies() {
		cookieStore = null;
		localContext = null;
		/*
		 * Http Client Variable Initiation
		 */
		cookieStore = new BasicCookieStore();
		cookieStore.clear();
		localContext = new BasicHttpContext();
		localContext.removeAttribute(ClientContext.COOKIE_STORE);
		// Requests executed with localContext read and store cookies through this store, so
		// calling createCookies again starts a new, empty cookie session and drops the previous
		// store.
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	}

	/**
	 * @return {@link HttpClient} HttpClient tool to handel all GET and
	 *         POST actions.
	 */
	public static HttpClient createClient() {
		// A new client is built per request; session state survives between calls only because
		// callers pass the shared localContext into execute.
		HttpClient client = new DefaultHttpClient();
		/*
		 * Set the encoding of the POST requests
		 */
		client.getParams().setParameter("http.protocol.content-charset", "UTF-8");
		/*
		 * Use the RFC 2109 cookie policy for the requests Cookies
		 */
		client.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);
		// Time out for the socket and the connection = 30 seconds
		int timeoutSocket = 30000;
		// SO_TIMEOUT bounds each wait for data on an open socket, and CONNECTION_TIMEOUT bounds
		// establishing the connection; both are 30000 ms, so a stalled request fails with an
		// IOException after about 30 seconds of inactivity.
		client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, timeoutSocket);
		client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeoutSocket);

		return client;
	}

	public static SZResponse executeSendFacebookClaimedOffers(String toSend) {
		String url = serverIP + "/utils/facebook/claims";
		try {
			// The true argument selects the JSON overload; its value is never read, only the
			// three-argument signature matters.
			return executePostURI(new URI(url), toSend, true);
		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
	}

	public static SZResponse executeSendUserGeoLocation(String toSend) {
		String url = serverIP + "/utils/search/feed/locations";
		try {
			return executePostURI(new URI(url), toSend, true);
		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
	}

	public static SZResponse executeReadedNotifications(String xmlRequest) {
		String realPath = serverIP + "/notifications/read";
		try {
			URI url = new URI(realPath);
			// The two-argument overload is used here, so the body is sent as text/xml.
			return executePostURI(url, xmlRequest);
		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
	}

	public static SZResponse executeResetNotifications() {
		// Unlike most endpoints here, the path comes from a ServicePath constant rather than a
		// literal.
		String realPath = serverIP + ServicePath.restNotificationsBadge;
		try {
			URI url = new URI(realPath);
			// An empty body is still sent as a zero-length text/xml entity.
			return executePostURI(url, "");
		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
	}

	public static SZResponse executeSeenNotifications() {
		String realPath = serverIP + "/notifications/reset";
		try {
			URI url = new URI(realPath);
			return executePostURI(url, "");
		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
	}

	public static SZResponse executeShareOffer(String json, String fbOfferId) {
		String realPath = serverIP + "/offers/fb/{offer-id}/shares";
		// String.replace substitutes every occurrence; fbOfferId "123" gives serverIP +
		// "/offers/fb/123/shares". An id with characters not allowed in a URI, such as a space,
		// makes new URI throw, so the call returns SZ_ERROR_INVALID_URL without contacting the
		// server.
		realPath = realPath.replace("{offer-id}", fbOfferId);
		try {
			URI url = new URI(realPath);
			return executePostURI(url, json, true);
		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
	}

	public static SZResponse executeClaimOffer(String json, String fbOfferId) {
		String realPath = serverIP + "/offers/fb/{offer-id}/claims";
		realPath = realPath.replace("{offer-id}", fbOfferId);
		try {
			URI url = new URI(realPath);
			return executePostURI(url, json, true);
		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
	}

	public static String getCookies() {
		String cookie = "";
		// Throws NullPointerException if createCookies has not been called, since cookieStore
		// starts null.
		List<Cookie> cookies = cookieStore.getCookies();
		// An empty store yields "". Two cookies a=1 and b=2 yield "a=1;b=2;", with a semicolon
		// after every pair and no spaces.
		if (!cookies.isEmpty())
			for (int i = 0; i < cookies.size(); i++)
				cookie += cookies.get(i).getName() + "=" + cookies.get(i).getValue() + ";";

		return cookie;
	}

	public static SZResponse executeFollowStore(String storeId) {
		String realPath = serverIP + "/stores/fb/{store-id}/following";
		realPath = realPath.replace("{store-id}", storeId);
		try {
			URI url = new URI(realPath);
			return executePostURI(url, "");
		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
	}

	public static SZResponse executeLikeOffer(String toSend, String offerId) {
		String realPath = serverIP + ServicePath.likeOffer;
		// The placeholder text must match the one inside ServicePath.likeOffer exactly; if it is
		// absent, replace leaves the path unchanged and the literal placeholder is posted.
		realPath = realPath.replace("{Facebook-offer-Id}", offerId);
		try {
			URI url = new URI(realPath);

			return executePostURI(url, toSend, true);
		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
	}

	public static SZResponse executeSendFacebookPagesToSZ(String jsonPages) {
		String url = serverIP + "/utils/statistics";
		try {
			return executePostURI(new URI(url), jsonPages, true);
		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
	}

	public static SZResponse executeSendFacebookPalces(String jsonPlaces) {
		String url = serverIP + "/utils/places";
		try {
			return executePostURI(new URI(url), jsonPlaces, true);
		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
	}

	public static SZResponse executeSetUserBasicSettings(String userId, String basicRequest) {
		String url = serverIP + "/setting/basic";

		try {
			URI uri = new URI(url);
			return executePostURI(uri, basicRequest, true);
		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
	}

	public static SZResponse executeSetUserPrivacySettings(String userId, String privacyRequest) {
		String url = serverIP + "/setting/privacy";

		try {
			URI uri = new URI(url);
			return executePostURI(uri, privacyRequest, true);
		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
	}

	public static SZResponse executeAddCommentRequest(String offerId, String requestBody) {
		URI url;
		String path;
		String serviceURL;
		serviceURL = "/offers/fb/{offer-id}/comments";
		path = serviceURL.replace("{offer-id}", offerId);
		try {
			url = new URI(serverIP + path);
			return executePostURI(url, requestBody, true);
		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
	}

	public static SZResponse executeFollowUser(String toFollowId) {
		URI url;
		String realPath = serverIP + "/followings/{targetUser}";
		realPath = realPath.replace("{targetUser}", toFollowId);
		try {
			url = new URI(realPath);
			return executePostURI(url, "");
		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
	}

	/**
	 * This Method Handel registration requests for selletra users.
	 * 
	 * @param authData
	 *            {@link Auth Auth} inisilized object from user data
	 * @param user
	 *            The registering user
	 * @return {@link SZResponse}<b>The result of this connection.</b>
	 */
	public static SZResponse executeSelletraUserRegister(Auth authData, SelletraUser user) {

		URI url;
		String jsonRequest;

		// Timezone offset in minutes
		TimeZone tz = TimeZone.getDefault();
		// getRawOffset is in milliseconds and ignores daylight saving, so UTC+2 gives 7200000 /
		// 60000 = 120 and zones west of UTC give negative values.
		Integer off = tz.getRawOffset() / 60000;
		authData.setTimezoneOffset(off);

		jsonRequest = GsonRequestsGenerator.buildUserRegisterRequest(authData);

		try {
			/*
			 * Create the Executing Post:
			 */
			url = new URI(serverIP + "/auth/facebook");
			return executePostURI(url, jsonRequest, true);

		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}

	}

	public static SZResponse executeFilterFriendsOnFriendList(String[] facebookIdList, String userId) {

		URI url;
		String serviceURL;
		String xmlRequest;
		/*
		 * Generate the URI String:
		 */
		serviceURL = "/followings/friends";

		// generate the XML Request:
		xmlRequest = "";

		// A null list leaves the body empty, and the POST is still sent.
		if (facebookIdList != null)
			xmlRequest = XmlRequestGenerator.buildFilterFriendsOnFriendList(facebookIdList);

		try {
			/*
			 * Create the Executing Post:
			 */
			url = new URI(serverIP + serviceURL);
			Log.d("Mira", "executeFilterFriendsOnFriendList URL = " + url);

			return executePostURI(url, xmlRequest);

		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}

	}

	/**
	 * Same endpoint as the String[] variant, with the body built from SelletraUser objects instead
	 * of raw ids.
	 */
	public static SZResponse executeFilterFriendsOnFriendList(ArrayList<SelletraUser> users, String userId) {

		URI url;
		String serviceURL;
		String xmlRequest;
		/*
		 * Generate the URI String:
		 */
		serviceURL = "/followings/friends";

		// generate the XML Request:
		xmlRequest = "";

		if (users != null)
			xmlRequest = XmlRequestGenerator.buildFilterFriendsOnFriendList(users);

		try {
			/*
			 * Create the Executing Post:
			 */
			url = new URI(serverIP + serviceURL);

			return executePostURI(url, xmlRequest);

		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}

	}

	public static SZResponse executeFollowBulkOfFriends(String[] facebookIdList, String userId) {

		URI url;
		String serviceURL;
		String xmlRequest;
		/*
		 * Generate the URI String:
		 */
		serviceURL = "/followings/follow";

		// generate the XML Request:
		xmlRequest = "";

		if (facebookIdList != null)
			xmlRequest = XmlRequestGenerator.buildFilterFriendsOnFriendList(facebookIdList);

		try {
			/*
			 * Create the Executing Post:
			 */
			url = new URI(serverIP + serviceURL);

			return executePostURI(url, xmlRequest);

		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}

	}

	public static SZResponse executeAutoFollowAfterInvite(String[] facebookIdList, String userId) {

		URI url;
		String serviceURL;
		String xmlRequest;
		/*
		 * Generate the URI String:
		 */
		serviceURL = "/followings/follow?invite=1";

		// generate the XML Request:
		xmlRequest = "";

		if (facebookIdList != null)
			xmlRequest = XmlRequestGenerator.buildFilterFriendsOnFriendList(facebookIdList);

		try {
			/*
			 * Create the Executing Post:
			 */
			url = new URI(serverIP + serviceURL);

			return executePostURI(url, xmlRequest);

		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}

	}

	public static SZResponse executeFilterSZUsersByEmail(String[] emailList, String userId) {

		URI url;
		String serviceURL;
		String xmlRequest;
		/*
		 * Generate the URI String:
		 */
		serviceURL = "/followings/friends-emails";

		// generate the XML Request:
		xmlRequest = "";

		// A null email list leaves the body empty, and the POST is still sent.
		if (emailList != null)
			xmlRequest = XmlRequestGenerator.buildFilterSZUsersByEmail(emailList);

		try {
			/*
			 * Create the Executing Post:
			 */
			url = new URI(serverIP + serviceURL);

			return executePostURI(url, xmlRequest);

		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}

	}

	/**
	 * This method will execute the desired POST URL.
	 * 
	 * @param uri
	 *            The desired URL to execute
	 * @param xml
	 *            The Content of the POST Request
	 * @return {@link SZResponse}
	 */
	private static SZResponse executePostURI(final URI uri, String xml) {
		HttpClient httpclient = null;
		HttpResponse httpResponse = null;
		HttpPost httpPost = null;
		BufferedReader br = null;
		// Filled only when the whole response is read; every failure path returns a new SZResponse
		// carrying just an error code.
		SZResponse response = new SZResponse();

		try {
			httpPost = new HttpPost();

			httpPost.getParams().setParameter("http.protocol.content-charset", "UTF-8");

			/*
			 * Initiat URL and connect:
			 */
			httpPost.setURI(uri);
			StringEntity entity = new StringEntity(xml, HTTP.UTF_8);
			entity.setContentEncoding(HTTP.UTF_8);
			// The text/xml content type states utf-8, matching the charset used to encode the
			// entity bytes.
			entity.setContentType("text/xml; charset=utf-8");
			httpPost.setEntity(entity);

			// execute runs with the shared localContext, so cookies from earlier responses are
			// sent and new Set-Cookie headers are stored under the RFC 2109 policy.
			httpclient = createClient();
			/*
			 * Execute the Connection with Post:
			 */
			httpResponse = httpclient.execute(httpPost, localContext);
		}
		/*
		 * CAtch Client Error:
		 */
		catch (ClientProtocolException e) {
			// ClientProtocolException and SocketException are both IOException subclasses, so they
			// must be caught before IOException or the compiler rejects their catch blocks as
			// unreachable.
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_BAD_REQUEST);
		} catch (SocketException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_NETWORK_NOT_REACHABLE);
		} catch (IOException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_NETWORK_NOT_REACHABLE);
		}

		/*
		 * Read The Response
		 */
		try {
			String line;
			StringBuffer resultString = new StringBuffer();
			// A response without an entity is read as an empty stream, giving an empty result
			// while the status code is still recorded. The reader uses the platform default
			// charset, which on Android is UTF-8.
			br = new BufferedReader(new InputStreamReader(httpResponse.getEntity() == null ? new ByteArrayInputStream(new byte[0]) : httpResponse.getEntity().getContent()));
			while (true) {
				line = br.readLine();
				if (line == null) {
					break;
				}
				// readLine drops line terminators and NL is appended after every line, so "a\r\nb"
				// becomes "a" + NL + "b" + NL, with a trailing NL whenever the body is not empty.
				resultString.append(line + ConstantData.NL);
			}
			// Closing here and again in finally is harmless, since closing a closed BufferedReader
			// has no effect.
			br.close();

			response.setResponseResult(resultString.toString());
			// Any HTTP status, including 4xx and 5xx, is stored as received; callers must check
			// the code to tell success from a server error.
			response.setResponseCode(httpResponse.getStatusLine().getStatusCode());

		} catch (ClientProtocolException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_BAD_REQUEST);
		} catch (SocketException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_NETWORK_NOT_REACHABLE);
		} catch (IOException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_NETWORK_NOT_REACHABLE);
		}
		/*
		 * Close sockets:
		 */
		finally {
			// The finally block also runs after the early returns in the catch blocks above, so
			// the response stream is closed on read failures too.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, e.getMessage(), e);
				}
				br = null;
			}
		}
		return response;
	} // end executePostUrl()

	/**
	 * Same as {@link #executePostURI(URI, String)}, but sends the content as
	 * JSON.
	 */
	private static SZResponse executePostURI(final URI uri, String content, boolean json) {
		HttpClient httpclient = null;
		HttpResponse httpResponse = null;
		HttpPost httpPost = null;
		BufferedReader br = null;
		SZResponse response = new SZResponse();

		try {
			httpPost = new HttpPost();

			httpPost.getParams().setParameter("http.protocol.content-charset", "UTF-8");

			/*
			 * Initiat URL and connect:
			 */
			httpPost.setURI(uri);
			StringEntity entity = new StringEntity(content, HTTP.UTF_8);
			entity.setContentEncoding(HTTP.UTF_8);
			// The JSON content type carries no charset parameter, although the entity bytes are
			// UTF-8 as set on the lines above.
			entity.setContentType("application/json");
			httpPost.setEntity(entity);

			// Same client setup and shared-context execution as the XML overload; only the
			// entity's content type differs.
			httpclient = createClient();
			/*
			 * Execute the Connection with Post:
			 */
			httpResponse = httpclient.execute(httpPost, localContext);
		}
		/*
		 * CAtch Client Error:
		 */
		catch (ClientProtocolException e) {
			// Catch order and error mapping match the XML overload: a protocol failure gives
			// SZ_ERROR_BAD_REQUEST and socket or other I/O failures give
			// SZ_ERROR_NETWORK_NOT_REACHABLE.
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_BAD_REQUEST);
		} catch (SocketException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_NETWORK_NOT_REACHABLE);
		} catch (IOException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_NETWORK_NOT_REACHABLE);
		}

		/*
		 * Read The Response
		 */
		try {
			String line;
			StringBuffer resultString = new StringBuffer();
			// A missing entity gives an empty body with the status code still set, exactly as in
			// the XML overload.
			br = new BufferedReader(new InputStreamReader(httpResponse.getEntity() == null ? new ByteArrayInputStream(new byte[0]) : httpResponse.getEntity().getContent()));
			while (true) {
				line = br.readLine();
				if (line == null) {
					break;
				}
				// Each line is followed by NL, so the result ends in NL whenever the body is not
				// empty.
				resultString.append(line + ConstantData.NL);
			}
			br.close();

			response.setResponseResult(resultString.toString());
			// The status code is recorded unchanged; error statuses still return this filled
			// response.
			response.setResponseCode(httpResponse.getStatusLine().getStatusCode());

		} catch (ClientProtocolException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_BAD_REQUEST);
		} catch (SocketException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_NETWORK_NOT_REACHABLE);
		} catch (IOException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			return new SZResponse(HTTPResponseCodes.SZ_ERROR_NETWORK_NOT_REACHABLE);
		}
		/*
		 * Close sockets:
		 */
		finally {
			// Runs after both normal completion and the early returns, so the response stream is
			// released either way.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, e.getMessage(), e);
				}
				br = null;
			}
		}
		return response;
	} // end executePostUrl()

}
