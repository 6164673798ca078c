/*
 * Shows the user's claimed Facebook offers in a list that can be filtered to all offers or to
 * offers expiring soon. A dropdown of the two filter names opens and closes with animations from
 * the filter checkbox, and it closes when the user taps the overlay or touches the list. The
 * chosen filter is kept in the static filterId, which getDataFromFilter maps to a filter string
 * before starting a GetClaimedFacebookOffers task. That task fetches and parses the offers off the
 * UI thread, picks a fallback list or logout for some HTTP codes, and then sets an error,
 * placeholder or offers adapter on the list. The running task is held in a static field so
 * onBackPressed can cancel it before leaving.
 */
package com.selletra.android.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.facebook.Session;
import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.listadapter.ClaimeddOffersAdapter;
import com.selletra.android.listadapter.ErrorConnectionAdapter;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.FacebookUtilities;
import com.selletra.android.utils.SZGoogleAnalytics;
import com.selletra.android.utils.SZLoader;
import com.selletra.android.utils.SZLoadingViewController;
import com.selletra.android.utils.SZSharedPreferences;
import com.selletra.android.utils.SelletraLogut;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class ClaimedFacebookOffersView extends Activity {

	private static final String LOG_TAG = "" + ClaimedFacebookOffersView.class;
	private SelletraUser user;
	private ListView claimedFacebookOffersList = null;
	private Button refresh = null;
	private Activity activity = null;
	private Context context = null;
	private ListView filter = null;
	private RelativeLayout fillterLayout = null;
	private RelativeLayout header = null;
	/**
	 * Filter index shared by all instances: 0 is all offers and 1 is expiring, matching the row
	 * order of the dropdown adapter built in onCreate; any other value makes getDataFromFilter
	 * load nothing.
	 */
	protected  static int filterId = 0;
	private CheckBox filterBtn = null;
	/**
	 * Reassigned on every load from onCreate, refresh or a filter change, so it always refers to
	 * the most recently started task.
	 */
	public static GetClaimedFacebookOffers getClaimedFacebookOffers = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.claimed_facebook_offers);
		SZGoogleAnalytics.trackActivity(getString(R.string.saved_offers_view));
		user = SZSharedPreferences.getSelletraUser("selletra-user", null);
		context = this;
		activity = this;
		// SelletraLogut is only constructed here; onCreate goes on to build the screen and start a
		// load.
		if(user == null){
			new SelletraLogut(this);
		}
		initeUIComponents();
		// Row order here defines the filterId values: position 0 is all offers, position 1 is
		// expiring.
		List<String> data = new ArrayList<String>();
		data.add(getString(R.string.all_offers));
		data.add(getString(R.string.expiring));
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.filter_row,data);
		dataAdapter.setNotifyOnChange(true);
		filter.setClickable(false);
		filter.setSelection(0);
		filter.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Restores the check mark for the filter kept in the static field, so the dropdown matches
		// the filter used by the first load.
		filter.setItemChecked(filterId, true);
		fillterLayout.setOnClickListener(filterLayoutOnClickListener);
		filter.setOnItemClickListener(filterOnItemClickListener);
		filter.setAdapter(dataAdapter);
		filterBtn.setOnClickListener(filterBtnOnClickListener);
		refresh.setOnClickListener(refreshOnClickListener);
		header.setOnTouchListener(headerOnTouchListener);
		claimedFacebookOffersList.setOnTouchListener(claimedFacebookOffersListOnTouchListener);
		getDataFromFilter();
	}
	
	private void initeUIComponents() {
		claimedFacebookOffersList = (ListView) findViewById(R.id.claimed_facebook_offers_list);
		claimedFacebookOffersList.setDividerHeight(0);
		filterBtn = (CheckBox) findViewById(R.id.filter);
		filter = (ListView)findViewById(R.id.filterList);
		fillterLayout = (RelativeLayout)findViewById(R.id.filterLayout);
		header = (RelativeLayout)findViewById(R.id.header);
		refresh = (Button)findViewById(R.id.refresh);
	}
	
	/**
	 * Maps filterId to the request parameters: params[0] is the user id and params[1] is the
	 * filter string. doInBackground sends that string to the server, and onPostExecute compares it
	 * with R.string.all to choose the empty-list message. Refresh calls this too, so it reloads
	 * with the current filter.
	 */
	private void getDataFromFilter(){
		if (ClaimedFacebookOffersView.filterId == 0){
			try
        	{
				filter.setItemChecked(ClaimedFacebookOffersView.filterId, true);
				filterBtn.setText(getString(R.string.all_offers));
				getClaimedFacebookOffers = new GetClaimedFacebookOffers(activity, context,claimedFacebookOffersList);
				getClaimedFacebookOffers.execute(new String[]{ user.getUserId(),getString(R.string.all)});
        	}catch(Exception e){
        		
        	}
		}
		else if (ClaimedFacebookOffersView.filterId == 1){
			filter.setItemChecked(ClaimedFacebookOffersView.filterId, true);
			filterBtn.setText(getString(R.string.expiring));
			try
			{
				getClaimedFacebookOffers = new GetClaimedFacebookOffers(activity, context,claimedFacebookOffersList);
				getClaimedFacebookOffers.execute(new String[]{user.getUserId(),getString(R.string.expiring)});
			}catch(Exception e){
				
			}
		}
	}
	
	/**
	 * Reloads only when the tapped row differs from the current filterId, so picking the filter
	 * already in use just closes the dropdown.
	 */
	AdapterView.OnItemClickListener filterOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			if (position == 0){
				if (ClaimedFacebookOffersView.filterId != position){
					ClaimedFacebookOffersView.filterId = position;
					filterBtn.setText(getString(R.string.all_offers));
					try
					{
						getClaimedFacebookOffers = new GetClaimedFacebookOffers(activity, context,claimedFacebookOffersList);
						getClaimedFacebookOffers.execute(new String[]{ user.getUserId(), getString(R.string.all)});
					}catch(Exception e){
						
					}
				}
			}
			else if (position == 1){
				if (ClaimedFacebookOffersView.filterId != position){
					ClaimedFacebookOffersView.filterId = position;
					filterBtn.setText(ClaimedFacebookOffersView.this.getString(R.string.expiring));
					try
					{
						getClaimedFacebookOffers = new GetClaimedFacebookOffers(activity, context,claimedFacebookOffersList);
						getClaimedFacebookOffers.execute(new String[]{ user.getUserId(), getString(R.string.expiring)});
					}catch(Exception e){
						
					}
				}
			}
			// Flips the checkbox so its checked state follows the dropdown closing.
			if(filterBtn.isChecked()){
				filterBtn.setChecked(false);
			}else{
				filterBtn.setChecked(true);
			}
			filter.setVisibility(View.GONE);
			StartFilterAnimations(true);
		}
	};
	
	/**
	 * Toggles the dropdown. Opening makes the list and its overlay visible before the down
	 * animation runs. Closing hides the list at once and plays the up animation, whose end handler
	 * hides the overlay.
	 */
	View.OnClickListener filterBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(filter.getVisibility() == View.GONE){
				filter.setVisibility(View.VISIBLE);
				fillterLayout.setVisibility(View.VISIBLE);
				StartFilterAnimations(false);
			}else if(filter.getVisibility() == View.VISIBLE){
				filter.setVisibility(View.GONE);
				StartFilterAnimations(true);
			}
		}
	};
	
	View.OnClickListener refreshOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ClaimedFacebookOffersView.this.getDataFromFilter();
		}
	};
	
	// Consumes touches so they don't reach the views below the header
	View.OnTouchListener headerOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event){
			return true;
		}
	};
	
	/**
	 * Closes an open dropdown when the list is touched, and returns false so the list still
	 * receives the touch for scrolling and item clicks.
	 */
	View.OnTouchListener claimedFacebookOffersListOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event){
			if(!filterBtn.isChecked()){
				filterBtn.setChecked(true);
			}
			if(filter.getVisibility() == View.VISIBLE){
				filter.setVisibility(View.GONE);
				StartFilterAnimations(true);
			}
			return false;
		}
	};
	
	/**
	 * Tapping the overlay while the dropdown is open plays the closing animation. Its end handler
	 * sets the list to GONE and the overlay to INVISIBLE.
	 */
	View.OnClickListener filterLayoutOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(filter.getVisibility() == View.VISIBLE){
				if(filterBtn.isChecked()){
					filterBtn.setChecked(false);
				}
				StartFilterAnimations(true);
			}
		}
	};
	
	/**
	 * action true means closing, with the up animation, and false means opening. Only closing
	 * changes visibility at the end, because callers that open have already made the views
	 * visible.
	 */
	private void StartFilterAnimations(final boolean action){
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.filterLayout);
			Animation animation;
			layout.clearAnimation();
			filter.clearAnimation();
			if(action){
				animation = AnimationUtils.loadAnimation(this, R.anim.filter_animation_up);
			}else{
				animation = AnimationUtils.loadAnimation(this, R.anim.filter_animation_down);
			}
			animation.reset();
			filter.startAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					if(action){
						filter.setVisibility(View.GONE);
						fillterLayout.setVisibility(View.INVISIBLE);
					}
				}
			});
	}
	
	/**
	 * Loads one page of claimed offers for a user id and filter string, and renders the result
	 * into the list passed to the constructor.
	 */
	class GetClaimedFacebookOffers extends AsyncTask<String, Void, SZParsedResponse<ArrayList<FacebookOffer>>>{

		private SZLoadingViewController szLoadingViewController;
		private ListView claimedFacebookOffersList = null;
		/**
		 * Set in doInBackground from params[1] and read in onPostExecute, so execute must always
		 * be given both parameters.
		 */
		private String filterType= "";
		private Activity activity;
		private Context context;
		
		public GetClaimedFacebookOffers(Activity activity,Context context, ListView claimedFacebookOffersList){
			this.activity = activity;
			this.context = context;
			this.claimedFacebookOffersList = claimedFacebookOffersList;
		}
		
		@Override
		protected void onPreExecute() {
			if(szLoadingViewController == null){
				szLoadingViewController = new SZLoadingViewController(activity);
			}
			szLoadingViewController.startLoaderAnimation();
			super.onPreExecute();
		}
		
		@Override
		protected void onCancelled() {
			// Hides the loading view if the task is cancelled, for example from onBackPressed.
			szLoadingViewController.finishLoader();
			super.onCancelled();
		}
		
		@Override
		protected SZParsedResponse<ArrayList<FacebookOffer>> doInBackground(String... params) {
			SZResponse response = null;
			filterType = params[1];
			// A stored ConstantData position of exactly 0.0/0.0 counts as unset. In that case the
			// current SelletraController location is used with ConstantData.RADIUS, and without a
			// location the request sends 0.0/0.0 with radius 0. Every request asks for page 1 with
			// ConstantData.OFFERS_REQUEST_LIMIT items.
			if(ConstantData.LAT == 0.0 && ConstantData.LNG == 0.0){
				if(SelletraController.getLocation()!=null){
					response = GetConnectionAdapter.executeUserClaimedOffers(params[0], params[1], 1, ConstantData.OFFERS_REQUEST_LIMIT,SelletraController.getLocation().getLatitude(), SelletraController.getLocation().getLongitude(),ConstantData.RADIUS);
				}else{
					response = GetConnectionAdapter.executeUserClaimedOffers(params[0], params[1], 1, ConstantData.OFFERS_REQUEST_LIMIT,0.0,0.0, 0);
				}
			}else{
				response = GetConnectionAdapter.executeUserClaimedOffers(params[0], params[1], 1, ConstantData.OFFERS_REQUEST_LIMIT,ConstantData.LAT, ConstantData.LNG, ConstantData.RADIUS);
			}
			SZParsedResponse<ArrayList<FacebookOffer>> parsedResponse = SZResponseParser.parseUserClaimedOfferData(response);
			if(parsedResponse.getResponseCode() == HttpURLConnection.HTTP_OK){
				ArrayList<FacebookOffer> offers = parsedResponse.getData();
				for (FacebookOffer offer : offers) {
					// Points each poster's picture at the Facebook Graph square avatar by putting
					// the poster's Facebook id into the URL template.
					offer.getFrom().setPicture("https://graph.facebook.com/{Facebook-Id}/picture?type=square".replace("{Facebook-Id}", offer.getFrom().getFacebookId()));
				}
				// A full page may have more: append the "load more" row
				if (offers.size() >= ConstantData.OFFERS_REQUEST_LIMIT) {
					// The marker row carries only this id. For example, with a limit of 20 and 20
					// offers returned, the list ends up with 21 rows.
					FacebookOffer temp = new FacebookOffer();
					temp.setId("load-more-posts-matching-my-shopping-list");
					offers.add(temp);
				}
				return parsedResponse;
			}else if(parsedResponse.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND){
				// On 404 the offers cached in shared preferences are shown instead. A missing or
				// empty cache becomes an empty list, so onPostExecute shows the empty-state row
				// rather than the connection error.
				ArrayList<FacebookOffer> fromFacebook = SZSharedPreferences.getClaimedFacebookOffers("facebook-claimed-offers",null);
				if(fromFacebook==null || fromFacebook.size() == 0){
					fromFacebook = new ArrayList<FacebookOffer>();
				}
				parsedResponse.setData(fromFacebook);
			}else if(parsedResponse.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED){
				// On 401 the user is logged out. Returning null, like any other unhandled code,
				// makes onPostExecute show the error adapter.
				new SelletraLogut(activity);
				return null;
			}else{
				return null;
			}
			return parsedResponse;
		}
	
		@Override
		protected void onPostExecute(SZParsedResponse<ArrayList<FacebookOffer>> response) {
			// Chooses what to show. A null response or null data gives the connection-error
			// adapter, an empty list gives one placeholder row, and anything else gives the offers
			// adapter.
			ArrayList<FacebookOffer> result = null;
			if (response != null) {
				result = response.getData();
			}
			if (result == null) {
				ErrorConnectionAdapter adapter = new ErrorConnectionAdapter(context);
				claimedFacebookOffersList.setAdapter(adapter);
			} else if (result.size() == 0) {
				FacebookOffer emptyOfferToAdd = new FacebookOffer();
  	    		// The placeholder row is marked by this id. Its title depends on whether the
  	    		// request used the all filter.
  	    		emptyOfferToAdd.setId("empty-offer-cell");
  	    		if(filterType.equals(getString(R.string.all))){
  	    			emptyOfferToAdd.setTitle(getString(R.string.no_saved_offers));
  	    		}else{
  	    			emptyOfferToAdd.setTitle(getString(R.string.no_saved_offers_expiring_soon));
  	    		}
  	    		result.add(emptyOfferToAdd);
				ClaimeddOffersAdapter adapter = new ClaimeddOffersAdapter(activity, context, result);
				claimedFacebookOffersList.setAdapter(adapter);
			} else {
				ClaimeddOffersAdapter adapter = new ClaimeddOffersAdapter(activity, context, result);
				// The page number tells the adapter whether more pages exist: -1 for none,
				// otherwise 2 for the next page. After an HTTP 200 with a full page, the added
				// marker row makes the size exceed the limit. For example, 20 offers plus the
				// marker gives 21 rows and page 2, while 12 offers give -1.
				if (result.size() < ConstantData.OFFERS_REQUEST_LIMIT) {
					adapter.setPageNumber(-1);
				} else {
					adapter.setPageNumber(2);
				}
				adapter.setFilterType(filterType);
				claimedFacebookOffersList.setAdapter(adapter);
			}
			szLoadingViewController.finishLoader();
			// Runs after every completed load, including error results, to check Facebook read
			// permissions and request any that are missing.
			FacebookUtilities.checkReadPermissionsAndExtendMissingPermissions(context, activity);
			super.onPostExecute(response);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes activity results to the active Facebook session so the login or permission flows
		// it started can complete.
		Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// Stops a load that is still running, so its results are not applied after the user
		// leaves.
		if(getClaimedFacebookOffers != null && getClaimedFacebookOffers.getStatus() != AsyncTask.Status.FINISHED){
			getClaimedFacebookOffers.cancel(true);
		}
		SZLoader.SZLoaderHide();
		// When embedded in a parent activity, back handling and the slide-out transition are
		// passed to the parent; otherwise this activity finishes itself.
		if(ClaimedFacebookOffersView.this.getParent() != null) {
			ClaimedFacebookOffersView.this.getParent().onBackPressed();
			activity.getParent().overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
		}else{
			super.onBackPressed();
			activity.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
		}
	}
}
