/*
 * Sends HTTP DELETE requests to the server to log out, drop an offer claim, unfollow a store or
 * unfollow a user, and returns each outcome as an SZResponse. Each public method fills an id into
 * a path template, puts serverIP in front of it and passes the URI with an empty body to
 * executeDeleteURI. That method builds the request, runs it with the client and shared context
 * from PostConnectionAdapter, and stores the response body and status code. Malformed URIs,
 * protocol errors and I/O errors are caught and turned into an SZResponse that carries an error
 * code.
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
import org.apache.http.entity.StringEntity;

public class DeleteConnectionAdapter
{    
    private static final String LOG_TAG = ""+ DeleteConnectionAdapter.class;
    
    /**
     * Copied once when the class is initialized, so later changes to ServicePath.serverIP are not
     * seen by these requests.
     */
    private static String serverIP = ServicePath.serverIP;
    
    public static SZResponse executeLogoutRequest()
    {
        SZResponse response;
        try
        {
            response =  executeDeleteURI(new URI(serverIP + "/auth/logout"),"");            
        }catch (URISyntaxException e)
        {
            Log.e(LOG_TAG, e.getMessage(), e);
            response =  new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
        }  
        
        return response;
    }
    public static SZResponse executeDeleteClaimOffer(String offerId)
    {
        SZResponse response;
        
        String apiName = "/offers/fb/{offer-id}/claims";
        // The id is inserted unencoded, so a value such as "a b" gives "/offers/fb/a b/claims",
        // which makes new URI throw and yields SZ_ERROR_INVALID_URL; a null id makes replace throw
        // NullPointerException, which is not caught.
        apiName = apiName.replace("{offer-id}", offerId);
        
        try
        {
          
            response =  executeDeleteURI(new URI(serverIP + apiName),"");            
        }catch (URISyntaxException e)
        {
            Log.e(LOG_TAG, e.getMessage(), e);
            response =  new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
        }  
        
        return response;
    }
    
    public static SZResponse executeUnFollowStore(String storeId)
    {
        SZResponse response;
        
        String unFollowAPIName = "/stores/fb/{store-id}/following" ;
        unFollowAPIName = unFollowAPIName.replace("{store-id}", storeId);
        
        try
        {
          
            response =  executeDeleteURI(new URI(serverIP + unFollowAPIName),"");            
        }catch (URISyntaxException e)
        {
            Log.e(LOG_TAG, e.getMessage(), e);
            response =  new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
        }   
        
        return response;
    }    
    
    public static SZResponse executeUnFollowUser(String userIdToUnfollow)
    {
        SZResponse response;        
        String unFollowUserAPIName = "/followings/{targetUser}" ;
        unFollowUserAPIName = unFollowUserAPIName.replace("{targetUser}", userIdToUnfollow);
        
        try
        {          
            response =  executeDeleteURI(new URI(serverIP + unFollowUserAPIName),"");            
        }catch (URISyntaxException e)
        {
            Log.e(LOG_TAG, e.getMessage(), e);
            response =  new SZResponse(HTTPResponseCodes.SZ_ERROR_INVALID_URL);
        }  
        
        return response;
    }

    private static SZResponse executeDeleteURI(URI destURL, String deleteData)
    {
        SZResponse szRes = new SZResponse();
        // HttpDeleteData takes a request entity through setEntity, so the DELETE can carry a body.
        HttpDeleteData delete = new HttpDeleteData();
        BufferedReader reader = null;
        try
        {
            

            delete.setURI(destURL);
            delete.setHeader("Method-Name", "Delete");
            delete.addHeader("Content-Type", "text/xml; charset=utf-8");
            delete.getParams().setParameter("http.protocol.content-charset","UTF-8");            

            // Add your data
            StringEntity deleteEntity = new StringEntity(deleteData, "UTF-8");
            deleteEntity.setContentEncoding("UTF-8");
            deleteEntity.setContentType("text/xml; charset=utf-8");
            delete.setEntity(deleteEntity);
            // The request uses PostConnectionAdapter's client factory and its localContext, so it
            // shares that context object with that class's requests.
            HttpClient client = PostConnectionAdapter.createClient();

            // Execute HTTP Delete request
            HttpResponse response = client.execute(delete, PostConnectionAdapter.localContext);
            // A response without an entity is read as an empty stream, so the loop ends at once
            // and the result is "".
            reader = new BufferedReader(new InputStreamReader(response.getEntity() == null ? new ByteArrayInputStream(new byte[0]) : response.getEntity().getContent(),Charset.forName("UTF-8")));
            StringBuffer output = new StringBuffer("");
            while (true)
            {

                String mLine = reader.readLine();
                if (mLine == null)
                {
                    break;
                }
                // Each line ends with ConstantData.NL, whatever the server sent: "a\r\nb" becomes
                // "a" + NL + "b" + NL.
                output.append(mLine + ConstantData.NL);
            }
            reader.close();
            szRes.setResponseResult(output.toString());
            // Any HTTP status, including 4xx and 5xx, is returned here as a code rather than
            // treated as a failure.
            szRes.setResponseCode(response.getStatusLine().getStatusCode());
            
        }
        catch (ClientProtocolException e)
        {
            // This catch must stay ahead of the IOException catch, because ClientProtocolException
            // and SocketException are IOException subclasses and a later catch for them would not
            // compile.
            Log.e(LOG_TAG, e.getMessage(), e);
            szRes = new SZResponse(HTTPResponseCodes.SZ_ERROR_BAD_REQUEST);
        }
        catch (SocketException e)
        {
            Log.e(LOG_TAG, e.getMessage(), e);
            szRes = new SZResponse(HTTPResponseCodes.SZ_ERROR_NETWORK_NOT_REACHABLE);
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, e.getMessage(), e);
            // Any other I/O failure, including one while reading the body, maps to the same code
            // as a socket error, and any body read so far is discarded.
            szRes = new SZResponse(HTTPResponseCodes.SZ_ERROR_NETWORK_NOT_REACHABLE);
        }
        finally
        {
            try
            {
                // The reader may already be closed on success; closing it again has no effect, and
                // this path closes it when reading failed.
                if(reader!=null)
                    reader.close();
                
            }
            catch (IOException e)
            {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }

        return szRes;
    }
}
