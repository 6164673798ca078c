package com.selletra.android.utils;

import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.selletra.android.connection.PostConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.parsers.FacebookClaimedOffersParser;
import com.selletra.android.parsers.FacebookOffersParser;
import com.selletra.android.requests.FacebookRequestsGenerator;
import com.selletra.android.requests.GsonRequestsGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Background task that collects the user's claimed Facebook offers through FQL, posts them to the
 * Selletra server and caches them locally. Without the basic-info and read-stream permissions it
 * does nothing.
 */
public class SendClaimedFacebookOffersToSZServer extends AsyncTask<Void, Void, Void> {

	
	public SendClaimedFacebookOffersToSZServer() {

	}

	@Override
	protected Void doInBackground(Void... params) {
		List<String> userPermissions=FacebookUtilities.getUserPermissions();
		if(userPermissions==null
				||!userPermissions.contains(ConstantData.FacebookPermissions.getBasicInfo())
				||!userPermissions.contains(ConstantData.FacebookPermissions.getReadStream()))
			return null;
		/*Time of the last request*/
		Long lastRequestTime=SZSharedPreferences.getLastFacebookClaimedRequest
				("last=facebook-claimed-offers-request-time", 0l);
		
		// A saved value of 0, which is also the default when nothing is stored, means there was no
		// earlier request.
		if(lastRequestTime==0)
			/*No previous request: start LAST_REQUEST_TIME back from now*/
			lastRequestTime=((System.currentTimeMillis()-ConstantData.LAST_REQUEST_TIME)/1000);
		else {
			/*Convert the time from millis seconds to seconds*/
			// Converts milliseconds to seconds, e.g. 7,200,000 becomes 7,200.
			lastRequestTime/=1000;
		}
		if(System.currentTimeMillis()/1000-lastRequestTime> ConstantData.LAST_HOUR_REQUEST_TIME)
		{

			/*Step one, get the request*/
			String fqlQuery=FacebookRequestsGenerator.getUserFacebookClamiedOffers
					(lastRequestTime);
			/*Step two, execute the request*/
			ArrayList<FacebookOffer> streamClaimedOffers=executeStreamClaimedOffersFql(fqlQuery);
			/*we know about offer Id, but we don't know way much about it,
			 * time to extract some info about this offer, shall we !*/
			fqlQuery=FacebookRequestsGenerator.getFacebookClaimedOffersInfo(streamClaimedOffers);
			ArrayList<FacebookOffer> offersWithMoreInfo=executeClaimedOffersInfoFql(fqlQuery);
			/*Now we have a rich offers, send it to Selletra server*/
			String facebookOffers=GsonRequestsGenerator.buildFacebookOffers(offersWithMoreInfo);
			if((offersWithMoreInfo!=null)&&(offersWithMoreInfo.size()>0))
			{
				// The payload was built above, before the loop, so the fromFacebook flag reaches
				// only the cached copy and not the server.
				PostConnectionAdapter.executeSendFacebookClaimedOffers(facebookOffers);
				/*set the flag as true, to indentify this comming from facebook*/
				for (FacebookOffer offer : offersWithMoreInfo) {
					offer.setFromFacebook(true);
					SZSharedPreferences.putClaimedFacebookOffers("facebook-claimed-offers", offersWithMoreInfo);

					// The time is saved only when offers were found. An empty result keeps the
					// previous time, so the next run queries the same window again.
					SZSharedPreferences.putLastFacebookClaimedRequest
					("last=facebook-claimed-offers-request-time", System
							.currentTimeMillis());
				}
			}
		}
		return null;
	}



	private ArrayList<FacebookOffer> executeClaimedOffersInfoFql(String fqlQuery){

		String json=getFqlResult(fqlQuery); 
		FacebookOffersParser claimedOffersParser=new FacebookOffersParser();
		claimedOffersParser.parse(json, false);
		return claimedOffersParser.getFacebookOffers();
	}

	private ArrayList<FacebookOffer> executeStreamClaimedOffersFql(String fqlQuery){

		String json=getFqlResult(fqlQuery); 
		FacebookClaimedOffersParser claimedOffersParser=new FacebookClaimedOffersParser();
		claimedOffersParser.parse(json);
		return claimedOffersParser.getFacebookOffers();
	}
	/**
	 * Blocks until the response arrives, so it must run off the main thread. Any failure, such as
	 * no graph object or no "data" array, yields "", which the parsers then receive.
	 */
	private  String getFqlResult(String fqlQuery){
		Bundle params = new Bundle();
		params.putString("q", fqlQuery);
		Session session = Session.getActiveSession();
		Request request = new Request(session,
				"/fql",                         
				params,                         
				HttpMethod.GET);                          

		Response response = request.executeAndWait();
		String json="";
		try {
			json=response.getGraphObject().getInnerJSONObject().getJSONArray("data").toString();
		} catch (Exception e) {

		}
		return json;
	}
}
