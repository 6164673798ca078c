/*
 * Loads the details of one offer on a background task and shows them in a list, or shows an error
 * list when the request fails. onCreate picks the id to fetch, either from the passed offer or
 * from the notification extras, and starts GetOfferDetils. That task chooses the coordinates and
 * the endpoint and parses the reply into a list whose first item is the offer; onPostExecute hands
 * this list to OfferDetailsViewAdapter. The field offer is shared with the task: whether it is
 * null decides the endpoint and the picture size, and the task may replace it. Results that come
 * back later from the comment and share screens edit the adapter's list in place.
 */
package com.selletra.android.details.offers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.facebook.Session;
import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.listadapter.ErrorConnectionAdapter;
import com.selletra.android.listadapter.OfferDetailsViewAdapter;
import com.selletra.android.main.GCMIntentService;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.SZGoogleAnalytics;
import com.selletra.android.utils.SZLoader;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one offer. It is opened either with a FacebookOffer in "facebook-offers" or, from a
 * notification, with only an id in "selletra-offer-id".
 */
public class OfferDetailsView extends Activity {
	
	private FacebookOffer offer = null;
	private ListView offerDetailsList = null;
	private Activity activity = null;
	private Context context = null;
	/**
	 * Stays empty when a FacebookOffer was passed; it is only read when offer is null.
	 */
	private String offerId = "";
	/**
	 * Kept so onBackPressed can cancel the request while it is still running.
	 */
	private GetOfferDetils getOfferDetils = null;
	/**
	 * Null until a load succeeds; onActivityResult edits the list this adapter holds.
	 */
	private OfferDetailsViewAdapter adapter = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.facebook_offer_details_view);
		//track the offer details view activity on google analytics
		SZGoogleAnalytics.trackActivity(getString(R.string.offer_details_view));
		
		// The Intent must carry extras: both launch paths read them without a null check.
		offer = (FacebookOffer) getIntent().getExtras().getSerializable("facebook-offers");
		
		if(offer == null){
			offerId = (String) getIntent().getExtras().getSerializable("selletra-offer-id");
			
			// The int under "selletra-padge-id" is used as the id of the notification to cancel on
			// GCMIntentService's shared manager, which is touched only when it is not null.
			int padge = getIntent().getExtras().getInt("selletra-padge-id");
			
			if(GCMIntentService.mNotificationManager != null){
				GCMIntentService.mNotificationManager.cancel(padge);
			}
		}
		
		offerDetailsList = (ListView) findViewById(R.id.facebook_offers_details_list);
		
		context = this;
		activity = this;
		
		// Both branches start the same task and differ only in the id; the task itself reads offer
		// to choose between the Facebook and the plain offer endpoint.
		if(offer == null){
			getOfferDetils = new GetOfferDetils();
			getOfferDetils.execute(offerId);
		}else{
			getOfferDetils = new GetOfferDetils();
			getOfferDetils.execute(offer.getFacebookId());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
			// A new comment goes at index 1, right after the offer that the task put at index 0,
			// so [offer, c1, c2] becomes [offer, new, c1, c2].
			if(requestCode == ConstantData.ADD_COMMENT && resultCode == ConstantData.ADD_COMMENT){
				List<Object> dataTofill = adapter.getDataToFill();
				dataTofill.add(1, data.getSerializableExtra("comment-info"));
				adapter.setDataToFill(dataTofill);
				adapter.notifyDataSetChanged();
			}else if(requestCode == ConstantData.OFFER_SHARE && resultCode == ConstantData.OFFER_SHARE){
				List<Object> dataTofill = adapter.getDataToFill();
				FacebookOffer offer = (FacebookOffer)data.getSerializableExtra("offer-info");
				offer.setShared(true);
				// Swaps the head of the list: [old, c1] becomes [new, old, c1] after add(0, ...)
				// and then [new, c1] after remove(1), so the shared copy replaces the old offer in
				// place.
				dataTofill.add(0, offer);
				dataTofill.remove(1);
				adapter.setDataToFill(dataTofill);
				adapter.notifyDataSetChanged();
			}else{
				// Any other result goes to the active Facebook Session so the Facebook SDK can
				// complete a request it started.
				Session.getActiveSession().onActivityResult(activity, requestCode,
			            resultCode, data);
			}
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		SZLoader.SZLoaderHide();
		// Cancelling a running request keeps onPostExecute from setting the list; onCancelled
		// hides the loader again.
		if(getOfferDetils.getStatus() != AsyncTask.Status.FINISHED){
			getOfferDetils.cancel(true);
		}
		
		super.onBackPressed();
		// When this screen is hosted inside a parent activity, the slide transition has to be set
		// on the parent to take effect.
		if(activity.getParent() == null){
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}else{
			activity.getParent().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
	}
	
	private class GetOfferDetils extends AsyncTask<String, Void, SZParsedResponse<List<Object>>>{

		@Override
		protected void onPreExecute() {
			// The loader stays up until onPostExecute or onCancelled hides it.
			SZLoader.SZCustomDialogShow(activity, context, (ViewGroup) activity.findViewById(R.id.layout_root));
			super.onPreExecute();
		}
		
		@Override
		protected SZParsedResponse<List<Object>> doInBackground(String... params) {
			SZResponse response = null;
			
			// Coordinates in ConstantData win. When both are 0.0 they are treated as unset and the
			// device location from SelletraController is used; if there is none, the request is
			// sent as 0.0, 0.0 with radius 0.
			if(ConstantData.LAT == 0.0 && ConstantData.LNG == 0.0){
				
				if(SelletraController.getLocation() != null){
					// A passed offer means params[0] is its Facebook id, which goes to
					// executeFacebookOfferDetails; an id from a notification goes to
					// executeOfferDetails.
					if(offer != null){
						response = GetConnectionAdapter.executeFacebookOfferDetails(params[0], SelletraController.getLocation().getLatitude(), SelletraController.getLocation().getLongitude(), ConstantData.RADIUS);
					}else{
						response = GetConnectionAdapter.executeOfferDetails(params[0], SelletraController.getLocation().getLatitude(), SelletraController.getLocation().getLongitude(), ConstantData.RADIUS);
					}
				}else{
					if(offer != null){
						response = GetConnectionAdapter.executeFacebookOfferDetails(params[0], 0.0, 0.0, 0);
					}else{
						response = GetConnectionAdapter.executeOfferDetails(params[0], 0.0, 0.0, 0);
					}
				}
			}else{
				if(offer != null){
					response = GetConnectionAdapter.executeFacebookOfferDetails(params[0], ConstantData.LAT, ConstantData.LNG, ConstantData.RADIUS);
				}else{
					response = GetConnectionAdapter.executeOfferDetails(params[0], ConstantData.LAT, ConstantData.LNG, ConstantData.RADIUS);
				}
			}
			
			if(response != null){
				
				// The wrapper starts out with the raw HTTP code; only the not-found branch below
				// overwrites it with 200.
				SZParsedResponse<List<Object>> szParsedResponse = new SZParsedResponse<List<Object>>(response.getResponseCode());
				
				SZParsedResponse<FacebookOffer> parsedResponse = SZResponseParser.parseOfferDetailsData(response);
				List<Object> toSend =  new ArrayList<Object>();
				if(parsedResponse.getResponseCode() == HttpURLConnection.HTTP_OK && parsedResponse.getData() != null){
					//building picture url 
					String picUrl = ("https://graph.facebook.com/{Facebook-Id}/picture?type=square").replace("{Facebook-Id}", parsedResponse.getData().getFrom().getFacebookId());
					// Only the Facebook-offer path appends a size: for page id {id} the URL
					// becomes ".../{id}/picture?type=square&width=60&height=60", while the
					// notification path keeps the bare square URL.
					parsedResponse.getData().getFrom().setPicture((offer!= null) ? picUrl+"&width=60&height=60" : picUrl);
					toSend.add(parsedResponse.getData());
					szParsedResponse.setData(toSend);
					return szParsedResponse;
				}else if(parsedResponse.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND || parsedResponse.getResponseCode() == HttpURLConnection.HTTP_OK){
					// A 404, or a 200 without an offer, is a missing offer; other codes are errors.
					if(offer == null){
						// Without a passed offer there is nothing to show, so a FacebookOffer with
						// id "expired-offer" and an expiry title becomes the only row.
						offer = new FacebookOffer();
						offer.setId("expired-offer");
						offer.setTitle("Sorry, this Offer was expired");
						toSend.add(offer);
					}else{
						// With a passed offer, the copy from the Intent is shown instead, with its
						// store location filled in first when it is missing.
						offer = getNearestStoreLocation(offer);
						toSend.add(offer);
					}
					szParsedResponse.setData(toSend);
					szParsedResponse.setResponseCode(HttpURLConnection.HTTP_OK);
					return szParsedResponse;
				}else{
					// Any other status returns null, which onPostExecute shows through
					// ErrorConnectionAdapter.
					return null;
				}
				
			}else{
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(SZParsedResponse<List<Object>> result) {

			if(result!=null && result.getResponseCode() == HttpURLConnection.HTTP_OK && result.getData()!=null){
				adapter = new OfferDetailsViewAdapter(activity, context, result.getData());
				offerDetailsList.setAdapter(adapter);
			}else{
				ErrorConnectionAdapter adapter = new ErrorConnectionAdapter(context);
				offerDetailsList.setAdapter(adapter);
			}
			SZLoader.SZLoaderHide();
			super.onPostExecute(result);
		}
		
		@Override
		protected void onCancelled() {
			SZLoader.SZLoaderHide();
			super.onCancelled();
		}
		
		/**
		 * The store is looked up only when the page has no location, and the page returned (one,
		 * as the store screens read it) is used. A failed lookup returns the offer unchanged.
		 */
		private FacebookOffer getNearestStoreLocation(FacebookOffer offer){
			if(offer.getFrom().getLocation() == null){
				SZResponse res = GetConnectionAdapter.executeStoreInfo(offer.getOwnerFacebookId()); 
				SZParsedResponse<FacebookPage> page = SZResponseParser.parseFacebookPlace(res);
				if(page.getResponseCode()==HttpURLConnection.HTTP_OK && page.getData()!=null){
					// The page gets the same square picture URL, without the size suffix.
					page.getData().setPicture("https://graph.facebook.com/{Facebook-Id}/picture?type=square".replace("{Facebook-Id}", page.getData().getFacebookId()));
					offer.setFrom(page.getData());
				}
			}
			
			return offer;
		}
		
	}
	
	
}
