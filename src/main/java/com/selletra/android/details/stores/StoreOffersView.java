/*
 * Shows one store's Facebook offers in a list and lets the user follow or unfollow that store.
 * onCreate reads the user from shared preferences and the page from the intent extra
 * "facebook-page". It then starts GetFacebookPageDetials, which first fetches the store record
 * from the app server, then runs an FQL query through the active Facebook session, and finally
 * fills the list through StoreFacebookOffersAdapter. The page field is shared state: the
 * background task replaces it with the server copy, and both the follow button and the list header
 * read it. Follow and unfollow each run in their own AsyncTask and change the label and the page's
 * flag only on HTTP 200.
 */
package com.selletra.android.details.stores;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.selletra.android.connection.DeleteConnectionAdapter;
import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.connection.PostConnectionAdapter;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.listadapter.StoreFacebookOffersAdapter;
import com.selletra.android.main.R;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.requests.FacebookRequestsGenerator;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.SZGoogleAnalytics;
import com.selletra.android.utils.SZLoader;
import com.selletra.android.utils.SZSharedPreferences;
import com.selletra.android.utils.SelletraLogut;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class StoreOffersView extends Activity{
	private ListView facebookStoreDetailsList = null;
	private Button refresh = null;
	private Button followUnfollow = null;
	private Activity activity = null;
	private Context context = null;
	private SelletraUser user;
	/**
	 * Starts as the intent's copy of the page and is replaced inside the detail task by the server
	 * copy, so later taps on the follow button act on the refreshed object.
	 */
	private FacebookPage page = null;
	/**
	 * Holds only the most recently started load, which is the one onBackPressed can cancel; a load
	 * started earlier by refresh is no longer referenced here.
	 */
	private GetFacebookPageDetials getFacebookPageDetials = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.facebook_page_details_view);
		SZGoogleAnalytics.trackActivity("/Store Offers Android v:2.1");
		user = SZSharedPreferences.getSelletraUser("selletra-user", null);
		context = this;
		activity = StoreOffersView.this;
		
		// A missing user triggers the logout helper, but the rest of onCreate still runs; every
		// load below is skipped while user is null.
		if(user == null){
			new SelletraLogut(StoreOffersView.this);			
		}		
		// The page is dereferenced a few lines down, so the activity needs this extra to be
		// present.
		page = (FacebookPage) getIntent().getSerializableExtra("facebook-page");
		facebookStoreDetailsList = (ListView) findViewById(R.id.facebook_store_detials_list);
		refresh = (Button) findViewById(R.id.refresh);
		
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(user != null){
					
					getFacebookPageDetials = new GetFacebookPageDetials(activity, context, facebookStoreDetailsList);
					getFacebookPageDetials.execute(page);
				}
			}
		});
		
		followUnfollow = (Button) findViewById(R.id.follow_unfollow);
		// The first label comes from the intent's page; onPostExecute may switch it to UnFollow
		// once the server copy arrives.
		if(page.isFollowing()){
			followUnfollow.setText("UnFollow");
		}
		else{
			followUnfollow.setText("Follow");
		}
		followUnfollow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The branch follows the current flag. Only an HTTP 200 flips the label and the
				// flag; a null result or any other code, say 404, shows "Connection error" and
				// leaves both as they were.
				if(page.isFollowing()){
					AsyncTask<Void, Void, Integer>unfollow = new AsyncTask<Void, Void, Integer>() {
						@Override
						protected Integer doInBackground(Void... prms) {
							return unFollowStore(page, page.getFacebookId(), followUnfollow);
						}
						
						@Override
						protected void onPostExecute(Integer result) {
							if(result != null && result ==HttpURLConnection.HTTP_OK){
								followUnfollow.setText("Follow");
								page.setFollowing(false);
							}else{
								makeToast("Connection error");
							}
						}
					};
					unfollow.execute();
				}
				else{
					AsyncTask<Void, Void, Integer>follow = new AsyncTask<Void, Void, Integer>() {
						@Override
						protected Integer doInBackground(Void... prms) {
							return followStore(page, page.getFacebookId(), followUnfollow);
						}
						@Override
						protected void onPostExecute(Integer result) {
							if(result != null && result ==HttpURLConnection.HTTP_OK){
								followUnfollow.setText("UnFollow");
								page.setFollowing(true);
							}else{
								makeToast("Connection error");
							}
						}
					};
					follow.execute();
				}
			}
		});
		
		//Get the page details from shopzooki server
		//and get the all free deals
		//AND ALSO THE FOLLOW STATUS
		if(user != null){
			getFacebookPageDetials = new GetFacebookPageDetials(this, this, facebookStoreDetailsList);
			getFacebookPageDetials.execute(page);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Only an unfinished load is cancelled; the loader is hidden either way before the screen
		// closes.
		if(getFacebookPageDetials != null && getFacebookPageDetials.getStatus().equals(AsyncTask.Status.FINISHED) == false){
			getFacebookPageDetials.cancel(true);
		}
		SZLoader.SZLoaderHide();
		super.onBackPressed();

		// When this activity runs inside a parent activity, the slide transition is set on the
		// parent instead of on this one.
		if(activity.getParent() == null){
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}else{
			activity.getParent().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
	}
	
	
	
	
	/**
	 * Loads the store record and its offers off the UI thread and builds the rows the list shows,
	 * keeping a loader visible while it runs.
	 */
	private class GetFacebookPageDetials extends AsyncTask<FacebookPage, Void, SZParsedResponse<ArrayList<FacebookOffer>>>{
	private ListView facebookStoreDetailsList = null;
	private String query = "";
	private Activity activity;
	private Context context;
	public GetFacebookPageDetials(Activity act, Context ctx, ListView listView){
	    this.activity = act;
	    this.context = ctx;
	    facebookStoreDetailsList = listView;
	}
		@Override
		protected void onPreExecute() {
			// The loader is attached to layout_root and is hidden again in both onCancelled and
			// onPostExecute.
			SZLoader.SZCustomDialogShow(activity, context, (ViewGroup) activity.findViewById(R.id.layout_root));
			super.onPreExecute();
		}
		
		@Override
		protected void onCancelled() {
		    SZLoader.SZLoaderHide();
			super.onCancelled();
		}
		@Override
		protected SZParsedResponse<ArrayList<FacebookOffer>> doInBackground(FacebookPage... prms) {
		SZParsedResponse<ArrayList<FacebookOffer>> response = null;
		// Reads the activity's page field rather than the task parameter, and may replace it
		// below.
		if(page != null){
			//getting facebook page details from shopzooki server
			SZResponse storeResponse = null;
			SZParsedResponse<FacebookPage> fbPage = null;
		  
		  // A page with a parent id is looked up by that id; when parent_id is "" the page's own
		  // Facebook id is used.
		  storeResponse = GetConnectionAdapter.executeStoreInfo(page.getParent_id().equals("")? page.getFacebookId() : page.getParent_id());
		  fbPage = SZResponseParser.parseFacebookPlace(storeResponse);
		  
		  if(fbPage.getResponseCode() == HttpURLConnection.HTTP_OK){
				 if(fbPage != null && fbPage.getData() != null){
					 // A child page keeps its own location over the parent's, and the cover
					 // picture from the intent copy is always carried over.
					 if(!page.getParent_id().equals("")) fbPage.getData().setLocation(page.getLocation());
					 fbPage.getData().setPicCover(page.getPicCover());
					 page = fbPage.getData();
					 // The square profile picture URL is built by putting the Facebook id into the
					 // Graph API template.
					 String pic  = "https://graph.facebook.com/{Facebook-Id}/picture?type=square";
					 page.setPicture(pic.replace("{Facebook-Id}", page.getFacebookId()));
				 }
			    }
			 
			 ArrayList<FacebookPage> pages = new ArrayList<FacebookPage>();
			 pages.add(page);
			 query = FacebookRequestsGenerator.getFacebookNearbyOffersInfo(pages);
			 Bundle bundleParams = new Bundle();
			 bundleParams.putString("q", query);
			 // executeAndWait blocks, which is acceptable here only because this runs on the
			 // background thread.
			 Request request = new Request(Session.getActiveSession(), "/fql", bundleParams, HttpMethod.GET);
			 response = SZResponseParser.parseFacbookOffers(request.executeAndWait(), false);
			 
			 if(response !=null && response.getResponseCode() ==HttpURLConnection.HTTP_OK){
				 ArrayList<FacebookOffer> offers = response.getData();
				 if(offers !=null){
			    	  // Every offer is tagged with this page as its sender and marked as coming
			    	  // from a followed store.
			    	  for(FacebookOffer offer : offers){
			    		  offer.setFrom(page);
			    		  offer.setStoreFollowed(true);
			    	  }
			    	  
			    	  // A header row with id "facebook-page" is put at index 0, so three offers
			    	  // become four rows with the page first.
			    	  FacebookOffer offerToAdd = new FacebookOffer();
			    	  offerToAdd.setFrom(pages.get(0));
			    	  offerToAdd.setOwnerId(pages.get(0).getFacebookId());
			    	  offerToAdd.setId("facebook-page");
			    	  offers.add(0, offerToAdd);
			    	  response.setData(offers);
					  return response;
				  	}
				 }
			}
		// A null, failed or data-less response is returned as is, and onPostExecute chooses the
		// fallback rows.
		return response;
		}
		@Override
		protected void onPostExecute(SZParsedResponse<ArrayList<FacebookOffer>> result) {
			ArrayList<FacebookOffer> data = new ArrayList<FacebookOffer>();
			SZLoader.SZLoaderHide();
			// This only switches the label to UnFollow; it never sets it back to Follow.
			if(page.isFollowing()){
				followUnfollow.setText("UnFollow");
			}
			if(result != null && result.getData() != null){
				// A non-200 result that still carries data changes nothing, so the list keeps
				// whatever adapter it had.
				if(result.getResponseCode() == HttpURLConnection.HTTP_OK){
					// An empty list gets both a header and an "empty-offer-cell" placeholder. A
					// list of two or more rows, meaning the header plus at least one offer, is
					// shown unchanged.
					if(result.getData().size() == 0 ){
						FacebookOffer offerToAdd = new FacebookOffer();
						offerToAdd.setFrom(page);
						offerToAdd.setOwnerId(page.getFacebookId());
						offerToAdd.setId("facebook-page");
						data.add(0, offerToAdd);
						
						FacebookOffer emptyOfferToAdd = new FacebookOffer();
						emptyOfferToAdd.setId("empty-offer-cell");
						emptyOfferToAdd.setTitle("No offers for this store");
						data.add(emptyOfferToAdd);
						result.setData(data);
					}else if(result.getData().size() == 1){
						// Only the page header came back: it stays first, above the placeholder.
						FacebookOffer emptyOfferToAdd = new FacebookOffer();
						emptyOfferToAdd.setId("empty-offer-cell");
						emptyOfferToAdd.setTitle("No offers for this store");
						data.add(result.getData().get(0));
						data.add(emptyOfferToAdd);
						result.setData(data);
					}

					StoreFacebookOffersAdapter adapter = new StoreFacebookOffersAdapter(activity, context, result.getData());
					facebookStoreDetailsList.setAdapter(adapter);
				}		
			}
			else{
				// A null result or null data falls back to the page header plus an
				// "error-connection-cell" row, so the page row is still visible.
				FacebookOffer offerToAdd = new FacebookOffer();
				offerToAdd.setFrom(page);
				offerToAdd.setOwnerId(page.getFacebookId());
				offerToAdd.setId("facebook-page");
				data.add(0, offerToAdd);
				
				FacebookOffer emptyOfferToAdd = new FacebookOffer();
				emptyOfferToAdd.setId("error-connection-cell");
				emptyOfferToAdd.setTitle("No offers for this store");
				data.add(emptyOfferToAdd);
				
				StoreFacebookOffersAdapter adapter = new StoreFacebookOffersAdapter(activity, context, data);
				facebookStoreDetailsList.setAdapter(adapter);
			}
			super.onPostExecute(result);
		}
	}
	

	/**
	 * Sends a DELETE request for the store's Facebook id and returns the HTTP code; this runs on
	 * the worker thread of the unfollow task.
	 */
	private int unFollowStore(FacebookPage page, String facebookId, Button followStore){
		SZResponse response = DeleteConnectionAdapter.executeUnFollowStore(facebookId);
		return response.getResponseCode();
	}
	
	/**
	 * Sends a POST request for the store's Facebook id and returns the HTTP code, which the follow
	 * task compares with 200.
	 */
	private Integer followStore(FacebookPage page, String facebookId, Button followStore){
		SZResponse response = PostConnectionAdapter.executeFollowStore(facebookId);
		return response.getResponseCode();
	}

	/**
	 * Builds a custom toast from the successfull_toast layout, shows the no-connection image with
	 * the given text, and places it near the top of the screen.
	 */
	private void makeToast(String text){
		 LayoutInflater inflater = activity.getLayoutInflater();
			View layout = inflater.inflate(R.layout.successfull_toast, (ViewGroup) activity.findViewById(R.id.successfull_toast_root));
			
			TextView mesg = (TextView) layout.findViewById(R.id.textView1);
			ImageView img = (ImageView) layout.findViewById(R.id.imageView1);
			img.setBackgroundResource(R.drawable.no_internt_connection);
			mesg.setText(text);
			
			
			Toast toast = new Toast(activity.getApplicationContext());
			toast.setGravity(Gravity.TOP, 0, 300);
			toast.setDuration(3);
			toast.setView(layout);
			toast.show();
	}
}
