/*
 * Background task that sends offers from the user's liked Facebook pages to the Selletra server.
 * It first checks the basic-info and user-likes permissions. It then runs FQL to get the liked
 * pages and those pages' nearby offers, tags each offer with the page that owns it, and PUTs the
 * list to the server. A timestamp in preferences limits how often it runs.
 */
package com.selletra.android.utils;

import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.selletra.android.connection.PutConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.parsers.FacebookOffersParser;
import com.selletra.android.parsers.FacebookPagesParser;
import com.selletra.android.requests.FacebookRequestsGenerator;
import com.selletra.android.requests.GsonRequestsGenerator;

import java.util.ArrayList;
import java.util.List;

public class SendLikedPagesOffersToSZServer extends AsyncTask<String, Void, String> {

	
	public SendLikedPagesOffersToSZServer() {

	}

	@Override
	protected String doInBackground(String... params) {
		
		List<String> userPermissions=FacebookUtilities.getUserPermissions();
		if(userPermissions==null
				||!userPermissions.contains(ConstantData.FacebookPermissions.getBasicInfo())
				||!userPermissions.contains(ConstantData.FacebookPermissions.getUserLikes()))
			return null;
		/*Time of the last request*/
		Long lastRequestTime=SZSharedPreferences.getLastFacebookClaimedRequest
				("last=facebook-liked-pages-offers-request-time", 0l);
		
		// The time of this task's own last send, saved after each send, so it runs at most once
		// an hour.
		if(lastRequestTime==0)
			/*No previous request: start LAST_REQUEST_TIME back from now*/
			lastRequestTime=((System.currentTimeMillis()-ConstantData.LAST_REQUEST_TIME)/1000);
		else {
			/*Convert the time from millis seconds to seconds*/
			lastRequestTime/=1000;
		}
		// Both sides are in seconds, so the sync runs only when more than LAST_HOUR_REQUEST_TIME
		// seconds have passed since the last send. If no send is stored, the start of the window
		// is LAST_REQUEST_TIME milliseconds before now.
		if(System.currentTimeMillis()/1000-lastRequestTime> ConstantData.LAST_HOUR_REQUEST_TIME)
		{

			/*Step one, get the request*/
			String fqlQuery=FacebookRequestsGenerator.getFacebookLikedPages();
			/*Step two, execute the request*/

			String json=getFqlResult(fqlQuery); 
			FacebookPagesParser facebookPagesParser=new FacebookPagesParser();
			facebookPagesParser.parse(json);
			ArrayList<FacebookPage> allUserPages=facebookPagesParser.getFacebookPages();
			fqlQuery=FacebookRequestsGenerator.getFacebookNearbyOffersOfLikedPAges(allUserPages);
			String facebookOffersJson=getFqlResult(fqlQuery);
			FacebookOffersParser facebookOffersParser=new FacebookOffersParser();
			facebookOffersParser.parse(facebookOffersJson, false);
			ArrayList<FacebookOffer> listOfOffers=facebookOffersParser.getFacebookOffers();
			// If either parse returned null, the task stops without saving a timestamp, so the
			// next run tries again.
			if(listOfOffers!=null&&allUserPages!=null)
			{
				/*Map the user liked page with the liked offer*/
				for (FacebookOffer facebookOffer : listOfOffers) {
					for (FacebookPage page : allUserPages) {
						// Each offer is matched to a page when the offer's owner id equals the
						// page's Facebook id. If several pages match, the last one set wins.
						if(facebookOffer.getOwnerId().equals(page.getFacebookId())) {
							facebookOffer.setFrom(page);
						}
					}
				}
			}
			else 
				return null;

			/*Send it to selletra server*/
			try {
				// The timestamp is saved only after the build and the send both finish without
				// throwing, so a failed send is retried on a later run.
				String userLikedPagesGson=GsonRequestsGenerator.buildFacebookOffers(listOfOffers);
				PutConnectionAdapter.executeSendFacebookOffersFromLikedPagesToSZ(userLikedPagesGson);
				SZSharedPreferences.putLastFacebookClaimedRequest("last=facebook-liked-pages-offers-request-time", System.currentTimeMillis());

			} catch (Exception e) {
			}
		}
		return null;
	}

	private  String getFqlResult(String fqlQuery){
		Bundle params = new Bundle();
		params.putString("q", fqlQuery);
		Session session = Session.getActiveSession();
		Request request = new Request(session,
				"/fql",                         
				params,                         
				HttpMethod.GET);                          

		Response response = request.executeAndWait();
		// The FQL call is blocking. If the response has no graph object or no "data" array, the
		// exception is swallowed and the method returns "".
		String json="";
		try {
			json=response.getGraphObject().getInnerJSONObject().getJSONArray("data").toString();
		} catch (Exception e) {

		}
		return json;
	}
}
