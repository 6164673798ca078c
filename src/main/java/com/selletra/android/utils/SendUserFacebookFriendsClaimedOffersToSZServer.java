/*
 * Background task that collects claimed offers from up to 50 randomly chosen Facebook friends of
 * the given user and PUTs them to the Selletra server. After the permission and time checks, it
 * fetches the friends and runs one FQL request per friend in a single batch. It groups each
 * friend's stream offers under that friend, fetches full details for all the offer ids in one
 * query, and swaps in the detailed offers. Finally it sends the result and saves the send time.
 */
package com.selletra.android.utils;

import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.selletra.android.connection.PutConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookFriendsOffers;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.Freind;
import com.selletra.android.data.models.FriendStreamOffer;
import com.selletra.android.parsers.FacebookFriendsClaimedOffersParser;
import com.selletra.android.parsers.FacebookOffersParser;
import com.selletra.android.parsers.GsonResponseParser;
import com.selletra.android.requests.FacebookRequestsGenerator;
import com.selletra.android.requests.GsonRequestsGenerator;
import com.selletra.android.usersprofiles.SelletraUser;

import java.util.ArrayList;
import java.util.List;

public class SendUserFacebookFriendsClaimedOffersToSZServer 
extends AsyncTask<String, Void, Void> {

	/**
	 * The user being synced; when it is null, doInBackground returns before any Facebook request
	 * is made.
	 */
	private SelletraUser user=null;
	public SendUserFacebookFriendsClaimedOffersToSZServer(SelletraUser user) {
		this.user=user;
	}

	@Override
	protected Void doInBackground(String... params) {
		List<String> userPermissions=FacebookUtilities.getUserPermissions();
		if(userPermissions==null
				||!userPermissions.contains(ConstantData.FacebookPermissions.getBasicInfo())
				||!userPermissions.contains(ConstantData.FacebookPermissions.getReadFriendLists()))
			return null;
		/*Time of the last request*/
		Long lastRequestTime=SZSharedPreferences.getLastFacebookClaimedRequest
				("last=facebook-friends-claimed-offers-request-time", 0l);

		if(lastRequestTime==0)
			/*No previous request: start LAST_REQUEST_TIME back from now*/
			lastRequestTime=((System.currentTimeMillis()-ConstantData.LAST_REQUEST_TIME)/1000);
		else {
			/*Convert the time from millis seconds to seconds*/
			lastRequestTime/=1000;
		}
		if(System.currentTimeMillis()/1000-lastRequestTime> ConstantData.LAST_HOUR_REQUEST_TIME)
		{
			// Writes the start of the window, in seconds, into the static LAST_REQUEST_TIME field.
			// The Facebook sync tasks read that field when no send time is stored.
			ConstantData.LAST_REQUEST_TIME=lastRequestTime;
			if(user==null)
				return null;
			/*Step one, get the first 50 random Selletra user friends.*/
			String fqlQuery=FacebookRequestsGenerator.getFacebookFriendsRandomly(50);
			/*Step two, execute the request*/
			String json=getFqlResult(fqlQuery); 
			/*Parse friends*/
			ArrayList<Freind> allUserFriends=GsonResponseParser.parseFacebookFriends(json); 
			/*Do batch request to get all user friends' claimed offers*/
			if(allUserFriends==null)
				return null;
			// All friend queries go into one batch, so executeAndWait makes a single round trip
			// and returns one Response for each request, in the order they were added.
			RequestBatch batch = new RequestBatch();
			/*Get the posts for each ID*/
			ArrayList<FacebookFriendsOffers> facebookFriendsOffersList=new ArrayList<FacebookFriendsOffers>();
			for(Freind userFriend:allUserFriends)
			{
				Bundle bundleParams = new Bundle();
				bundleParams.putString("q", FacebookRequestsGenerator.getFriendOffersReuqest(userFriend.getFacebookId()));
				Session session = Session.getActiveSession();
				Request request = new Request(session,"/fql",bundleParams,HttpMethod.GET);
				batch.add(request);
			}
			List<Response> responses = batch.executeAndWait();
			List<String> offersIDs=new ArrayList<String>();
			/*Extract friends offers*/
			try {
				// A single try surrounds the whole loop, so one response without a graph object or
				// data array ends processing of the rest. Friends handled before it are kept.
				for (Response response : responses) 
				{
					FacebookFriendsClaimedOffersParser claimedOffersParser=new FacebookFriendsClaimedOffersParser();
					claimedOffersParser.parse(response.getGraphObject()
							.getInnerJSONObject()
							.getJSONArray("data").toString());
					/*Extract offer ID to send another request for it's details*/
					ArrayList<FriendStreamOffer> friendOffers=claimedOffersParser.getFacebookOffers();
					if(friendOffers==null||friendOffers.size()==0)
						continue;
					Freind friendWithAllInfo=null;
					// The friend is identified from the owner id of the first stream offer only. A
					// copy holding just the id and the names is attached to the group.
					for (Freind freind : allUserFriends) 
						if(freind.getFacebookId().equals(friendOffers.get(0).getOfferMessage().getOwnerId()))
						{
							friendWithAllInfo=new Freind();
							friendWithAllInfo.setFacebookId(freind.getFacebookId());
							friendWithAllInfo.setLastName(freind.getLastName());
							friendWithAllInfo.setFirstName(freind.getFirstName());
							break;
						}
					if(friendWithAllInfo==null)
						continue;
					FacebookFriendsOffers offer=new FacebookFriendsOffers();
					offer.setUser(friendWithAllInfo);
					offer.setStreamOfferMessages(friendOffers);
					facebookFriendsOffersList.add(offer);
					// Collects every offer id so that one query can fetch the details for all of
					// them.
					for (FriendStreamOffer friendOffer: friendOffers) 
						offersIDs.add(friendOffer.getOfferMessage().getFacebookId());
				}

			} catch (Exception e) {

			}
			/*Get all offers' details in one request*/
			fqlQuery=FacebookRequestsGenerator.getFacebookNearbyOffersInfoFromIds(offersIDs);
			/*Let's execute it*/
			json=getFqlResult(fqlQuery);
			FacebookOffersParser facebookOffersParser=new FacebookOffersParser();
			facebookOffersParser.parse(json,false);
			ArrayList<FacebookOffer> offersWithDetails=facebookOffersParser.getFacebookOffers();

			// Each stream offer is replaced by the detailed offer with the same Facebook id. A
			// stream offer with no match keeps its original message.
			if(offersWithDetails==null||facebookFriendsOffersList==null)
				return null;
			/*Replace each stream offer with its detailed offer*/
			for (FacebookFriendsOffers friendsOffers : facebookFriendsOffersList) 
				for (FriendStreamOffer streamMessage : friendsOffers.getStreamOfferMessages()) 
					for (FacebookOffer offer : offersWithDetails) 
						if(streamMessage.getOfferMessage().getFacebookId().equals(offer.getFacebookId()))
							streamMessage.setOfferMessage(offer);
			/*Let's send it to the server 
			 */
			try {
				// The send time is saved only when the build and the PUT both finish without an
				// exception, so a failure leaves the old time in place and the sync is retried on
				// a later run.
				String finalGson=GsonRequestsGenerator.buildFriendsOffers(facebookFriendsOffersList);
				PutConnectionAdapter.executeSendFriendsFacebookClaimedOffers(finalGson);
				SZSharedPreferences.putLastFacebookClaimedRequest("last=facebook-friends-claimed-offers-request-time", System.currentTimeMillis());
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
		/*execute the request*/
		Response response = request.executeAndWait();
		// Any missing graph object or "data" array ends up as an empty string instead of an
		// exception.
		String json="";
		try {
			json=response.getGraphObject().getInnerJSONObject().getJSONArray("data").toString();
		} catch (Exception e) {
		}
		return json;
	}
}
