/*
 * Lists offers near the user in a ListView, found by a chain of search tasks that widen the search
 * one level at a time, with a 30-second window from requestStart deciding most branches.
 * getNearbyOfferData starts a level-1 GetNearbyFacebookOffers task. When a task finishes it fills
 * the list, shows a placeholder cell, or merges deeper results into resultToAdd, and it usually
 * starts the next level through requestNewLevel. Level-1 results are grouped by owner, sorted and
 * split into all, eats, shop, services and other lists by keyword sets loaded from resources, with
 * per-category counters shown in a sliding drawer. Radio buttons in that drawer swap the shared
 * adapter's categories, the refresh button restarts from level 1, and each batch of results is
 * also reported to the server from a separate task.
 */
package com.selletra.android.nearby.offers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;
import android.widget.Toast;

import com.selletra.android.connection.PostConnectionAdapter;
import com.selletra.android.connection.PutConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.FeedBackPagesToSZ;
import com.selletra.android.data.models.PlacesWithExpirationDate;
import com.selletra.android.listadapter.ErrorConnectionAdapter;
import com.selletra.android.listadapter.NearbyFacebookOffersAdapter;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.requests.GsonRequestsGenerator;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.SZGoogleAnalytics;
import com.selletra.android.utils.SZLoadingViewController;
import com.selletra.android.utils.SZSharedPreferences;
import com.selletra.android.utils.SelletraLogut;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class NearbyFacebookOffersView extends Activity {

	private ListView nearbyFacebookOffersList = null;
	private Button refresh = null;
	private TextView newOffersFound = null;
	private ProgressBar extendingSearchSpinner = null;
	private EditText searchText = null;
	/**
	 * Both activity and context are set to this instance in onCreate and passed to every task and
	 * adapter built here.
	 */
	private Activity activity = null;
	private Context context = null;
	private SelletraUser user = null;
	/**
	 * Time in milliseconds of the last getNearbyOfferData call; isTimefinished measures the
	 * 30-second window from it, so a refresh also resets the window for tasks already in the
	 * chain.
	 */
	private long requestStart = 0;
	private TextView numberOfNewOffers = null;
	private RelativeLayout newOffersLayout = null;
	private RelativeLayout categoriesLayout = null;
	/**
	 * The adapter shared by the tasks and the category listener. initeCategoriesListViews,
	 * showExtendingView and showEmptyView replace it, while showEmptyCategoryView and category
	 * clicks only call setCategories on the current one.
	 */
	private NearbyFacebookOffersAdapter adapter = null;
	/**
	 * Set when level 1 came back empty inside the window, so the next deeper level that finds
	 * offers replaces the placeholder list instead of raising the new-offers banner.
	 */
	private boolean isFromEmpty = false;
	/**
	 * Offers from deeper levels that match nothing in allOffers or in this list by owner id or
	 * offer id. It is emptied in getNearbyOfferData and after being shown.
	 */
	private ArrayList<FacebookOffer> resultToAdd = new ArrayList<FacebookOffer>();
	private RadioButton all = null;
	private RadioButton eats = null;
	private RadioButton shop = null;
	private RadioButton services = null;
	private RadioButton other = null;
	private OnClickListener categories = null;
	/**
	 * allOffers holds the grouped level-1 offers, and later merges prepend to it; the other four
	 * lists split the same offers by keyword, with each offer placed in exactly one of them.
	 */
	private ArrayList<FacebookOffer> allOffers = null;
	private ArrayList<FacebookOffer> eatsOffers = null;
	private ArrayList<FacebookOffer> shopOffers = null;
	private ArrayList<FacebookOffer> servicesOffers = null;
	private ArrayList<FacebookOffer> otherOffers = null;
	/**
	 * Lowercased keyword sets used by prepareCategoriesLists to match an offer's type or category.
	 */
	Set<String> eatsKeyWorlds = new HashSet<String>();
	Set<String> shopKeyWorlds = new HashSet<String>();
	Set<String> servicesKeyWorlds = new HashSet<String>();
	private TextView allCount = null;
	private TextView allTitle = null;
	private TextView eatsCount = null;
	private TextView eatsTitle = null;
	private TextView shopCount = null;
	private TextView shopTitle = null;
	private TextView servicesCount = null;
	private TextView servicesTitle = null;
	private TextView otherCount = null;
	private TextView otherTitle = null;
	private SlidingDrawer slider = null;
	private CheckBox handler = null;
	/**
	 * Set by the refresh button. While it is true, prepareCategoriesLists replaces the category
	 * lists instead of prepending to them; setAdapter clears it.
	 */
	public boolean isFromRefresh = false;
	/**
	 * Sums of getOfferCount for each category. prepareCategoriesLists only adds to them, and
	 * initeCouters is the only place that zeroes them.
	 */
	private int allCounter = 0;
	private int eatsCounter = 0;
	private int shopCounter = 0;
	private int servicesCounter = 0;
	private int otherCounter = 0;
	private RelativeLayout header;
	/**
	 * The newest task in the chain. requestNewLevel overwrites it with each new task, so
	 * getNearbyOfferData cancels only the latest one.
	 */
	public static GetNearbyFacebookOffers getNearbyFacebookOffers = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nearby_facebook_offers);
		SZGoogleAnalytics.trackActivity(this.getString(R.string.nearby_offers_view));
		// When no user is stored, a SelletraLogut is created, yet setup below still runs.
		user = SZSharedPreferences.getSelletraUser("selletra-user", null);
		context = this;
		activity = this;
		initeCategoriesKeyWorkds();
		if(user == null){
			new SelletraLogut(this);
		}
		// initeUI has to run before addListenersToCompounents and getNearbyOfferData, because both
		// use the views it looks up, for example newOffersLayout.
		initeCouters();
		initeUI();
		addListenersToCompounents();
		getNearbyOfferData();
	}
	
	/**
	 * Shows the tooltip toast at most once: the preference is turned off right after showing, so
	 * later calls do nothing. The toast is placed 24 by 124 pixels from the top-left.
	 */
	private void showToolTip() {
	       if (SZSharedPreferences.isShowTooltip()) {
		       LayoutInflater inflater = getLayoutInflater();
		       View layout = inflater.inflate(R.layout.tool_tip_layout_nearby_view, (ViewGroup) findViewById(R.id.toast_layout_root));
		       Toast toast = new Toast(getApplicationContext());
		       toast.setDuration(Toast.LENGTH_LONG);
		       toast.setView(layout);
		       toast.setGravity(Gravity.TOP| Gravity.LEFT, 24, 124);
		       toast.show();
		       SZSharedPreferences.putShowTooltip(false);
	       }
	}

	/**
	 * Attaches drawer, list, search, header and refresh listeners to the views found by initeUI.
	 */
	private void addListenersToCompounents() {
		slider.setOnDrawerCloseListener(sliderOnDrawerCloseListener);
		slider.setOnDrawerOpenListener(sliderOnDrawerOpenListener);
		categoriesLayout.setOnClickListener(categoriesLayoutOnClickListener);
		nearbyFacebookOffersList.setFastScrollEnabled(true);
		nearbyFacebookOffersList.setOnTouchListener(nearbyFacebookOffersListTouchListener );
		searchText.setClickable(true);
		searchText.setOnClickListener(searchTextOnClickListener);
		// The header listener returns true, so touches on the header are consumed there.
		header.setOnTouchListener(headerTouchListener);
		refresh.setOnClickListener(refreshOnClickListener);
	}

	private void initeUI() {
		extendingSearchSpinner = (ProgressBar) findViewById(R.id.extending_search_spinner);
		categoriesLayout = (RelativeLayout) findViewById(R.id.categoriesLayout);
		slider = (SlidingDrawer) findViewById(R.id.slidingDrawer1);
		handler = (CheckBox) findViewById(R.id.handle);
		nearbyFacebookOffersList = (ListView) findViewById(R.id.nearby_facebook_offers_list);
		refresh = (Button) findViewById(R.id.refresh);
		newOffersFound = (TextView) findViewById(R.id.new_offers_label);
		numberOfNewOffers = (TextView) findViewById(R.id.number_of_new_offers);
		newOffersLayout = (RelativeLayout) findViewById(R.id.new_offers_layout);
		searchText = (EditText) findViewById(R.id.search);
		header = (RelativeLayout) findViewById(R.id.header);
		all = (RadioButton)findViewById(R.id.all);
		eats = (RadioButton)findViewById(R.id.eats);
		shop = (RadioButton)findViewById(R.id.shop);
		services = (RadioButton)findViewById(R.id.services);
		other = (RadioButton)findViewById(R.id.other);
		// The category radios stay disabled until preInitCategoriesListView enables them once
		// results are shown.
		all.setEnabled(false);
		all.setClickable(false);
		eats.setEnabled(false);
		eats.setClickable(false);
		shop.setEnabled(false);
		shop.setClickable(false);
		services.setEnabled(false);
		services.setClickable(false);
		other.setEnabled(false);
		other.setClickable(false);
	}
	
	/**
	 * Called at start-up and by refresh so that prepareCategoriesLists counts from zero again.
	 */
	private void initeCouters() {
		allCounter = 0;
		eatsCounter = 0;
		shopCounter = 0;
		servicesCounter = 0;
		otherCounter = 0;
	}

	private void initeCategoriesKeyWorkds() {
		String[] eatsKeyWorldsList = getResources().getStringArray(R.array.eats_key_worlds);
		String[] shopKeyWorldsList = getResources().getStringArray(R.array.shop_key_worlds);
		String[] servicesKeyWorldsList = getResources().getStringArray(R.array.services_key_worlds);
		// Keywords are lowercased, and the offer's type and category are compared with contains as
		// they are, so only lowercase values can match.
		for (String toAdd : eatsKeyWorldsList) {
			eatsKeyWorlds.add(toAdd.toLowerCase());
		}
		for (String toAdd : shopKeyWorldsList) {
			shopKeyWorlds.add(toAdd.toLowerCase());
		}
		for (String toAdd : servicesKeyWorldsList) {
			servicesKeyWorlds.add(toAdd.toLowerCase());
		}
	}

	/** 
	 * this method used to get the nearby offers data.
	 */
	private void getNearbyOfferData() {
		// Cancels a search still running, resets the 30-second window, hides any banner and drops
		// pending offers before starting again at level 1. The task is stored in a public static
		// field so it can be reached from outside this instance.
		try {
			// Cancelling only the stored task leaves earlier tasks running, but the restart resets
			// requestStart and resultToAdd, which they share.
			if(getNearbyFacebookOffers != null){
				getNearbyFacebookOffers.cancel(true);
			}
			requestStart = System.currentTimeMillis();
			if(newOffersLayout.getVisibility() == View.VISIBLE){
				newOffersLayout.setVisibility(View.INVISIBLE);
			}
			resultToAdd = new ArrayList<FacebookOffer>();
			isFromEmpty = false;
			getNearbyFacebookOffers = new GetNearbyFacebookOffers(activity, context, nearbyFacebookOffersList);
			// The text "1" is parsed back to level 1 in doInBackground.
			getNearbyFacebookOffers.execute("1");
		} catch (Exception e) {
			Log.e("selletra", e.getMessage(), e);
		}
	}
	
	/*###################################
	 * ###################################
	 * ___________start-inner-class_______
	 * ###################################
	 * ###################################
	 */
	
	public class GetNearbyFacebookOffers extends AsyncTask<String,Void,ArrayList<FacebookOffer>>{
		
		/**
		 * The loader is created by a level-1 task in startLoader and copied to each deeper task by
		 * requestNewLevel.
		 */
		private SZLoadingViewController szLoadingViewController;
		private ListView nearbyFacebookOffersList = null;
		private NearbyFacebookOffersSearch search = null;
		/**
		 * Defaults to 1. requestNewLevel sets it before execute, so onPreExecute already sees the
		 * deeper level.
		 */
		private int level = 1;
		private Activity activity;
		private Context context;
		
		/**
		 * Only stores references; the search object is created lazily in doInBackground.
		 */
		public GetNearbyFacebookOffers(Activity activity,Context context,ListView nearbyFacebookOffersList){
			this.activity = activity;
			this.context = context;
			this.nearbyFacebookOffersList = nearbyFacebookOffersList;
		}

		@Override
		protected void onPreExecute() {
			// The spinner and loader are started only for the first level; deeper tasks reuse the
			// loader handed over by requestNewLevel.
			if(level == 1){
				extendingSearchSpinner.setVisibility(View.VISIBLE);
				startLoader();
			}
			super.onPreExecute();
		}
		
		/**
		 * Relies on szLoadingViewController having been set, either by startLoader or by
		 * requestNewLevel.
		 */
		private void finishLoader(){
			szLoadingViewController.finishLoader();
		}
		
		/**
		 * Creates the controller once per task, and any exception from the animation start is
		 * swallowed.
		 */
		private void startLoader(){
			if(szLoadingViewController == null){
				szLoadingViewController = new SZLoadingViewController(activity);
			}
			try {
				szLoadingViewController.startLoaderAnimation();
			} catch (Exception e) {}
		}

		@Override
		protected ArrayList<FacebookOffer> doInBackground(String...params) {
			ArrayList<FacebookOffer> resultToReturn = null;
			// The level comes from the parameter text, for example "3" gives level 3; text that is
			// not a number makes parseInt throw.
			if(params[0] != null){
				level = Integer.parseInt(params[0]);
			}
			if(search == null){
				search = new NearbyFacebookOffersSearch();
			}
			// LAT and LNG both at zero means no fixed coordinates, so the device location is used.
			// With no location the result is null, which level 1 shows as a connection error. The
			// last two search arguments are fixed at 0 and 100.
			if(ConstantData.LAT == 0 && ConstantData.LNG == 0){
				if(SelletraController.getLocation() != null){
					resultToReturn = search.getNearbyFacebookOffers(params[0],null, SelletraController.getLocation().getLatitude(), SelletraController.getLocation().getLongitude(), level, 0, 100);
				}else{
					resultToReturn = null;
				}
			}else{
				resultToReturn = search.getNearbyFacebookOffers(params[0],null, ConstantData.LAT, ConstantData.LNG, level, 0, 100);
			}
			// Only the first level is grouped, sorted and categorised here, unless a refresh has
			// cancelled it. Deeper levels go through setResultToAdd in onPostExecute instead.
			if(resultToReturn != null && level == 1 && !isCancelled()){
				// Feedback is sent before grouping, so it reports every raw offer: 5 offers from 2
				// owners report a count of 5.
				sendPagesFeedBackToSZ(resultToReturn);
				resultToReturn = prepareGroupingOffers(resultToReturn);
				Collections.sort(resultToReturn);
				prepareCategoriesLists(resultToReturn);
			}
			return resultToReturn;
		}
		
		@Override
		protected void onPostExecute(ArrayList<FacebookOffer> result) {
			// The main branch runs unless the task is both cancelled and past the 30-second
			// window; a task cancelled within the window still updates the views.
			if(!isCancelled() || !isTimefinished()){
				if(result != null && result.size() > 0){
					showToolTip();
				}
				if(level == 1){
					// A null level-1 result means the search could not run, and the list gets the
					// error adapter.
					if(result == null){
						ErrorConnectionAdapter adapter = new ErrorConnectionAdapter(context);
						nearbyFacebookOffersList.setAdapter(adapter);
						finishLoader();
					}else if(result.isEmpty()){
						// Inside the window, an empty first level shows the extending cell and
						// asks for the next level, marking isFromEmpty so the first offers found
						// replace that cell.
						if(!isTimefinished()){
							showExtendingView(getString(R.string.extendig_search));
							requestNewLevel();
							isFromEmpty = true;
						}else{
							extendingSearchSpinner.setVisibility(View.INVISIBLE);
							showEmptyView(getString(R.string.empty_nearby_message));
							finishLoader();
						}
					}else{
						// The loader layout is only hidden here, because setAdapter may chain
						// further levels.
						setAdapter(result);
						szLoadingViewController.getLoaderLayout().setVisibility(View.INVISIBLE);
					}
				}else{
					// New offers are merged before the raw result is reported, so resultToAdd
					// holds only offers not seen before.
					setResultToAdd(result);
					sendPagesFeedBackToSZ(result);
					// The three branches cover empty before, empty still searching, and not empty
					// still searching. When the window has passed without isFromEmpty, nothing is
					// chained and the time check below stops the loader.
					if(result != null && resultToAdd.isEmpty()){
						if(isFromEmpty && isTimefinished()){
							extendingSearchSpinner.setVisibility(View.INVISIBLE);
							showEmptyView(getString(R.string.empty_nearby_message));
							isFromEmpty = false;
							finishLoader();
						}else if(isFromEmpty && !isTimefinished()){
							requestNewLevel();
						}else if(!isFromEmpty && !isTimefinished()){
							requestNewLevel();
							finishLoader();
						}
					}else if(result != null && !resultToAdd.isEmpty()){
						// After an empty start, the new offers are categorised and the list is
						// rebuilt from the category lists; otherwise they wait behind the banner.
						if(isFromEmpty){
							prepareCategoriesLists(resultToAdd);
							setAdapter(result);
							isFromEmpty = false;
							resultToAdd = new ArrayList<FacebookOffer>();
						}else{
							showNewOffersFounded(result);
						}
						finishLoader();
					}
				}
				// Once the window has passed, the loader and spinner are stopped whatever branch
				// ran above.
				if(isTimefinished()){
					finishLoader();
					extendingSearchSpinner.setVisibility(View.INVISIBLE);
				}
			}else{
				finishLoader();
				extendingSearchSpinner.setVisibility(View.INVISIBLE);
			}
			super.onPostExecute(result);
		}
		
		/**
		 * Rebuilds the radios, counters and adapter from the category lists through
		 * initeCategoriesListViews. After a refresh it also reapplies the list of whichever radio
		 * reads checked and scrolls to the top.
		 */
		private void setAdapter(ArrayList<FacebookOffer> result){
			initeCategoriesListViews();
			if(isFromRefresh){
				isFromRefresh = false;
				if(all.isChecked()){
					if(allOffers.size() > 0){
						adapter.setCategories(allOffers);
						adapter.notifyDataSetChanged();
					}else{
						showEmptyCategoryView(getString(R.string.empty_nearby_message));
					}
				} else if(eats.isChecked()){
					if(eatsOffers.size() > 0){
						adapter.setCategories(eatsOffers);
						adapter.notifyDataSetChanged();
					}else{
						showEmptyCategoryView(getString(R.string.empty_eats_nearby_message));
					}
				}else if(shop.isChecked()){
					if(shopOffers.size() > 0){
						adapter.setCategories(shopOffers);
						adapter.notifyDataSetChanged();
					}else{
						showEmptyCategoryView(getString(R.string.empty_shop_nearby_message));
					}
				}else if(services.isChecked()){
					if(servicesOffers.size() > 0){
						adapter.setCategories(servicesOffers);
						adapter.notifyDataSetChanged();
					}else{
						showEmptyCategoryView(getString(R.string.empty_services_nearby_message));
					}
				}else if(other.isChecked()){
					if(otherOffers.size() > 0){
						adapter.setCategories(otherOffers);
						adapter.notifyDataSetChanged();
					}else{
						showEmptyCategoryView(getString(R.string.empty_other_nearby_message));
					}
				}
				nearbyFacebookOffersList.scrollTo(0, 0);
				nearbyFacebookOffersList.setSelection(0);
				slider.close();
			}
			// The next level is requested only while the window is open.
			if(!isTimefinished()){
				requestNewLevel();
			}
			// The drawer is opened to show the categories and closed after 5000 ms;
			// java.util.Timer runs its task on its own thread, so the close is posted with
			// runOnUiThread.
			slider.open();
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					NearbyFacebookOffersView.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							slider.close();
						}
					});
				}
			}, 5000);
		}

		/**
		 * Works in two modes. If allOffers exists and this is not a refresh, the result is
		 * prepended to allOffers and appended to the category lists, which are created if null.
		 * Otherwise all five lists are replaced. Eats is tested first, then shop, then services: a
		 * type found in the eats set and a category found in the shop set count as eats. For
		 * example, offers with counts 3 and 1, the first in shop and the second unmatched, add 4
		 * to all, 3 to shop and 1 to other.
		 */
		private void prepareCategoriesLists(ArrayList<FacebookOffer> result) {
			if(result != null){
				if(allOffers != null && !isFromRefresh){
					if(eatsOffers == null){
						eatsOffers = new ArrayList<FacebookOffer>();
					}
					if(shopOffers == null){
						shopOffers = new ArrayList<FacebookOffer>();
					}
					if(servicesOffers == null){
						servicesOffers = new ArrayList<FacebookOffer>();
					}
					if(otherOffers == null){
						otherOffers = new ArrayList<FacebookOffer>();
					}
					allOffers.addAll(0, result);
				}else{
					allOffers = result;
					eatsOffers = new ArrayList<FacebookOffer>();
					shopOffers = new ArrayList<FacebookOffer>();
					servicesOffers = new ArrayList<FacebookOffer>();
					otherOffers = new ArrayList<FacebookOffer>();
				}
				for(FacebookOffer offer : result){
					if(offer != null){
						allCounter += offer.getFrom().getOfferCount();
						if(eatsKeyWorlds.contains(offer.getFrom().getType()) || eatsKeyWorlds.contains(offer.getFrom().getCategoty())){
							eatsOffers.add(offer);
							eatsCounter += offer.getFrom().getOfferCount();
						} else if(shopKeyWorlds.contains(offer.getFrom().getType()) || shopKeyWorlds.contains(offer.getFrom().getCategoty())){
							shopOffers.add(offer);
							shopCounter += offer.getFrom().getOfferCount();
						}else if(servicesKeyWorlds.contains(offer.getFrom().getType()) || servicesKeyWorlds.contains(offer.getFrom().getCategoty())){
							servicesOffers.add(offer);
							servicesCounter += offer.getFrom().getOfferCount();
						}else{
							otherOffers.add(offer);
							otherCounter += offer.getFrom().getOfferCount();
						}
					}
				}
			}
		}
		
		/**
		 * Groups offers by owner id and keeps one offer per owner, the first in input order, with
		 * its count set to the group size. For example A1, A2, B1 give A1 with count 2 and B1 with
		 * count 1. An owner whose first offer has no getFrom is dropped entirely. The order of the
		 * output follows HashMap iteration, which is why callers sort it.
		 */
		private ArrayList<FacebookOffer> prepareGroupingOffers(ArrayList<FacebookOffer> result){
			HashMap<String, ArrayList<FacebookOffer>> group = new HashMap<String, ArrayList<FacebookOffer>>();
			for(FacebookOffer offer : result){
				if(!group.containsKey(offer.getOwnerFacebookId())){
					group.put(offer.getOwnerFacebookId(), new ArrayList<FacebookOffer>());
				}
			}
			for(FacebookOffer offer : result){
				group.get(offer.getOwnerFacebookId()).add(offer);
			}
			ArrayList<FacebookOffer> toReturn = new ArrayList<FacebookOffer>();
			for(String key : group.keySet()){
				ArrayList<FacebookOffer> toGet = group.get(key);
				if(toGet.get(0).getFrom() !=null){
					toGet.get(0).getFrom().setOfferCount(toGet.size());
					toReturn.add(toGet.get(0));
				}
			}
			return toReturn;
		}

		/**
		 * Groups and sorts the pending offers, prepends them to the category lists, refreshes
		 * counters and radio state, and hands the new offers to the adapter through setDataToFill
		 * before emptying resultToAdd.
		 */
		private void showNewOffersOnEmptyView(List<FacebookOffer> offers) {
			resultToAdd = prepareGroupingOffers(resultToAdd);
			Collections.sort(resultToAdd);
			prepareCategoriesLists(resultToAdd);
			updateCategoriresCounters();
			preInitCategoriesListView();
			adapter.setCategories(allOffers);
			adapter.setDataToFill(resultToAdd);
			adapter.notifyDataSetChanged();
			resultToAdd = new ArrayList<FacebookOffer>();
		}
		
		/**
		 * When the adapter already holds new-offer data, the pending offers wait behind a banner.
		 * Otherwise they are merged at once. Either way the next level is requested, with no time
		 * check.
		 */
		private void showNewOffersFounded(final ArrayList<FacebookOffer> result) {
			if(adapter.getDataToFill() != null && adapter.getDataToFill().size() != 0){
				// The banner shows the pending count at this moment; the click merges whatever
				// resultToAdd holds at click time.
				numberOfNewOffers.setText(String.valueOf(resultToAdd.size()));
				newOffersLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						adapter.setAddBackgroundColorToCell(true);
						showNewOffersOnEmptyView(result);
						nearbyFacebookOffersList.setSelectionAfterHeaderView();
						// true plays the up animation, which hides the banner when it ends; the
						// highlight added above is removed after 5000 ms.
						StartNewOffersFoundAnimations(true);
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								if(adapter != null){
									NearbyFacebookOffersView.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											adapter.setAddBackgroundColorToCell(false);
											adapter.notifyDataSetChanged();
										}
									});
								}
							}
						}, 5000);
					}
				});
				// The banner is animated in only when it is not already visible, so repeated finds
				// update the count without replaying the animation.
				if(newOffersLayout.getVisibility() != View.VISIBLE){
					newOffersLayout.setVisibility(View.VISIBLE);
					newOffersFound.setVisibility(View.VISIBLE);
					StartNewOffersFoundAnimations(false);
				}
			}else{
				showNewOffersOnEmptyView(result);
			}
			requestNewLevel();
		}
		
		/**
		 * Chains the search outward. The level is bumped on this task and handed, with the loader,
		 * to a new task, which also parses it from the text in doInBackground. The static field is
		 * then set to the newest task.
		 */
		private void requestNewLevel(){
			level++;
			getNearbyFacebookOffers = new GetNearbyFacebookOffers(activity, context, nearbyFacebookOffersList);
			getNearbyFacebookOffers.level = level;
			// Without this copy, finishLoader on a deeper task would find no controller, since
			// onPreExecute creates one only at level 1.
			getNearbyFacebookOffers.szLoadingViewController = szLoadingViewController;
			getNearbyFacebookOffers.execute(String.valueOf(level));
		}
		
		/**
		 * Replaces the adapter with a single placeholder cell, marked by its id and titled with
		 * the message. It differs from showEmptyView only in passing true to setFromEmpty.
		 */
		private void showExtendingView(String message) {
			FacebookOffer emptyOfferToAdd = new FacebookOffer();
			emptyOfferToAdd.setId("empty-offer-cell");
			emptyOfferToAdd.setTitle(message);
			ArrayList<FacebookOffer> result = new ArrayList<FacebookOffer>();
			result.add(emptyOfferToAdd);
			adapter = new NearbyFacebookOffersAdapter(activity, context, result);
			adapter.setFromEmpty(true);
			nearbyFacebookOffersList.setAdapter(adapter);
		}
		
		private void showEmptyView(String message) {
			FacebookOffer emptyOfferToAdd = new FacebookOffer();
			emptyOfferToAdd.setId("empty-offer-cell");
			emptyOfferToAdd.setTitle(message);
			ArrayList<FacebookOffer> result = new ArrayList<FacebookOffer>();
			result.add(emptyOfferToAdd);
			adapter = new NearbyFacebookOffersAdapter(activity, context, result);
			adapter.setFromEmpty(false);
			nearbyFacebookOffersList.setAdapter(adapter);
		}
		
		/**
		 * True once more than 30000 ms have passed since requestStart: 30001 ms gives true,
		 * exactly 30000 gives false.
		 */
		private boolean isTimefinished(){
			long end = System.currentTimeMillis();
			return ((end  - requestStart) > 30000);
		}
		
		/**
		 * Each offer with a from page gets its count forced to 1 and is added only if neither its
		 * owner id nor its own id matches any offer in allOffers or resultToAdd. For example an
		 * offer with a new id from an owner already in allOffers is skipped. allOffers is created
		 * empty if absent.
		 */
		public void setResultToAdd(ArrayList<FacebookOffer> result){
			if(result != null){
				for (FacebookOffer offer : result) {
					if (offer.getFrom() != null) {
						offer.getFrom().setOfferCount(1);
						boolean isNew = true;
						if (allOffers == null) {
							allOffers = new ArrayList<FacebookOffer>();
						}
						for (FacebookOffer facebookOffer : allOffers) {
							if (offer.getOwnerFacebookId().equals(
									facebookOffer.getOwnerFacebookId())
									|| offer.getFacebookId().equals(
											facebookOffer.getFacebookId())) {
								isNew = false;
							}
						}
						for (FacebookOffer facebookOffer : resultToAdd) {
							if (offer.getOwnerFacebookId().equals(
									facebookOffer.getOwnerFacebookId())
									|| offer.getFacebookId().equals(
											facebookOffer.getFacebookId())) {
								isNew = false;
							}
						}
	
						if (isNew) {
							resultToAdd.add(offer);
						}
					}
				}
			}
		}
		
		/**
		 * In a separate task, posts a summary of the location and offer count, then puts a list of
		 * pages with expiry dates when that list is not empty. Nothing is sent if the activity is
		 * finishing, and any exception, including a null device location, is swallowed.
		 */
		private void sendPagesFeedBackToSZ(ArrayList<FacebookOffer> result) {
			new AsyncTask<ArrayList<FacebookOffer>, Void, Void>() {
				@Override
				protected Void doInBackground(ArrayList<FacebookOffer>...params) {
					try {
						if(!activity.isFinishing()){
							FeedBackPagesToSZ toSend = new FeedBackPagesToSZ();
							if(ConstantData.LAT == 0 && ConstantData.LNG == 0){
								toSend.setGeo(SelletraController.getLocation().getLatitude(), SelletraController.getLocation().getLongitude());
							}else{
								toSend.setGeo(ConstantData.LAT, ConstantData.LNG);
							}
							if (params[0] != null) {
								toSend.setOfferCount(params[0].size());
							} else {
								toSend.setOfferCount(0);
							}
							PostConnectionAdapter.executeSendFacebookPagesToSZ(GsonRequestsGenerator.buildFeedBackPagesToSZ(toSend));
							ArrayList<PlacesWithExpirationDate> pagesToSend = new ArrayList<PlacesWithExpirationDate>();
							if (params[0] != null) {
								toSend.setOfferCount(params[0].size());
								for (FacebookOffer offer : params[0]) {
									if(offer.getFrom() != null){
										PlacesWithExpirationDate placesToSend = new PlacesWithExpirationDate();
										placesToSend.setFacebook_id(offer.getFrom().getFacebookId());
										// A non-empty parent id replaces the page's own id in what
										// is sent.
										if(!offer.getFrom().getParent_id().equals("")){
											placesToSend.setFacebook_id(offer.getFrom().getParent_id());
										}
										placesToSend.setOfferExpiryDate(offer.getExpirationTime());
										pagesToSend.add(placesToSend);
									}
								}
							}
							if (pagesToSend != null && !pagesToSend.isEmpty()) {PutConnectionAdapter.executeSendFacebookNearbyPlacesToSZWithExpriationDate(GsonRequestsGenerator
										.buildPagesOffersWithExpirationDateToSZ(pagesToSend));
							}
						}
					} catch (Exception e) {
					}
					return null;
				}
			}.execute(result);
		}

	}
	
	/*###################################
	 * ###################################
	 * ___________end-inner-class_________
	 * ###################################
	 * ###################################
	 */
	
	/*###################################
	 * ###################################
	 * ___________start-animations________
	 * ###################################
	 * ###################################
	 */
	
	private void StartNewOffersFoundAnimations(final boolean action) {
		// true plays the up animation and hides the banner and label when it ends; false plays the
		// down animation and leaves the banner shown.
		Animation animation;
		// This looks up the same id as newOffersLayout, so both clears act on that view.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.new_offers_layout);
		layout.clearAnimation();
		
		if (action) {
			newOffersLayout.clearAnimation();
			animation = AnimationUtils.loadAnimation(this,R.anim.filter_animation_up);
			animation.reset();
			newOffersLayout.startAnimation(animation);
		} else {
			newOffersLayout.clearAnimation();
			animation = AnimationUtils.loadAnimation(this,R.anim.filter_animation_down);
			animation.reset();
			newOffersLayout.startAnimation(animation);
		}
		
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (action) {
						newOffersFound.setVisibility(View.GONE);
						newOffersLayout.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	/*###################################
	 * ###################################
	 * ___________end-animations__________
	 * ###################################
	 * ###################################
	 */
	
	@Override
	public void onBackPressed() {
		// When hosted in a parent, the parent handles back and the transition is applied to it;
		// on its own the activity finishes.
		if (activity.getParent() == null) {
			super.onBackPressed();
			activity.overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
		} else {
			activity.getParent().onBackPressed();
			activity.getParent().overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
		}
	}
	
	/**
	 * Enables every radio, checks all and colours it as selected. It also looks up the count and
	 * title views, so it must run before updateCategoriresCounters, which writes to those views.
	 */
	private void preInitCategoriesListView(){
		all.setEnabled(true);
		all.setClickable(true);
		all.setChecked(true);
		eats.setEnabled(true);
		eats.setClickable(true);
		shop.setEnabled(true);
		shop.setClickable(true);
		services.setEnabled(true);
		services.setClickable(true);
		other.setEnabled(true);
		other.setClickable(true);
		allCount = (TextView)findViewById(R.id.all_count);
		eatsCount = (TextView)findViewById(R.id.eats_count);
		shopCount = (TextView)findViewById(R.id.shop_count);
		servicesCount = (TextView)findViewById(R.id.services_count);
		otherCount = (TextView)findViewById(R.id.other_count);
		allTitle = (TextView)findViewById(R.id.all_title);
		eatsTitle = (TextView)findViewById(R.id.eats_title);
		shopTitle = (TextView)findViewById(R.id.shop_title);
		servicesTitle = (TextView)findViewById(R.id.services_title);
		otherTitle = (TextView)findViewById(R.id.other_title);
		int unSelectedColor = getResources().getColor(R.color.nearby_cats_unselected_text_color);
		int selectedColor = getResources().getColor(R.color.header_color);
		allTitle.setTextColor(selectedColor);
		allCount.setTextColor(selectedColor);
		eatsTitle.setTextColor(unSelectedColor);
		eatsCount.setTextColor(unSelectedColor);
		shopTitle.setTextColor(unSelectedColor);
		shopCount.setTextColor(unSelectedColor);
		servicesTitle.setTextColor(unSelectedColor);
		servicesCount.setTextColor(unSelectedColor);
		otherTitle.setTextColor(unSelectedColor);
		otherCount.setTextColor(unSelectedColor);
	}
	
	/**
	 * Builds a fresh adapter over the list of the first radio that reads checked, testing all
	 * first, and installs a new click listener on all five radios.
	 */
	private void initeCategoriesListViews() {
		final int selectedColor = getResources().getColor(R.color.header_color);
		preInitCategoriesListView();
		updateCategoriresCounters();
		if(all.isChecked()){
			allTitle.setTextColor(selectedColor);
			allCount.setTextColor(selectedColor);
			adapter = new NearbyFacebookOffersAdapter(activity, context, allOffers);
			nearbyFacebookOffersList.setAdapter(adapter);
		} else if(eats.isChecked()){
			eatsTitle.setTextColor(selectedColor);
			eatsCount.setTextColor(selectedColor);
			adapter = new NearbyFacebookOffersAdapter(activity, context, eatsOffers);
			nearbyFacebookOffersList.setAdapter(adapter);
		}else if(shop.isChecked()){
			shopTitle.setTextColor(selectedColor);
			shopCount.setTextColor(selectedColor);
			adapter = new NearbyFacebookOffersAdapter(activity, context, shopOffers);
			nearbyFacebookOffersList.setAdapter(adapter);
		}else if(services.isChecked()){
			servicesTitle.setTextColor(selectedColor);
			servicesCount.setTextColor(selectedColor);
			adapter = new NearbyFacebookOffersAdapter(activity, context, servicesOffers);
			nearbyFacebookOffersList.setAdapter(adapter);
		}else if(other.isChecked()){
			otherTitle.setTextColor(selectedColor);
			otherCount.setTextColor(selectedColor);
			adapter = new NearbyFacebookOffersAdapter(activity, context, otherOffers);
			nearbyFacebookOffersList.setAdapter(adapter);
		}
		// On each radio click, every label is reset and only the clicked, checked radio is
		// highlighted. The shared adapter then shows that list, or a placeholder when the list is
		// null or empty, and the list scrolls to the top and the drawer closes.
		categories = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int selectedColor = getResources().getColor(R.color.header_color);
				int unSelectedColor = getResources().getColor(R.color.nearby_cats_unselected_text_color);
				allTitle.setTextColor(unSelectedColor);
				allCount.setTextColor(unSelectedColor);
				eatsTitle.setTextColor(unSelectedColor);
				eatsCount.setTextColor(unSelectedColor);
				shopTitle.setTextColor(unSelectedColor);
				shopCount.setTextColor(unSelectedColor);
				servicesTitle.setTextColor(unSelectedColor);
				servicesCount.setTextColor(unSelectedColor);
				otherTitle.setTextColor(unSelectedColor);
				otherCount.setTextColor(unSelectedColor);
				if(v.equals(all) && all.isChecked()){
					allTitle.setTextColor(selectedColor);
					allCount.setTextColor(selectedColor);
					if(allOffers != null && allOffers.size() >0){
						adapter.setCategories(allOffers);
						adapter.notifyDataSetChanged();
					}else{
						showEmptyCategoryView(getString(R.string.empty_nearby_message));
					}
				}else if(v.equals(eats) && eats.isChecked()){
					eatsTitle.setTextColor(selectedColor);
					eatsCount.setTextColor(selectedColor);
					if(eatsOffers != null && eatsOffers.size() > 0){
						adapter.setCategories(eatsOffers);
						adapter.notifyDataSetChanged();
					}else{
						showEmptyCategoryView(getString(R.string.empty_eats_nearby_message));
					}
				}else if(v.equals(shop) && shop.isChecked()){
					shopTitle.setTextColor(selectedColor);
					shopCount.setTextColor(selectedColor);
					if(shopOffers != null && shopOffers.size() > 0){
						adapter.setCategories(shopOffers);
						adapter.notifyDataSetChanged();
					}else{
						showEmptyCategoryView(getString(R.string.empty_shop_nearby_message));
					}
				}else if(v.equals(other) && other.isChecked()){
					otherTitle.setTextColor(selectedColor);
					otherCount.setTextColor(selectedColor);
					if(otherOffers != null && otherOffers.size() > 0){
						adapter.setCategories(otherOffers);
						adapter.notifyDataSetChanged();
					}else{
						showEmptyCategoryView(getResources().getString(R.string.empty_other_nearby_message));
					}
				}else if(v.equals(services) && services.isChecked()){
					servicesTitle.setTextColor(selectedColor);
					servicesCount.setTextColor(selectedColor);
					if(servicesOffers != null && servicesOffers.size() > 0){
						adapter.setCategories(servicesOffers);
						adapter.notifyDataSetChanged();
					}else{
						showEmptyCategoryView(getResources().getString(R.string.empty_services_nearby_message));
					}
				}
				nearbyFacebookOffersList.scrollTo(0, 0);
				nearbyFacebookOffersList.setSelection(0);
				slider.close();
			}
		};
		all.setOnClickListener(categories);
		eats.setOnClickListener(categories);
		shop.setOnClickListener(categories);
		services.setOnClickListener(categories);
		other.setOnClickListener(categories);
	}
	
	/**
	 * Each label is the left and right resource strings around a counter; an allCounter of 7 puts
	 * "7" between them.
	 */
	private void updateCategoriresCounters() {
		allCount.setText(getString(R.string.left_pranthes) + allCounter + getString(R.string.right_pranthes));
		eatsCount.setText(getString(R.string.left_pranthes) + eatsCounter + getString(R.string.right_pranthes));
		shopCount.setText(getString(R.string.left_pranthes) + shopCounter + getString(R.string.right_pranthes));
		servicesCount.setText(getString(R.string.left_pranthes) + servicesCounter + getString(R.string.right_pranthes));
		otherCount.setText(getString(R.string.left_pranthes) + otherCounter + getString(R.string.right_pranthes));
	}
	
	/**
	 * Unlike showEmptyView, keeps the current adapter and swaps its categories to one placeholder
	 * cell, so the adapter must already exist.
	 */
	private void showEmptyCategoryView(String message) {
		FacebookOffer emptyOfferToAdd = new FacebookOffer();
		emptyOfferToAdd.setId("empty-offer-cell");
		emptyOfferToAdd.setTitle(message);
		ArrayList<FacebookOffer> result = new ArrayList<FacebookOffer>();
		result.add(emptyOfferToAdd);
		adapter.setCategories(result);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Closing the drawer unchecks its handle, clears the handle text and hides the category
	 * layout.
	 */
	SlidingDrawer.OnDrawerCloseListener sliderOnDrawerCloseListener = new SlidingDrawer.OnDrawerCloseListener() {
		@Override
		public void onDrawerClosed() {
			handler.setChecked(false);
			handler.setText("");
			categoriesLayout.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Opening the drawer checks the handle and shows the category layout.
	 */
	OnDrawerOpenListener sliderOnDrawerOpenListener = new OnDrawerOpenListener() {
		@Override
		public void onDrawerOpened() {
			handler.setChecked(true);
			categoriesLayout.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * Tapping the category layout's own background closes the drawer.
	 */
	View.OnClickListener categoriesLayoutOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			slider.close();
		}
	};
	
	/**
	 * Any touch on the list closes the drawer; returning false lets the list still scroll and
	 * handle clicks.
	 */
	View.OnTouchListener nearbyFacebookOffersListTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			slider.close();
			return false;
		}
	};
	
	/**
	 * Opens the search screen with a left slide, applied to the parent when this activity is
	 * hosted in one.
	 */
	View.OnClickListener searchTextOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			slider.close();
			Intent intent = new Intent(context, NearbyFacebookOffersSearchView.class);
			startActivity(intent);
			if (activity.getParent() == null) {
				activity.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
			} else {
				activity.getParent().overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
			}
		}
	};
	
	View.OnTouchListener headerTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};
	
	/**
	 * The flag is set and the counters are zeroed before restarting, so the level-1 result
	 * replaces the category lists and counts from zero.
	 */
	View.OnClickListener refreshOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			isFromRefresh = true;
			initeCouters();
			getNearbyOfferData();
			slider.close();
		}
	};
}
