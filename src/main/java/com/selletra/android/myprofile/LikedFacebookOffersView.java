/*
 * Shows the user's liked offers in a list, with a two-row filter ("All Offers" or "Expiring") that
 * slides open over the list. onCreate wires the filter list, the filter checkbox, the refresh
 * button and a touch handler on the offers list, then calls getDataFromFilter. That method starts
 * a GetLikedFacebookOffers task for the current filterId. The task fetches and parses one page of
 * offers in the background, appends a load-more entry when the page is full, and onPostExecute
 * installs an error, empty or offers adapter. filterId is static, so the chosen filter carries
 * over to later instances of this activity in the same process.
 */
package com.selletra.android.myprofile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.listadapter.ErrorConnectionAdapter;
import com.selletra.android.listadapter.LikedOffersAdapter;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.SZGoogleAnalytics;
import com.selletra.android.utils.SZLoader;
import com.selletra.android.utils.SelletraLogut;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class LikedFacebookOffersView extends Activity {

	private ListView likedFacebookOffersList = null;
	private Button refresh = null;
	private SelletraUser user;
	private Activity activity = null;
	private Context context = null;
	private ListView filter= null;
	/**
	 * Index of the selected filter row: 0 means "All" and 1 means "Expiring". Because it is
	 * static, it survives the activity being recreated.
	 */
	protected static int filterId = 0;
	private RelativeLayout fillterLayout = null;
	private CheckBox filterBtn = null;
	
	/**
	 * Holds only the most recently started task, so onBackPressed can cancel only that one.
	 */
	private GetLikedFacebookOffers getLikedFacebookOffers = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.liked_facebook_offers);
		SZGoogleAnalytics.trackActivity(getString(R.string.liked_offers_view));
		user = (SelletraUser) getIntent().getSerializableExtra("selletra-user");
		context = this;
		activity = this;
		// When the "selletra-user" extra is missing, a SelletraLogut is created with this
		// activity, and onCreate still runs to the end.
		if (user == null){
			new SelletraLogut(this);
		}
		likedFacebookOffersList = (ListView) findViewById(R.id.liked_facebook_offers_list);
		filterBtn = (CheckBox) findViewById(R.id.filter);
		filter = (ListView) findViewById(R.id.filterList);
		fillterLayout = (RelativeLayout) findViewById(R.id.filterLayout);
		
		// Row order must match filterId and the positions tested in onItemClick. Position 0 loads
		// "All" and position 1 loads "Expiring".
		final List<String> data = new ArrayList<String>();
 
		data.add("All Offers");
		data.add("Expiring");
 
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				R.layout.filter_row,data);
		dataAdapter.setNotifyOnChange(true);
		
		
		filter.setClickable(false);
		filter.setSelection(0);
		filter.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Re-applies the check mark from the static filterId, so a reopened screen shows the
		// previously chosen filter.
		filter.setItemChecked(filterId, true);
		
		//Closes the filter list when tapping outside of it
		fillterLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the backdrop while the filter is open unchecks the filter button and
				// plays the slide-up animation. Its end listener then hides both the list and the
				// backdrop.
				boolean action=true;
				if(filter.getVisibility()==View.VISIBLE){
					if(filterBtn.isChecked()){
						filterBtn.setChecked(false);			
						}
					StartFilterAnimations(action);
				}
			}
		});
		
		filter.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// A fetch starts only when the tapped row differs from filterId, so picking the
				// active filter again just closes the list. Any exception from creating or
				// starting the task is swallowed.
				if(position==0&&filterId!=position){filterId=position;
				filterBtn.setText("All Offers");
				try {
					getLikedFacebookOffers = new GetLikedFacebookOffers(
							activity, context, likedFacebookOffersList);
					getLikedFacebookOffers
							.execute(user.getUserId(), "All");
				} catch (Exception e) {
				}

				}
				
				else if(position==1&&filterId!=position){
					filterId=position;
					filterBtn.setText("Expiring");
					try {
						
						getLikedFacebookOffers = new GetLikedFacebookOffers(
								activity, context, likedFacebookOffersList);
						getLikedFacebookOffers
								.execute(user.getUserId(), "Expiring");
					} catch (Exception e) {
					}
				}
				
				// Flips the button's checked state whichever row was tapped, then hides the list
				// at once before the slide-up runs.
				if(filterBtn.isChecked())
					filterBtn.setChecked(false);
				else
					filterBtn.setChecked(true);
				filter.setVisibility(View.GONE);
				StartFilterAnimations(true);
				
			}});
		
		filter.setAdapter(dataAdapter);
		
		filterBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Toggles the dropdown. When it is hidden, the list and backdrop are shown and
				// slide down; when it is visible, the list is hidden and slides up.
				if(filter.getVisibility()==View.GONE){
					filter.setVisibility(View.VISIBLE);
		
			fillterLayout.setVisibility(View.VISIBLE);
			StartFilterAnimations(false);
			}
			else{
				if(filter.getVisibility()==View.VISIBLE){
			filter.setVisibility(View.GONE);
			StartFilterAnimations(true);
				}
			
			}
	}});
		
		refresh = (Button) findViewById(R.id.refresh);
		
		refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Runs the fetch again for the current filterId without changing the selection.
				getDataFromFilter();
			}	
		});
		
		likedFacebookOffersList.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
					// Any touch on the offers list forces the filter button checked and closes an
					// open dropdown. Returning false lets the list still handle its own scrolling
					// and clicks.
					if(!filterBtn.isChecked())
					filterBtn.setChecked(true);
					if(filter.getVisibility()==View.VISIBLE){
						filter.setVisibility(View.GONE);
				StartFilterAnimations(true);
				}
				return false;
				
				
				
			}
		});

		getDataFromFilter();
	}
	
	private void getDataFromFilter(){
		// Re-marks the filter row and button label for filterId before fetching. Any filterId
		// other than 0 or 1 fetches nothing.
		if(filterId==0){try{
			filter.setItemChecked(filterId, true);
			filterBtn.setText("All Offers");

		}catch(Exception e){Log.d("LikedOffers ", e.getMessage());return;}
		try {
			getLikedFacebookOffers = new GetLikedFacebookOffers(
					activity, context, likedFacebookOffersList);
			getLikedFacebookOffers
					.execute(user.getUserId(), "All");
		} catch (Exception e) {
		}
		}
		else if(filterId==1){
			filter.setItemChecked(filterId, true);
			filterBtn.setText("Expiring");

			try {
				getLikedFacebookOffers = new GetLikedFacebookOffers(
						activity, context, likedFacebookOffersList);
				getLikedFacebookOffers
						.execute(user.getUserId(), "Expiring");
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * When action is true, it loads filter_animation_up and, when that ends, sets the list GONE
	 * and the backdrop INVISIBLE. When false, it loads filter_animation_down and leaves visibility
	 * as the caller set it.
	 */
	private void StartFilterAnimations(boolean action ){//true for up and false for down 
		
		final RelativeLayout filterLayout=(RelativeLayout)findViewById(R.id.filterLayout);
	
		// Clears any running animation on both views before the new one starts, so a quick
		// re-toggle does not overlap animations.
		filterLayout.clearAnimation();
		filter.clearAnimation();
		
		Animation animation;
		if(action)
			animation = AnimationUtils.loadAnimation(LikedFacebookOffersView.this,
	        	R.anim.filter_animation_up);
		else{
			 animation = AnimationUtils.loadAnimation(LikedFacebookOffersView.this,
		        	R.anim.filter_animation_down);
		}
		animation.reset();
		filter.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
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
	 * Takes params[0] as the user id and params[1] as the filter string, "All" or "Expiring". It
	 * keeps its own references to the activity, context and list view it fills.
	 */
	private class GetLikedFacebookOffers extends AsyncTask<String, Void, SZParsedResponse<ArrayList<FacebookOffer>>> {
		private Activity activity = null;
		private Context context = null;
		private ListView likedFacebookOffersList = null;
		/**
		 * Set in doInBackground and read in onPostExecute, both to choose the empty-list title and
		 * to pass to the adapter.
		 */
		private String filterType = "";

		public GetLikedFacebookOffers(Activity activity, Context context, ListView likedFacebookOffersList) {
			this.activity = activity;
			this.context = context;
			this.likedFacebookOffersList = likedFacebookOffersList;
		}

		@Override
		protected void onPreExecute() {
			SZLoader.SZCustomDialogShow(activity, context, 
					(ViewGroup) activity.findViewById(R.id.layout_root));
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			SZLoader.SZLoaderHide();
			super.onCancelled();
		}

		@Override
		protected SZParsedResponse<ArrayList<FacebookOffer>> doInBackground(String... params) {
			SZResponse response;
			// Chooses the location sent with the request. If the stored LAT and LNG are both 0.0,
			// it uses SelletraController's current location with ConstantData.RADIUS, or 0.0, 0.0
			// and radius 0 when there is none. Otherwise it sends the stored coordinates. Every
			// request asks for page 1 of OFFERS_REQUEST_LIMIT items.
			if(ConstantData.LAT == 0.0 && ConstantData.LNG == 0.0){
			if(SelletraController.getLocation() != null)
				response = GetConnectionAdapter
					.executeLikedOffers(params[0], 1, ConstantData.OFFERS_REQUEST_LIMIT, params[1], SelletraController.getLocation().getLatitude(), SelletraController.getLocation().getLongitude(), ConstantData.RADIUS);
			else
				response = GetConnectionAdapter
				.executeLikedOffers(params[0], 1, ConstantData.OFFERS_REQUEST_LIMIT, params[1], 0.0, 0.0, 0);
			}else
				response = GetConnectionAdapter
				.executeLikedOffers(params[0], 1, ConstantData.OFFERS_REQUEST_LIMIT, params[1], ConstantData.LAT, ConstantData.LNG, ConstantData.RADIUS);
			filterType = params[1];
			SZParsedResponse<ArrayList<FacebookOffer>> parsedResponse = SZResponseParser
				.parseUserClaimedOfferData(response);
			if (parsedResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
				ArrayList<FacebookOffer> offers = parsedResponse.getData();
				for (FacebookOffer offer: offers) {
					// Builds each sender's picture by putting the sender's Facebook id into the
					// square-picture URL template.
					offer.getFrom().setPicture("https://graph.facebook.com/{Facebook-Id}/picture?type=square"
							.replace("{Facebook-Id}", offer.getFrom().getFacebookId()));
				}
				// A full page gets a sentinel entry appended whose id marks a load-more row. For
				// example, with a limit of 20, returning 20 offers yields 21 rows.
				if (offers.size() >= ConstantData.OFFERS_REQUEST_LIMIT) {
					FacebookOffer moreCellData = new FacebookOffer();
					moreCellData.setId("load-more-posts-matching-my-shopping-list");
					offers.add(moreCellData);
				}
				parsedResponse.setData(offers);
				return parsedResponse;
			} else if(response.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND){
				parsedResponse.setData(new ArrayList<FacebookOffer>());
			}
			return parsedResponse;
		}

		@Override
		protected void onPostExecute(SZParsedResponse<ArrayList<FacebookOffer>> response) {
			ArrayList<FacebookOffer> result = null;
			if (response != null) {
				result = response.getData();
			}
			SZLoader.SZLoaderHide();
			// Null data shows ErrorConnectionAdapter. An empty list shows a single
			// "empty-offer-cell" row titled according to filterType. Any other result shows the
			// offers.
			if (result == null) {
				ErrorConnectionAdapter adapter = new ErrorConnectionAdapter(context);
				likedFacebookOffersList.setAdapter(adapter);
			} else if (result.size() == 0) {
				FacebookOffer emptyOfferToAdd = new FacebookOffer();
				emptyOfferToAdd.setId("empty-offer-cell");
				
				if(filterType.equals("All"))
					emptyOfferToAdd.setTitle("No Saved Offers");
				else
					emptyOfferToAdd.setTitle("No expiring offers");
				
				result.add(emptyOfferToAdd);
				LikedOffersAdapter adapter = new LikedOffersAdapter(activity, context, result);
				likedFacebookOffersList.setAdapter(adapter);
			} else {
				LikedOffersAdapter adapter = new LikedOffersAdapter(activity, context, result);
				// The size here includes any load-more sentinel. For example, with a limit of 20,
				// 20 offers become 21 rows, which sets next page 2. 15 offers set -1, meaning
				// there is no next page.
				if ( result.size() < ConstantData.OFFERS_REQUEST_LIMIT) {
					adapter.setPageNumber(-1);
				} else
					adapter.setPageNumber(2);
				adapter.setFilterType(filterType);
				likedFacebookOffersList.setAdapter(adapter);
			}
			super.onPostExecute(response);
		}

	}

	@Override
	public void onBackPressed() {
		// Cancels an unfinished fetch and hides the loader before leaving the screen.
		if (getLikedFacebookOffers != null
				&& getLikedFacebookOffers.getStatus() != AsyncTask.Status.FINISHED) {
			getLikedFacebookOffers.cancel(true);
		}
		SZLoader.SZLoaderHide();
		super.onBackPressed();
		// When this activity is hosted inside a parent activity, the slide-out transition must be
		// set on the parent for it to take effect.
		if (activity.getParent() == null) {
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		} else {
			activity.getParent().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
	}

}
