/*
 * Issues GET requests to the server and returns each reply as an SZResponse. Every public method
 * builds its URL as text: serverIP, then a path with its placeholder replaced, then query
 * parameters. It parses the text into a URI and hands it to executeGetURI. That method sends the
 * request through the client and shared localContext taken from PostConnectionAdapter, reads the
 * body, and records it with the HTTP status code. A malformed URL becomes SZ_ERROR_INVALID_URL,
 * and transport failures become their own error codes.
 */
package com.selletra.android.connection;

import android.net.Uri;
import android.util.Log;

import com.selletra.android.constants.ConstantData;
import com.selletra.android.constants.ConstantData.HTTPResponseCodes;
import com.selletra.android.data.models.SZResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class GetConnectionAdapter {
	
	private static final String LOG_TAG;
	/**
	 * Copied once when the class loads, so assigning a new string to ServicePath.serverIP later
	 * does not change the host used here.
	 */
	private static String serverIP = ServicePath.serverIP;


	static {
		// Class.toString() adds a "class " prefix, so the tag reads "class
		// com.selletra.android.connection.GetConnectionAdapter".
		LOG_TAG = GetConnectionAdapter.class + "";
	}


	public static SZResponse executeStoreInfo(String pageId){
		SZResponse response = null;
		String api = serverIP + "/stores/fb/{pageId}";
		// Path values are inserted unencoded; a value with a space or other illegal URI character
		// makes the URI constructor below throw, and the caller gets SZ_ERROR_INVALID_URL.
		api = api.replace("{pageId}", pageId);
		
		try{
			URI apiURI = new URI(api);
			response = GetConnectionAdapter.executeGetURI(apiURI);
								
		}catch(Exception ex){
			// Catching Exception covers URISyntaxException from the URI constructor and any
			// runtime exception from executeGetURI, and reports both as SZ_ERROR_INVALID_URL;
			// network failures never reach here because executeGetURI maps them itself.
			Log.e(LOG_TAG, ex.getMessage(), ex);
			response = new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
		
		return response;
	}
	

	public static SZResponse executeOfferComments(String offerId, String pageNum, String pageSize){
		SZResponse response = null;
		String api = serverIP + "/offers/fb/{offer-id}/comments";
		api = api.replace("{offer-id}", offerId);
		// For offerId "42", pageNum "1", pageSize "10" this yields serverIP +
		// "/offers/fb/42/comments?page=1&limit=10".
		api += "?page="+pageNum+"&limit="+pageSize;
		
		try{
			URI apiURI = new URI(api);
			response = GetConnectionAdapter.executeGetURI(apiURI);
								
		}catch(Exception ex){
			Log.e(LOG_TAG, ex.getMessage(), ex);
			response = new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
		
		return response;
	}
	
	public static SZResponse executeShoppingWallPadge(){
		SZResponse response = null;
		String api = serverIP + "/utils/feeds/badge";
		try{
			URI apiURI = new URI(api);
			response = GetConnectionAdapter.executeGetURI(apiURI);
								
		}catch(Exception ex){
			Log.e(LOG_TAG, ex.getMessage(), ex);
			response = new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
		
		return response;
	}
	public static SZResponse executeNewShoppingWallPadge() {
		SZResponse response = null;
		// The path comes from ServicePath and is used as is, with no placeholders or parameters
		// added.
		String api = serverIP + ServicePath.getShoppingWallBadge;
		try{
			URI apiURI = new URI(api);
			response = GetConnectionAdapter.executeGetURI(apiURI);
								
		}catch(Exception ex){
			Log.e(LOG_TAG, ex.getMessage(), ex);
			response = new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
		
		return response;
	}
	
	public static SZResponse executeSZNearbyPages(String latitude, String longitude, int page, int limit, int radius, String q){
		SZResponse response = null;
		// The trailing "?" lets every following parameter be appended in a fixed order.
		String api = serverIP + "/stores/nearby?";
		api += "page=" + page;
		api += "&limit=" + limit;
		api += "&lat=" + latitude;
		api += "&lng=" + longitude;
		api += "&radius=" + radius;
		// Only q is percent-encoded, since it is free text; an empty q omits the parameter, and a
		// null q throws NullPointerException here, outside the try, so it reaches the caller.
		if(!q.equals(""))
			api += "&q=" + Uri.encode(q);
		
		try{
			URI apiURI = new URI(api);
			response = GetConnectionAdapter.executeGetURI(apiURI);
								
		}catch(Exception ex){
			Log.e(LOG_TAG, ex.getMessage(), ex);
			response = new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
		
		return response;
	}
	
	
	public static SZResponse executeLikedOffers(String userId,  int pageNum, int pageSize, String order, double lat, double lng, int radius){
		SZResponse response = null;
		String api = serverIP + "/users/{user-id}/offers_liked?";
		api = api.replace("{user-id}", userId);
		api += "page=" + pageNum;
		api += "&limit=" + pageSize;
		api += "&filter=" + order;
		// Location parameters are sent unless lat, lng and radius are all zero; for example lat 0,
		// lng 0, radius 5 still appends "&lat=0.0&lng=0.0&radius=5", because doubles print with a
		// decimal part.
		if(!(lat== 0 && lng==0 && radius==0))
		{
			api += "&lat=" + lat;
		api += "&lng=" + lng;
		api += "&radius=" + radius;	
		}		
		
		try{
			URI apiURI = new URI(api);
			response = GetConnectionAdapter.executeGetURI(apiURI);
								
		}catch(Exception ex){
			Log.e(LOG_TAG, ex.getMessage(), ex);
			response = new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
		
		return response;
	}
	
	public static SZResponse executeStoresFollowing(String userId,  int pageNum, int pageSize, double lat, double lng, int radius){
		SZResponse response = null;
		String api = serverIP + "/users/{user-id}/stores_following?";
		api = api.replace("{user-id}", userId);
		api += "page=" + pageNum;
		api += "&limit=" + pageSize;
		// Same rule as in executeLikedOffers: only the all-zero combination drops the location
		// filter.
		if(!(lat== 0 && lng==0 && radius==0))
		{
			api += "&lat=" + lat;
		api += "&lng=" + lng;
		api += "&radius=" + radius;	
		}
		
		try{
			URI apiURI = new URI(api);
			response = GetConnectionAdapter.executeGetURI(apiURI);
								
		}catch(Exception ex){
			Log.e(LOG_TAG, ex.getMessage(), ex);
			response = new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
		
		return response;
	}
	
	public static SZResponse executeFacebookOfferDetails(String offerId,double lat, double lng, int radius){
		SZResponse response = null;
		String api = serverIP + ServicePath.getFacebookOfferDetails;
		api = api.replace("{FacebookId}", offerId);
		
		if(!(lat== 0 && lng==0 && radius==0))
		{
			// These parameters are appended directly after the path constant, with no "?" or "&"
			// added here, unlike the other builders.
			api += "lat=" + lat;
			api += "&lng=" + lng;
			api += "&radius=" + radius;		
		}
		
		
		
		
		try{
			URI apiURI = new URI(api);
			response = GetConnectionAdapter.executeGetURI(apiURI);
								
		}catch(Exception ex){
			Log.e(LOG_TAG, ex.getMessage(), ex);
			response = new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
		
		return response;
	}
	
	
	
	

	public static SZResponse executeOfferDetails(String offerId, double lat, double lng, int radius){
		SZResponse response = null;
		String api = serverIP + ServicePath.getOfferDetails;
		api = api.replace("{offerId}", offerId);
		if(!(lat== 0 && lng==0 && radius==0))
		{
			api += "lat=" + lat;
			api += "&lng=" + lng;
			api += "&radius=" + radius;		
		}
		
		
		try{
			URI apiURI = new URI(api);
			response = GetConnectionAdapter.executeGetURI(apiURI);
								
		}catch(Exception ex){
			Log.e(LOG_TAG, ex.getMessage(), ex);
			response = new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
		
		return response;
	}


	public static SZResponse executeUserClaimedOffers(String userId, String status, int page, int limit , double lat, double lng, int radius){
		SZResponse response = null;
		String api = serverIP + "/users/{user-id}/claims?filter=";
		api = api.replace("{user-id}", userId);
		// The filter value is placed right after "filter=" before paging, so status must not be
		// empty if the server needs a value.
		api+=status;api+="&page="+page;api+="&limit="+limit;
		if(!(lat== 0 && lng==0 && radius==0)){
			api += "&lat=" + lat;
			api += "&lng=" + lng;
			api += "&radius=" + radius;		
		}
		
		
		try{
			URI apiURI = new URI(api);
			response = GetConnectionAdapter.executeGetURI(apiURI);
								
		}catch(Exception ex){
			Log.e(LOG_TAG, ex.getMessage(), ex);
			response = new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
		
		return response;
	}

	
	
	public static SZResponse executeUserBasicSettings(String userId){
		SZResponse response = null;
		String api = serverIP + "/setting/basic";
		api = api.replace("{userId}", userId);
		
		
		try{
			URI apiURI = new URI(api);
			response = GetConnectionAdapter.executeGetURI(apiURI);
								
		}catch(Exception ex){
			Log.e(LOG_TAG, ex.getMessage(), ex);
			response = new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
		
		return response;
	}
	
	
	
	public static SZResponse executeUserPrivcaySettings(String userId){
		SZResponse response = null;
		String api = serverIP + "/setting/privacy";
		api = api.replace("{user-id}", userId);
		
		
		try{
			URI apiURI = new URI(api);
			response = GetConnectionAdapter.executeGetURI(apiURI);
								
		}catch(Exception ex){
			Log.e(LOG_TAG, ex.getMessage(), ex);
			response = new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
		
		return response;
	}
	
	
	

	public static SZResponse executeUserFeed(int page, int limit){
		SZResponse response = null;
		String api = serverIP + "/feed?";
		api += "page=" + page;
		api += "&limit=" + limit;
		
		try{
			URI apiURI = new URI(api);
			response = GetConnectionAdapter.executeGetURI(apiURI);
								
		}catch(Exception ex){
			Log.e(LOG_TAG, ex.getMessage(), ex);
			response = new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
		
		return response;
	}
	
	
	public static SZResponse executeNewUserFeed(int page, int limit){
		SZResponse response = null;
		// page is appended without a leading "?" or "&", so the separator has to come from the
		// path constant itself.
		String api = serverIP + ServicePath.getNewShoppingWallFeed;
		api += "page=" + page;
		api += "&limit=" + limit;
		
		try{
			URI apiURI = new URI(api);
			response = GetConnectionAdapter.executeGetURI(apiURI);
								
		}catch(Exception ex){
			Log.e(LOG_TAG, ex.getMessage(), ex);
			response = new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
		
		return response;
	}
	public static SZResponse executeNotificationsBadge(){
		SZResponse response = null;
		String api = serverIP + ServicePath.getNotificationsBadge;
		
		try{
			URI apiURI = new URI(api);
			response = GetConnectionAdapter.executeGetURI(apiURI);
								
		}catch(Exception ex){
			Log.e(LOG_TAG, ex.getMessage(), ex);
			response = new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
		
		return response;
	}
	
	
	public static SZResponse executeNotifications(String userId, String userInitiated, int limit, int page){
		SZResponse response = null;
		String api = serverIP + "/notifications";
		api += "?page=" + page;
		api += "&limit=" + limit;
		// An empty userInitiated leaves out the option parameter; the userId argument does not
		// enter the URL.
		if(!userInitiated.equals(""))
		{
			api += "&option=" + userInitiated;
		}
		
		try{
			URI apiURI = new URI(api);
			response = GetConnectionAdapter.executeGetURI(apiURI);
								
		}catch(Exception ex){
			Log.e(LOG_TAG, ex.getMessage(), ex);
			response = new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
		
		return response;
	}
	
	public static SZResponse executeFollowers(String userId, int page, int pageSize){
		SZResponse response = null;
		String api = serverIP + "/users/{userId}/followers";
		api = api.replace("{userId}", userId);

		// For userId "7", page 2, pageSize 20 the result is serverIP +
		// "/users/7/followers?page=2&limit=20".
		api += "?page=" + page + "&limit=" + pageSize;
		
		try{
			URI apiURI = new URI(api);
			response = GetConnectionAdapter.executeGetURI(apiURI);
								
		}catch(Exception ex){
			Log.e(LOG_TAG, ex.getMessage(), ex);
			response = new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
		
		return response;
	}
	
	public static SZResponse executeFollowing(String userId, int page, int pageSize){
		SZResponse response = null;
		String api = serverIP + "/users/{userId}/following";
		api = api.replace("{userId}", userId);
		api += "?page=" + page + "&limit=" + pageSize;
		
		try{
			URI apiURI = new URI(api);
			response = GetConnectionAdapter.executeGetURI(apiURI);
								
		}catch(Exception ex){
			Log.e(LOG_TAG, ex.getMessage(), ex);
			response = new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
		
		return response;
	}
	
	public static SZResponse executeUserDetails(String userId){
		SZResponse response = null;
		String api = "";
		String userIdString = null;
		
		// Ids are sent with an "F" prefix: "123" becomes "F123", "F123" is kept, and a null id is
		// concatenated as the text "null".
		userIdString = userId;
		// user ids are requested with an "F" prefix
		if(userIdString != null && !userIdString.startsWith("F")) userIdString = "F" + userIdString;
	
		api += serverIP + "/users" + "/" + userIdString;
		try{
			URI apiURI = new URI(api);
			response = GetConnectionAdapter.executeGetURI(apiURI);
								
		}catch(Exception ex){
			Log.e(LOG_TAG, ex.getMessage(), ex);
			response = new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
		
		return response;
	}

	
	/**
	 * Sends one GET and always returns a non-null SZResponse; any HTTP status, including error
	 * statuses, comes back as a normal result with the body and code set, and only thrown
	 * exceptions turn into SZ_ERROR codes.
	 */
	private static SZResponse executeGetURI(URI requestURL){
		
		SZResponse response = null;
		BufferedReader br = null;
        try {
        	HttpResponse webResponse = null;
			// Created before the request so the success path can fill it in; each catch below
			// replaces it with a fresh error response.
			response = new SZResponse();
        	// Prepare a request object
            HttpGet httpRequest = new HttpGet(); 
            httpRequest.setURI(requestURL);
        	
        	HttpClient httpClient = PostConnectionAdapter.createClient();
            webResponse = httpClient.execute(httpRequest, PostConnectionAdapter.localContext);
            // A reply without an entity is read as an empty stream, so the result text is "" while
            // the status code is still recorded.
            br = new BufferedReader(new InputStreamReader(webResponse.getEntity() == null ? new ByteArrayInputStream(new byte[0]) : webResponse.getEntity().getContent()));
            
            String line = "";
            StringBuffer stringBuffer = new StringBuffer("");
            while((line = br.readLine()) != null){
            	// Each line is stored followed by ConstantData.NL, so the original line endings
            	// are replaced and the text ends with one NL when the body is not empty.
            	stringBuffer.append(line + ConstantData.NL);
            }
            br.close();
            
            response.setResponseResult(stringBuffer.toString());
            response.setResponseCode(webResponse.getStatusLine().getStatusCode());

        } catch (ClientProtocolException e) {
        	// ClientProtocolException and SocketException are both subclasses of IOException, so
        	// their catches must come before the IOException one or Java rejects them as
        	// unreachable.
        	Log.e(LOG_TAG, e.getMessage(), e);
        	response = new SZResponse(HTTPResponseCodes.SZ_ERROR_BAD_REQUEST);
        	
        } catch (SocketException e) {
        	Log.e(LOG_TAG, e.getMessage(), e);
        	response = new SZResponse(HTTPResponseCodes.SZ_ERROR_NETWORK_NOT_REACHABLE);
        } catch (IOException e) {
        	Log.e(LOG_TAG, e.getMessage(), e);
        	response = new SZResponse(HTTPResponseCodes.SZ_ERROR_NETWORK_NOT_REACHABLE);
        
        }finally{
        	// Also runs when reading failed before the close in the try; closing an already closed
        	// BufferedReader has no effect.
        	if(br != null)
				try {
					br.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, e.getMessage(), e);
				}
        }
        
        return response;
	}
	
	
	
		/**
		 * Fetches an arbitrary absolute URL, not prefixed with serverIP, through the same client
		 * and error mapping as the API calls.
		 */
		public static SZResponse executeHtmlPageGet(String url){
		SZResponse response = null;
		
				
		try{
			URI uri = new URI(url);
			response = GetConnectionAdapter.executeGetURI(uri);
		}catch(Exception ex){
			Log.e(LOG_TAG, ex.getMessage(), ex);
			response = new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
		
		return response;
	}

		
	

}
