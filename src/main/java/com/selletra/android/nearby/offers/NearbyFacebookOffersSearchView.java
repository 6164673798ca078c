/*
 * Lets the user type a search term and, on Enter, runs a background task that finds Facebook
 * places near a known location. The task merges those places with pages from the app's own server,
 * queries Facebook for offers from all of them, and shows the offers in a list grouped by owning
 * page. The key listener stores each new GetSearchOffersResult in a field, so onBackPressed can
 * cancel the latest one and hide the loader. The task shows the loader in onPreExecute and does
 * all network calls in doInBackground. onPostExecute then picks an error adapter, a "No Offers
 * found" row or the grouped offers.
 */
package com.selletra.android.nearby.offers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.listadapter.ErrorConnectionAdapter;
import com.selletra.android.listadapter.NearbyFacebookOffersAdapter;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.requests.FacebookRequestsGenerator;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.SZLoader;
import com.selletra.android.utils.SZSharedPreferences;
import com.selletra.android.utils.SelletraLogut;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class NearbyFacebookOffersSearchView extends Activity{

	private ListView nearbyFacebookOffersList = null;
	private Activity activity = null;
	private Context context = null;
	private SelletraUser user;
	private EditText searcher = null;
	private GetSearchOffersResult getSearchOffersResult = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.facebook_offers_search);
		// The user is read from shared preferences under the key "selletra-user". When none is
		// stored, SelletraLogut is constructed with this activity, but onCreate still goes on to
		// set up the views.
		this.user = SZSharedPreferences.getSelletraUser(
        		"selletra-user", null);
		this.context = this;
		this.activity = this;
		if(this.user == null) {
			new SelletraLogut(this);
		}
		this.nearbyFacebookOffersList = (ListView)findViewById(R.id.nearby_offers_search_list);
		searcher = (EditText) findViewById(R.id.offers_search_text);
		
		// A search starts only on the ACTION_UP of Enter, and only when the trimmed text is not
		// empty; the trimmed text becomes params[0]. Returning false lets the EditText handle the
		// key as well.
		searcher.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if((event.getAction() == KeyEvent.ACTION_UP)){
					if(keyCode == KeyEvent.KEYCODE_ENTER){
						if(!searcher.getText().toString().trim().equals("")){
							getSearchOffersResult = new GetSearchOffersResult(activity,context, nearbyFacebookOffersList);
							getSearchOffersResult.execute(searcher.getText().toString().trim(), "1");
						}
					}
				}
				return false;
			}
		});
		
	}
	
	 /**
     * @Overriden for handling a back pressed event, we should hide the loader
     */
    @Override
    public void onBackPressed() {
    	//Hide the loader 
    	
    	SZLoader.SZLoaderHide();
    	// Only the most recently started task is held in the field, so only that search is
    	// cancelled here; its onCancelled hides the loader as well.
    	if(getSearchOffersResult != null){
    		getSearchOffersResult.cancel(true);	
    	}
    	super.onBackPressed();
	    // When this activity is embedded in a parent, such as a TabActivity, the slide transition
	    // is applied to the parent instead of to this activity.
	    if(activity.getParent() == null){
	    	activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	    }else{
	    	activity.getParent().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	    }		
    }
	
	
	 /**
	  * Takes the search text as params[0] and keeps its own references to the activity, context
	  * and list. It returns null only when no location is known; onPostExecute shows that case as
	  * a connection error.
	  */
	 private class GetSearchOffersResult extends AsyncTask<String, Void, SZParsedResponse<ArrayList<FacebookOffer>>>{

	        private Activity activity;
	        private Context context;
	        private ListView nearbyFacebookOffersList = null;
	        /**
	         * Holds the last FQL string built by doInBackground.
	         */
	        private String query = "";
	        

	        public GetSearchOffersResult(Activity activity, Context context, ListView nearbyFacebookOffersList) {
	            this.activity = activity;
	            this.context = context;
	            this.nearbyFacebookOffersList = nearbyFacebookOffersList;
	        }
	        
	        /*
	         * handling on cancelled event when asynctask is cancelled.
	         * (non-Javadoc)
	         * @see com.selletra.android.utils.AsyncTask#onCancelled()
	         */
	        @Override
	        protected void onCancelled() {
	        	SZLoader.SZLoaderHide();
	        	super.onCancelled();
	        }
	        
	        
	        /**
	         * Before sending the API request to grab the data we show the loader
	         * (non-Javadoc)
	         * @see android.os.AsyncTask#onPreExecute()
	         */
	        @Override
	        protected void onPreExecute() {
	        	// The loader covers R.id.layout_root before any network work starts; onCancelled
	        	// and onPostExecute are what hide it.
	        	SZLoader.SZCustomDialogShow(activity, context,
		                (ViewGroup) activity.findViewById(R.id.layout_root));
	        	super.onPreExecute();
	        }
	        
	        /**
	         * Searches Facebook places matching the query near the current location
	         * and grabs the offers of those pages.
	         */
			@Override
			protected SZParsedResponse<ArrayList<FacebookOffer>> doInBackground(
					String... params) {
				
				// A Graph "search" for places within 1000 metres of the center, at most 100
				// results. It requests parent_page.id so that branch pages can be tied to their
				// parent page.
				Bundle bundleParams = new Bundle();
				bundleParams.putString("type", "place");
				bundleParams.putString("q", params[0]);
				bundleParams.putString("fields", "parent_page.id,name,location,picture,phone,likes,checkins,cover");
				// The center is ConstantData.LAT/LNG unless both are exactly 0; then the device
				// location is used. For example, LAT=0, LNG=0 and no device location returns null.
				if(ConstantData.LAT == 0 && ConstantData.LNG == 0){
					//no location known, nothing to search around
					if(SelletraController.getLocation() ==  null){
						return null;
					}else{
						bundleParams.putString("center",SelletraController.getLocation().getLatitude()+","+
								SelletraController.getLocation().getLongitude());
					}
					
				}else{
					bundleParams.putString("center", ConstantData.LAT+","+ConstantData.LNG);
				}
				bundleParams.putString("distance", "1000");
				bundleParams.putString("access_token", Session.getActiveSession().getAccessToken());
				bundleParams.putString("limit", "100");
				Session session = Session.getActiveSession();
				Request searchFacebookPages = new Request(session, "search", bundleParams, HttpMethod.GET);
				Response offersResps = searchFacebookPages.executeAndWait();
				
				// If parsing yields null, pages stays null, the whole merge block is skipped, and
				// an empty (not null) list is returned, so the user sees "No Offers found".
				SZParsedResponse<ArrayList<FacebookPage>> fbPages = SZResponseParser.parseFacebookPages(offersResps);
				ArrayList<FacebookPage> pages = null;
				if(fbPages != null){
					pages = fbPages.getData();
				}
				ArrayList<FacebookPage> pagesToServer = new ArrayList<FacebookPage>();
				HashMap<String, FacebookPage> pagesMap =  new HashMap<String, FacebookPage>();
				
				// Each place is mapped under its own id and, if it has one, under its parent id.
				// An offer owned by either page then resolves to this place. For example, place A
				// with parent P adds A→A and P→A; an empty parent id means the page has no parent.
				if(pages != null){
					for(FacebookPage page : pages){
						pagesMap.put(page.getFacebookId(), page);
						if(!page.getParent_id().equals("")){
							pagesMap.put(page.getParent_id(), page);
						}else{
							pagesToServer.add(page);
						}
					}
					
					
					SZResponse responseFromSZ = null;
					// Asks the app's server for page 1, 20 results, within ConstantData.RADIUS,
					// filtered by the same search text.
					if(ConstantData.LAT !=  0 && ConstantData.LNG != 0){
						responseFromSZ = GetConnectionAdapter.executeSZNearbyPages(ConstantData.LAT+"", ConstantData.LNG+"", 1, 20, ConstantData.RADIUS, params[0]);
					}else{
						responseFromSZ = GetConnectionAdapter.executeSZNearbyPages(SelletraController.getLocation().getLatitude()+"", 
								SelletraController.getLocation().getLongitude()+"",1, 20, ConstantData.RADIUS, params[0]);
					}
					SZParsedResponse<ArrayList<FacebookPage>> parsedResponseFromSZ = SZResponseParser.parseFacebookPlaces(responseFromSZ);
					
				
					//Validate if data found from SZ
					if(parsedResponseFromSZ != null && parsedResponseFromSZ.getResponseCode() == HttpURLConnection.HTTP_OK){
						if(parsedResponseFromSZ.getData() != null && parsedResponseFromSZ.getData().size() > 0){
							for(FacebookPage facebookPage : parsedResponseFromSZ.getData()){
								pagesMap.put(facebookPage.getFacebookId(), facebookPage);
							}
						}
					
						// Key order follows HashMap iteration, so the ids reach the query
						// generator in no fixed order.
						ArrayList<String> pagesToQuery = new ArrayList<String>();
						 Iterator<String> iter =  pagesMap.keySet().iterator();
						 while(iter.hasNext()){
							 String pageId = iter.next();
							 pagesToQuery.add(pageId);
						 }
					
						 query = FacebookRequestsGenerator.getAllNearbyFacebookOffers(pagesToQuery, 20, 0);
						Bundle bundle = new Bundle();
	    			    bundle.putString("q", query);
	    			    session = Session.getActiveSession();
						Request responseRequest = new Request(session, "/fql", bundle, HttpMethod.GET);
						Response resps = responseRequest.executeAndWait();
						SZParsedResponse<ArrayList<FacebookOffer>> searchOffers = SZResponseParser.parseFacbookOffers(resps, false);
						// A null data list is turned into an empty list below, so the UI shows the
						// placeholder row rather than an error.
						ArrayList<FacebookOffer> offers = searchOffers.getData();
						if(offers != null){
							for(FacebookOffer offer : offers){
								// Attaches the place the offer belongs to. Because the map also
								// holds parent ids, an offer posted by a parent page gets its
								// nearby branch. An owner id missing from the map leaves from as
								// null.
								offer.setFrom(pagesMap.get(offer.getOwnerFacebookId()));
							}
							searchOffers.setData(offers);
							return searchOffers;
						}else{
							searchOffers.setData(new ArrayList<FacebookOffer>());
							return searchOffers;
						}
					}
					
					// Fallback when the server call did not give a 200. It uses only the Facebook
					// places, with the FQL query sent as method fql.query and the stored user's
					// access token.
					if(pages.size() != 0){
						query = FacebookRequestsGenerator.getFacebookNearbyOffersInfo(pages);
						Bundle fqlParams = new Bundle();
						
						fqlParams.putString("method", "fql.query");
						fqlParams.putString("query", query);
						fqlParams.putString("access_token", user.getFacebookAccessToken());
						//Active session 
	    	            Session fqlSession = Session.getActiveSession();
	    	            // No graph path is given; the endpoint is chosen through the "method"
	    	            // entry in fqlParams.
	    	            Request fqlRequest = new Request(fqlSession, null ,fqlParams, HttpMethod.GET);
	    	            Response response = fqlRequest.executeAndWait();
	    	            SZParsedResponse<ArrayList<FacebookOffer>> searchOffers = SZResponseParser.parseFacbookOffers(response, false);
	    	            
	    	            ArrayList<FacebookOffer> offers = searchOffers.getData();
	    	            if(offers != null){
	    	            	for(FacebookOffer offer : offers){
	    	    				// Same owner-to-place linking as in the server branch.
	    	    				offer.setFrom(pagesMap.get(offer.getOwnerFacebookId()));
	    	    			}
	    	    			searchOffers.setData(offers);
	    	            	return searchOffers;
	    	            }else{
	    	            	searchOffers.setData(new ArrayList<FacebookOffer>());
	    	            	return searchOffers;
	    	            }
					}else{
						// No places were found, so no offer query is made and an empty list is
						// returned.
						SZParsedResponse<ArrayList<FacebookOffer>> searchOffers = new SZParsedResponse<ArrayList<FacebookOffer>>();
						searchOffers.setData(new ArrayList<FacebookOffer>());
						return searchOffers;
					}
				}
				// Reached when the place search parsed to null; an empty list keeps this from
				// showing as a connection error.
				SZParsedResponse<ArrayList<FacebookOffer>> searchOffers = new SZParsedResponse<ArrayList<FacebookOffer>>();
				searchOffers.setData(new ArrayList<FacebookOffer>());
				return searchOffers;
			}
	        
	        /* (non-Javadoc)
	         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	         */
	        @Override
	        protected void onPostExecute(SZParsedResponse<ArrayList<FacebookOffer>> result) {
	        	// A null result or null data shows ErrorConnectionAdapter. A non-empty list is
	        	// grouped and sorted, and an empty list gets a single placeholder offer with id
	        	// "empty-offer-cell".
	        	ArrayList<FacebookOffer> facebookOffers = null;
	        	if(result != null){
	        		facebookOffers = result.getData(); 
	        	}
	            SZLoader.SZLoaderHide();
	            if (facebookOffers == null) {
	                //show error connection adapter
	                ErrorConnectionAdapter adapter = new ErrorConnectionAdapter(context);
	                nearbyFacebookOffersList.setAdapter(adapter);
	            } else if(facebookOffers.size() != 0){
	            	for(FacebookOffer offer : facebookOffers){
	            		// Counts are reset to 1 first because several offers can share one
	            		// FacebookPage object from the map. Grouping then overwrites the count
	            		// only for the first offer of each owner.
	            		offer.getFrom().setOfferCount(1);
	            	}
	            	facebookOffers = prepareGroupingOffers(facebookOffers);
	            	// Ordering comes from FacebookOffer's natural ordering, applied after
	            	// grouping.
	            	Collections.sort(facebookOffers);
	            	NearbyFacebookOffersAdapter adapter = new NearbyFacebookOffersAdapter(activity, context, facebookOffers);
	            	nearbyFacebookOffersList.setAdapter(adapter);
	            }else{
	            	FacebookOffer emptyOfferToAdd = new FacebookOffer();
	            	emptyOfferToAdd.setId("empty-offer-cell");
	            	emptyOfferToAdd.setTitle("No Offers found");
	            	facebookOffers.add(emptyOfferToAdd);
	            	NearbyFacebookOffersAdapter adapter = new NearbyFacebookOffersAdapter(activity, context, facebookOffers);
	            	nearbyFacebookOffersList.setAdapter(adapter);
	            }
	            //Trick to dismiss the soft keyboard.
	            InputMethodManager imm = (InputMethodManager)activity.getSystemService(
	            	      Context.INPUT_METHOD_SERVICE);
				imm.showSoftInputFromInputMethod(
				        searcher.getWindowToken(), InputMethodManager.SHOW_FORCED);
				imm.hideSoftInputFromWindow(
				        searcher.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);

				// The same show-then-hide pair is repeated with the list's window token.
				imm.showSoftInputFromInputMethod(
				        nearbyFacebookOffersList.getWindowToken(), InputMethodManager.SHOW_FORCED);
				imm.hideSoftInputFromWindow(
				        nearbyFacebookOffersList.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
	            
	            super.onPostExecute(result);
	            
	        }
	        
	        /**
	         * Lists of 0 or 1 offers are returned unchanged. Otherwise it keeps the first offer of
	         * each owner id, sets its page's offer count to that owner's number of offers, and
	         * drops owners whose id is empty. For example, o1(P), o2(P), o3(Q) gives o1 with count
	         * 2 and o3 with count 1, in HashMap key order.
	         */
	        private ArrayList<FacebookOffer> prepareGroupingOffers(ArrayList<FacebookOffer> result) {
	        	HashMap<String, ArrayList<FacebookOffer>> group;
	        	ArrayList<FacebookOffer> toReturn ;
	        	String key = "";
	        	if(result.size() > 1){
	            	group = new HashMap<String, ArrayList<FacebookOffer>>();
	            	
	            	for(FacebookOffer offer : result){
	            		ArrayList<FacebookOffer> toGroup = new ArrayList<FacebookOffer>();
	            		for(FacebookOffer facebookOffer : result){
	            			// Nested scan over all offers, so the work grows with the square of
	            			// the list size.
	            			if(facebookOffer.getOwnerFacebookId().equals(offer.getOwnerFacebookId())){
	            				toGroup.add(facebookOffer);
	            			}
	            		}
	            		// Every offer of the same owner rebuilds and re-puts the same list, so the
	            		// last write holds identical content.
	            		group.put(offer.getOwnerFacebookId(), toGroup);
	            	}
	            	
	            	toReturn = new ArrayList<FacebookOffer>();
	            	Iterator<String> iter =  group.keySet().iterator();
	    			while(iter.hasNext()){
	    				key = iter.next();
	    				if(key != null && !key.equals("")){
		    				ArrayList<FacebookOffer> toGet = group.get(key);
		    				toGet.get(0).getFrom().setOfferCount(toGet.size());
		    				toReturn.add(toGet.get(0));
	    				}
	    			}
	    			return toReturn;
	            }
	            return result;
			}

	    }
}
