/*
 * Shows a store page's merged details with a list that toggles between the page's Facebook offers
 * and its posts. onCreate reads the page id and the default tab from the intent extras, styles the
 * two tab buttons and starts StoreDetailsLoader. That loader fetches the page from the Graph API
 * and from GetConnectionAdapter, then merges the two results. Once a page is known,
 * startOffersAndPostsLookup starts StoreOffersLoader and StorePostsLoader. Each runs an FQL query
 * through getFqlResult, fills the shared StoreOffersPostsAdapter and sets a count on its tab
 * button. Placeholder items with ids such as "empty_cell" or "error-connection-cell" stand in for
 * empty or failed results.
 */
package com.selletra.android.details.stores.merged;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.data.models.FacebookPost;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.listadapter.StoreOffersPostsAdapter;
import com.selletra.android.main.R;
import com.selletra.android.parsers.FacebookOffersParser;
import com.selletra.android.parsers.FacebookPostsParser;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.requests.FacebookRequestsGenerator;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.SZGoogleAnalytics;
import com.selletra.android.utils.SZLoader;
import com.selletra.android.utils.SelletraLogut;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class StoreDetailsView extends Activity {

	public static final String PARAM_STRING_PAGE_ID = "pageId";
	/**
	 * Read with Bundle.getBoolean, so a missing extra gives false and the posts tab is selected.
	 */
	public static final String PARAM_BOOLEAN_DEFAULT_VIEW_OFFERS = "showOffers";
	
	private static final String LOG_TAG = "" + StoreDetailsView.class;

	
	//Activity components
	private Activity activity;
	private Context context;
	
	/**
	 * onCreate overwrites this from the extra before any view is styled.
	 */
	private boolean showOffersByDefault = true; 
	
	//UI elements
	private Button offersButton;
	private Button postsButton;
	private ListView dataListView;
		
	//Data variables
	private String pageId;
	private FacebookPage page;
	
	//Data adapters
	private StoreOffersPostsAdapter offersPostsAdapter;
	

	//OnClick listeners
	private View.OnClickListener offersClickListener = new View.OnClickListener() {
		// Selects the offers tab. The offers button is made unclickable so a repeat tap does
		// nothing, and posts is re-enabled. The adapter stays null until StoreDetailsLoader
		// finishes, so taps before that only restyle the buttons.
		@Override
		public void onClick(View v) {
			if (postsButton != null) {
				postsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.str_det_posts_offers_bg_normal));
				postsButton.setClickable(true);
				postsButton.setTextColor(getResources().getColor(R.color.black));
			}
			
			offersButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.str_det_posts_offers_bg_selected));
			offersButton.setClickable(false);
			offersButton.setTextColor(getResources().getColor(R.color.white));
			
			if (offersPostsAdapter != null) {
				offersPostsAdapter.setViewOffers(true);
				offersPostsAdapter.notifyDataSetChanged();
			}
		}
	};
	
	
	private View.OnClickListener postsClickListener = new View.OnClickListener() {
		// Mirror of the offers listener: selects posts, re-enables offers, and switches the
		// adapter to posts once it exists.
		@Override
		public void onClick(View v) {
			if (offersButton != null) {
				offersButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.str_det_posts_offers_bg_normal));
				offersButton.setClickable(true);
				offersButton.setTextColor(getResources().getColor(R.color.black));
			}
			
			postsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.str_det_posts_offers_bg_selected));
			postsButton.setClickable(false);
			postsButton.setTextColor(getResources().getColor(R.color.white));
			
			if (offersPostsAdapter != null) {
				offersPostsAdapter.setViewOffers(false);
				offersPostsAdapter.notifyDataSetChanged();
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.store_details_with_offers_and_posts);
		
		activity = this;
		context = this;
		
		pageId = getIntent().getExtras().
				getString(PARAM_STRING_PAGE_ID);		
		
		showOffersByDefault = getIntent().getExtras().
				getBoolean(PARAM_BOOLEAN_DEFAULT_VIEW_OFFERS);
		
		// Records this screen with analytics under the store_offers_view string.
		SZGoogleAnalytics.trackActivity(getString(R.string.store_offers_view));
		
		initViewsToUse();
		
		if (this.offersPostsAdapter != null) {
			this.offersPostsAdapter.setViewOffers(showOffersByDefault);
		}
		

		// Offers and posts are not requested here; they start from this loader's onPostExecute,
		// because the lookup needs the fetched page's parent id.
		StoreDetailsLoader storeDetailsLoader = new StoreDetailsLoader();
		storeDetailsLoader.execute(pageId);
	}
	
	
	private void initViewsToUse() {
		this.offersButton = (Button) findViewById(R.id.str_det_show_offers_btn);
		this.postsButton = (Button) findViewById(R.id.str_det_show_posts_btn);
		
		// Sets the initial tab colours the same way the click listeners do, but leaves both
		// buttons clickable.
		if (showOffersByDefault) {
			this.offersButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.str_det_posts_offers_bg_selected));
			this.postsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.str_det_posts_offers_bg_normal));
			
			this.postsButton.setTextColor(getResources().getColor(R.color.black));
			this.offersButton.setTextColor(getResources().getColor(R.color.white));
			
		} else {
			this.offersButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.str_det_posts_offers_bg_normal));
			this.postsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.str_det_posts_offers_bg_selected));
			
			this.postsButton.setTextColor(getResources().getColor(R.color.white));
			this.offersButton.setTextColor(getResources().getColor(R.color.black));
		}
		
		this.offersButton.setOnClickListener(this.offersClickListener);
		this.postsButton.setOnClickListener(this.postsClickListener);
		
		this.dataListView = (ListView) findViewById(R.id.str_det_contents_list);
	}
	
	private void startOffersAndPostsLookup() {		
		// Uses the requested page id when the page or its parent id is missing or empty; otherwise
		// both loaders query the parent, e.g. a page whose parent id is "P" shows P's offers and
		// posts.
		if (page == null 
				|| page != null && (page.getParent_id() == null || page.getParent_id().length() == 0)) {
			
			StoreOffersLoader storeOffersLoader = new StoreOffersLoader();
			storeOffersLoader.execute(pageId);
			
			StorePostsLoader storePostsLoader = new StorePostsLoader();
			storePostsLoader.execute(pageId);
			
		} else {
			StoreOffersLoader storeOffersLoader = new StoreOffersLoader();
			storeOffersLoader.execute(page.getParent_id());
			
			StorePostsLoader storePostsLoader = new StorePostsLoader();
			storePostsLoader.execute(page.getParent_id());
		}
	}
	
	private void updatePostsButtonCounter(int howMuch) {
		// Builds the label from the posts string, a space and the count between the bracket
		// strings, e.g. "Posts", "(" and ")" with 12 posts give "Posts (12)".
		this.postsButton.setText("" + getResources().getString(R.string.posts) + " " + getResources().getString(R.string.left_bracket) + howMuch + getResources().getString(R.string.right_bracket));
	}
	
	private void updateOffersButtonCounter(int howMuch) {
		// Same format as the posts counter, using the offers string.
		this.offersButton.setText("" + getResources().getString(R.string.offers) + " " + getResources().getString(R.string.left_bracket) + howMuch + getResources().getString(R.string.right_bracket));
	}
	
	/**
	 * Blocks on executeAndWait, so it is only called from the loaders' doInBackground. It returns
	 * the FQL response's "data" array as JSON text. Any failure, including a response with no
	 * graph object, gives "", which the loaders treat as no results.
	 */
	private String getFqlResult(String fqlQuery) {
		Bundle params = new Bundle();
		
		params.putString("q", fqlQuery);
		
		Session session = Session.getActiveSession();
		
		Request request = new Request(session, "/fql", params, HttpMethod.GET);

		Response response = request.executeAndWait();
		
		String resultDataJSON;
		
		try {
			resultDataJSON = response.getGraphObject().getInnerJSONObject().getJSONArray("data").toString();
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			resultDataJSON = "";
		}
		
		return resultDataJSON;
	}
	
	private void initDataView() {
		// The adapter is created only after the page is known; the offers and posts loaders write
		// into it, and it reapplies the default tab.
		this.offersPostsAdapter = new StoreOffersPostsAdapter(context, page);
		this.offersPostsAdapter.setViewOffers(showOffersByDefault);
		
		this.dataListView.setAdapter(offersPostsAdapter);
	}
	
	@Override
	public void onBackPressed() {
		try {
			// Hides the loading dialog if one is still up, so it does not stay behind after the
			// screen closes.
			if (SZLoader.isDialogInView()) {
				SZLoader.SZLoaderHide();
			}
			
			finish();
		} catch (ActivityNotFoundException ex) { }

		super.onBackPressed();

		// When this activity is hosted inside a parent activity, the slide-out transition is set
		// on the parent; otherwise it is set on this activity.
		if (activity.getParent() == null) {
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		} else {
			activity.getParent().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Passes activity results to the active Facebook session, as the SDK's Session expects for
	    // its login and permission flow.
	    Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	//Async tasks
	private class StoreDetailsLoader extends AsyncTask<String, Void, SZParsedResponse<FacebookPage>> {
		private final String LOG_TAG = "" + StoreDetailsLoader.class;
		
		@Override
		protected void onPreExecute() {
			SZLoader.SZCustomDialogShow(activity, context, (ViewGroup)activity.findViewById(R.id.layout_root));
			
			super.onPreExecute();
		}

		@Override
		protected SZParsedResponse<FacebookPage> doInBackground(String... params) {
			SZParsedResponse<FacebookPage> parsedResponse;
			
			try {
				// Loads the page from two sources: the Graph API fields and the store-info call.
				// If the Facebook result has no data, the store-info result is returned as is. If
				// only Facebook has data, the Facebook result is returned. If both have data and
				// either code is 200, the merged page is returned with 200; otherwise the result
				// is 401. Any exception also yields 401.
				Response facebookResponse = buildPageDetailsRequest(params[0]).executeAndWait();
				SZParsedResponse<FacebookPage> facebookParsedResponse = SZResponseParser.parseFacebookPage(facebookResponse);
				parsedResponse = SZResponseParser.parseFacebookPlace(GetConnectionAdapter.executeStoreInfo(params[0]));
				
				if (facebookParsedResponse != null && facebookParsedResponse.getData() != null) {
					if (parsedResponse != null && parsedResponse.getData() != null) {
						if (parsedResponse.getResponseCode() == HttpURLConnection.HTTP_OK || facebookParsedResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
							FacebookPage tmpPage = mergeFBPageData(parsedResponse.getData(), facebookParsedResponse.getData());
							
							parsedResponse.setResponseCode(HttpURLConnection.HTTP_OK);
							parsedResponse.setData(tmpPage);
							
							return parsedResponse;
							
						} else {
							return new SZParsedResponse<FacebookPage>(HttpURLConnection.HTTP_UNAUTHORIZED);
						}
					} else {
						return facebookParsedResponse;
					}
				} else {
					return parsedResponse;
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, e.getMessage(), e);
				parsedResponse = new SZParsedResponse<FacebookPage>(HttpURLConnection.HTTP_UNAUTHORIZED);
			}
			
			return parsedResponse;
		}
		
		@Override
		protected void onPostExecute(SZParsedResponse<FacebookPage> result) {
			SZLoader.SZLoaderHide();
			
			// For 200, null data becomes an "empty_cell" placeholder page and no offers or posts
			// are loaded; a real page starts both loaders. A 401 hands the activity to the handler
			// constructed at 490. Any other code shows an "error-connection-cell" page.
			if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
				if (result.getData() == null) {
					page = new FacebookPage();
					page.setId("empty_cell");

				} else {
					page = result.getData();
					startOffersAndPostsLookup();
				}

				// The loaders started just above dereference the adapter in their onPostExecute,
				// so it has to exist by the time they deliver results.
				initDataView();
			} else if (result.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				new SelletraLogut(activity);
			} else {

				page = new FacebookPage();
				page.setId("error-connection-cell");

				initDataView();
			}

			super.onPostExecute(result);
		}
		
		/**
		 * The Facebook page is the base and is changed in place. The follower count and following
		 * flag always come from szPage. Location and phone come from szPage only when Facebook
		 * lacks them, e.g. Facebook phone "" and store phone "123" give "123". If szPage is null,
		 * fbPage is returned untouched; if only fbPage is null, szPage is returned.
		 */
		private FacebookPage mergeFBPageData(FacebookPage szPage, FacebookPage fbPage) {
			if (szPage != null) {
				if (fbPage == null) {
					fbPage = szPage;
				} else {
					fbPage.setFollowerCount(szPage.getFollowerCount());
					fbPage.setFollowing(szPage.isFollowing());
					
					if (fbPage.getLocation() == null) {
						fbPage.setLocation(szPage.getLocation());
					}
					
					if (fbPage.getPhone() == null || fbPage.getPhone().length() == 0) {
						fbPage.setPhone(szPage.getPhone());
					}
				}
			}
			
			return fbPage;
		}
		
		/**
		 * Builds the GET request loading the page's details fields.
		 * @return Request - bean object containing single GET request
		 */
		private Request buildPageDetailsRequest(String pageId) {
			Bundle parametersBundle = new Bundle();
			
			// Restricts the response to these fields; the page id becomes the request path, e.g.
			// "12345" requests "/12345".
			parametersBundle.putString("fields", "parent_page.id,name,picture,cover,description,checkins,location,phone");
			
			Request fbRequest = new Request(Session.getActiveSession(), "/" + pageId, parametersBundle, HttpMethod.GET);		
			
			return fbRequest;
		}
	}
	
	
	private class StoreOffersLoader extends AsyncTask<String, Void, SZParsedResponse<ArrayList<FacebookOffer>>> {
		
		@Override
		protected SZParsedResponse<ArrayList<FacebookOffer>> doInBackground(String... params) {
			// Starts as 200 with null data, and an empty query result leaves it that way, which
			// onPostExecute shows as the empty-offer placeholder. Any exception switches it to
			// 404, which is shown as the connection-error placeholder.
			SZParsedResponse<ArrayList<FacebookOffer>>  parsedResponse = new SZParsedResponse<ArrayList<FacebookOffer>>(HttpURLConnection.HTTP_OK);
			
			try {
				String fqlQuery = FacebookRequestsGenerator.getFacebookPageOffers(params[0],ConstantData.FACEBOOK_PAGE_OFFERS_REQUEST_LIMIT);
			
				String offersJSONResult = getFqlResult(fqlQuery);
			
				if (offersJSONResult != null && offersJSONResult.length() > 0) {
					FacebookOffersParser offersParser = new FacebookOffersParser();
				
					offersParser.parse(offersJSONResult, false);
				
					parsedResponse.setData(offersParser.getFacebookOffers());
				}
			} catch (Exception e) {
				parsedResponse.setResponseCode(HttpURLConnection.HTTP_NOT_FOUND);
			}
			
			return parsedResponse;
		}
		

		@Override
        protected void onPostExecute(SZParsedResponse<ArrayList<FacebookOffer>> result) {	       
	        // A non-empty list updates the counter, the adapter page's offer count and the offers
	        // list. An empty or null list becomes a single "empty-offer-cell" item and leaves the
	        // button text unchanged.
	        if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
	        	if (result.getData() != null && result.getData().size() > 0) {
		        	updateOffersButtonCounter(result.getData().size());
		        
		        	// Only offers write their count onto the adapter's page; posts update just the
		        	// button.
		        	offersPostsAdapter.getStoreFacebookPage().setOfferCount(result.getData().size());
		        	offersPostsAdapter.setFacebookOffers(result.getData());
	        	} else {
	        		ArrayList<FacebookOffer> offers = new ArrayList<FacebookOffer>();
	        		offers.add(new FacebookOffer("empty-offer-cell"));
	        		
	        		offersPostsAdapter.setFacebookOffers(offers);
	        	}
	        } else if (result.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				new SelletraLogut(activity);
			} else {
				// Any code other than 200 or 401, such as the 404 from doInBackground, shows a
				// single connection-error offer.
				ArrayList<FacebookOffer> offers = new ArrayList<FacebookOffer>();
        		offers.add(new FacebookOffer("error-connection-cell"));
        		
        		offersPostsAdapter.setFacebookOffers(offers);
			}
	        
	        super.onPostExecute(result);
		}
	}
	
	
	private class StorePostsLoader extends AsyncTask<String, Void, SZParsedResponse<ArrayList<FacebookPost>>> {
		
		@Override
		protected SZParsedResponse<ArrayList<FacebookPost>> doInBackground(String... params) {
			// Same flow as the offers loader: 200 with null data when the query returns nothing,
			// and 404 on any exception.
			SZParsedResponse<ArrayList<FacebookPost>>  parsedResponse = new SZParsedResponse<ArrayList<FacebookPost>>(HttpURLConnection.HTTP_OK);
			
			try {
				String fqlQuery = FacebookRequestsGenerator.getFacebookPagePosts(params[0],ConstantData.FACEBOOK_PAGE_POSTS_REQUEST_LIMIT);
			
				String postsJSONResult = getFqlResult(fqlQuery);
			
				if (postsJSONResult != null && postsJSONResult.length() > 0) {
					FacebookPostsParser postsParser = new FacebookPostsParser();
				
					postsParser.parse(postsJSONResult, false);
				
					parsedResponse.setData(postsParser.getFacebookPosts());
				}
			} catch (Exception e) {
				parsedResponse.setResponseCode(HttpURLConnection.HTTP_NOT_FOUND);
			}
			
			return parsedResponse;
		}
		

		@Override
        protected void onPostExecute(SZParsedResponse<ArrayList<FacebookPost>> result) {	       
	        if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
	        	// A non-empty list sets the posts counter and list. An empty result becomes a
	        	// single "empty_cell" post, and other codes become "error-connection-cell"; 401
	        	// goes to the same handler as the other loaders.
	        	if (result.getData() != null && result.getData().size() > 0) {
		        	updatePostsButtonCounter(result.getData().size());
		        	
		        	offersPostsAdapter.setFacebookPosts(result.getData());
	        	} else {
	        		ArrayList<FacebookPost> posts = new ArrayList<FacebookPost>();
	        		posts.add(new FacebookPost("empty_cell"));
	        		
	        		offersPostsAdapter.setFacebookPosts(posts);
	        	}
	        } else if (result.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				new SelletraLogut(activity);
			} else {
				ArrayList<FacebookPost> posts = new ArrayList<FacebookPost>();
        		posts.add(new FacebookPost("error-connection-cell"));
        		
        		offersPostsAdapter.setFacebookPosts(posts);
			}
	        
	        super.onPostExecute(result);
		}
	}
}
