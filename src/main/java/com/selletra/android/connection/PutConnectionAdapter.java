/*
 * Sends JSON payloads to the server with HTTP PUT and wraps each outcome in an SZResponse. Each
 * public method appends one ServicePath path to serverIP, parses the result into a URI and hands
 * it with the payload to executePutURI. That method builds the request, runs it with the client
 * and context from PostConnectionAdapter, and reads the whole body. Checked failures never reach
 * callers; they come back as an SZResponse holding an HTTPResponseCodes error code.
 */
package com.selletra.android.connection;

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
import java.net.URISyntaxException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;

/**
 * Handle all server requests that use HTTP Put method. 
 *
 */
public class PutConnectionAdapter {
	
	/**
	 * Class.toString yields "class " plus the full class name, and that text becomes the log tag.
	 */
	private static final String LOG_TAG = "" + String.valueOf(PutConnectionAdapter.class);

	/**
	 * Copied from ServicePath.serverIP once, when this class initializes, so later assignments to
	 * that field are not seen here.
	 */
	private static  String serverIP = ServicePath.serverIP;
	
	/**
	 * Send the friends' claimed Facebook offers to the server.
	 * @param friendsOffersJson the data to send, as json.
	 * @return a response from server.
	 */
	public static SZResponse executeSendFriendsFacebookClaimedOffers(String friendsOffersJson){
		URI requestURL;
		SZResponse response = null;
		String url = serverIP + ServicePath.sendFriendsClaimedOffers;
		
		// A base or path the URI parser rejects, for example one containing a space or a brace,
		// ends in the catch with code 5000, and nothing is sent.
		try {
			requestURL = new URI (url);
			response = executePutURI(requestURL, friendsOffersJson);
		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, e.getMessage(),e);
			
			response = new  SZResponse (HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
		
		return response;
		
	}
	
	/**
	 * Send the offers of the user's liked Facebook pages to the server.
	 * @param offersListJson a json of the offers.
	 * @return a response from server.
	 */
	public static SZResponse executeSendFacebookOffersFromLikedPagesToSZ(String offersListJson){
		URI requestURL;
		SZResponse response = null;
		String url = serverIP + ServicePath.sendLikedPagesOffers;
		
		try {
			
			requestURL = new URI (url);
			response = executePutURI(requestURL, offersListJson);
		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, e.getMessage(),e);
			
			response = new  SZResponse (HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}
		
		return response;
		
	}

	/**
	 * Send nearby Facebook places, with their expiration date, to the server.
	 * @param offersListJson a json of the places.
	 * @return a response from server.
	 */
	public static SZResponse executeSendFacebookNearbyPlacesToSZWithExpriationDate(String offersListJson){
		URI requestURL;
		SZResponse response = null;
		String url = serverIP + ServicePath.putNearbyPlacesWithExpirationDate;

		try {
			requestURL = new URI (url);
			response = executePutURI(requestURL, offersListJson);
		} catch (URISyntaxException e) {
			Log.e(LOG_TAG, e.getMessage(),e);
			response = new  SZResponse (HTTPResponseCodes.SZ_ERROR_INVALID_URL);
		}

		return response;
	}

	/**
	 * Send request to server, the request in put type.
	 * @param requestURL a URI for send the request to it.
	 * @param jsonRequest a request as json, to send to server.
	 * @return a server response.
	 */
	private static SZResponse executePutURI(URI requestURL, String jsonRequest){
		BufferedReader reader = null;
		SZResponse responseToReturn = null;
		
		try{
			HttpPut put = new HttpPut();
			// Made before the request runs and filled only after a complete exchange; any caught
			// exception swaps it for a new response holding just an error code.
			responseToReturn = new SZResponse();
			
			put.setURI(requestURL); 
			put.addHeader(HTTP.CONTENT_TYPE,ConstantData.CONTENT_TYPE_TEXT_XML);
			put.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
			StringEntity jsonEntity;
			jsonEntity = new StringEntity(jsonRequest,HTTP.UTF_8);

			jsonEntity.setContentType("application/json");
			jsonEntity.setContentEncoding(HTTP.UTF_8);
			jsonEntity.setContentType(ConstantData.CONTENT_TYPE_TEXT_XML);
			
			put.setEntity(jsonEntity);
			
			HttpClient client = PostConnectionAdapter.createClient();
			
			HttpResponse response = client.execute(put,PostConnectionAdapter.localContext);

			// A reply without an entity is read as an empty stream, so the result becomes an empty
			// string instead of failing on null.
			reader= new BufferedReader( 
			        new InputStreamReader(response.getEntity() == null ? new ByteArrayInputStream(new byte[0]) : response.getEntity().getContent(),Charset.forName(HTTP.UTF_8)) ); 

			String line = "";  
			StringBuffer result = new StringBuffer("");
            
            // readLine strips line breaks, so each line gets ConstantData.NL back; a body "a\nb"
            // becomes "a" NL "b" NL, ending with a separator.
            while ((line = reader.readLine()) != null){  
                result.append(line + ConstantData.NL);  
            }  
            
			reader.close();
			
			responseToReturn.setResponseResult(result.toString());        
			// The server's status is stored as it arrives, so 4xx and 5xx replies come back as
			// ordinary responses, not through the catches.
			responseToReturn.setResponseCode(response.getStatusLine().getStatusCode());                        
  
		}catch(ClientProtocolException e){
			Log.e(LOG_TAG, e.getMessage(),e);
			
			// ClientProtocolException is a subclass of IOException, so it must be caught first to
			// give 400 instead of 4000.
			responseToReturn = new SZResponse (HTTPResponseCodes.SZ_ERROR_BAD_REQUEST);
		}catch(SocketException e){
			Log.e(LOG_TAG, e.getMessage(),e);
			
			responseToReturn = new SZResponse (HTTPResponseCodes.SZ_ERROR_NETWORK_NOT_REACHABLE);
		}catch(IOException e){
			Log.e(LOG_TAG, e.getMessage(),e);
			
			// SocketException and every other IOException give the same code 4000, so callers
			// cannot tell them apart by code.
			responseToReturn = new SZResponse (HTTPResponseCodes.SZ_ERROR_NETWORK_NOT_REACHABLE);
		}finally{
			// Closes the reader when an exception skipped the close above; a second close after a
			// normal read has no effect.
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, e.getMessage(),e);
			}
		}
		
		return responseToReturn;
	}
}
