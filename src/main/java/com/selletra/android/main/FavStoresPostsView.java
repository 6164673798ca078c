/*
 * Shows recent Facebook posts from the pages the user likes plus the stores they follow on the
 * service, listed one post per page. On create, and on each refresh, shared paging state is reset
 * and a GetLikedPagesFeed task is started. The first run loads and merges the pages by Facebook
 * id, then splits them into RequestBatch groups of up to pageSize FQL queries for the past week.
 * Each run executes one batch, chosen by pageNumber, and its onPostExecute starts the next run
 * until the batches are used up. Page 1 fills the list directly; later pages are gathered and
 * shown through a new-posts button.
 */
package com.selletra.android.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.data.models.FacebookPost;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.listadapter.ErrorConnectionAdapter;
import com.selletra.android.listadapter.FacebookPostsAdapter;
import com.selletra.android.parsers.FacebookPagesParser;
import com.selletra.android.parsers.FacebookPostsParser;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.requests.FacebookRequestsGenerator;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.FacebookUtilities;
import com.selletra.android.utils.SZLoader;
import com.selletra.android.utils.SZLoadingViewController;
import com.selletra.android.utils.SZSharedPreferences;
import com.selletra.android.utils.SelletraLogut;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FavStoresPostsView extends Activity {

	/**
	 * Static and always the latest run; requestNewPage replaces it with each chained task, and
	 * refresh and back check its status so they cancel only a running task.
	 */
	public static GetLikedPagesFeed getLikedPagesFeed = null;
	private ListView facebookPostsList = null;
	private Button refresh = null;

	private Button newPostsFound = null;
	private Activity activity = null;
	private Context context = null;
	private ProgressBar extendingSearchSpinner = null;
	private RelativeLayout newPostsLayout = null;
	private RelativeLayout header = null;

	private SelletraUser user = null;

	/**
	 * Owner page id to that page's full parsed post list; only the first post of each list reaches
	 * the screen.
	 */
	private HashMap<String, ArrayList<FacebookPost>> group = new HashMap<String, ArrayList<FacebookPost>>();

	/**
	 * 1-based index of the batch the next run executes; a run with value 1 also loads the pages
	 * and builds the batches.
	 */
	private int pageNumber = 1;
	/**
	 * Maximum number of per-page requests in one batch.
	 */
	private int pageSize = 10;
	private ArrayList<FacebookPage> pages = null;
	/**
	 * Lets duplicate followed pages be skipped and gives each post its owner page by Facebook id.
	 */
	HashMap<String, FacebookPage> pagesMap = new HashMap<String, FacebookPage>();
	/**
	 * Filled only by the page-1 run; its size decides how many chained runs follow.
	 */
	private ArrayList<RequestBatch> batches = null;
	private FacebookPostsAdapter adapter = null;
	/**
	 * Collects posts from later pages until the user taps the new-posts button. The collected
	 * posts then go ahead of the adapter's data in one step.
	 */
	private ArrayList<FacebookPost> resultToAddToAdapter = new ArrayList<FacebookPost>();

	public boolean isFromRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.fav_stores_feed_posts_view);

		user = SZSharedPreferences.getSelletraUser("selletra-user", null);
		context = this;
		activity = this;

		// A missing stored user logs the session out, and nothing is loaded for it.
		if (null == user) {
			new SelletraLogut(this);
			return;
		}

		facebookPostsList = (ListView) findViewById(R.id.facebook_posts_list);
		newPostsFound = (Button) findViewById(R.id.new_posts);
		newPostsLayout = (RelativeLayout) findViewById(R.id.new_posts_layout);
		extendingSearchSpinner = (ProgressBar) findViewById(R.id.extending_search_spinner);

		facebookPostsList.setFastScrollEnabled(true);
		refresh = (Button) findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling stops the old run from chaining more pages, because its
				// doInBackground returns null once it sees the cancel.
				if (getLikedPagesFeed.getStatus() != AsyncTask.Status.FINISHED) {
					getLikedPagesFeed.cancel(true);
					SZLoader.SZLoaderHide();
				}
				getLikedPAgesOffers();

			}
		});
		header = (RelativeLayout) findViewById(R.id.header);
		// Swallow touches so they don't reach the views beneath the header
		header.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		getLikedPAgesOffers();

	}

	/**
	 * Replaces every shared paging field before starting a new page-1 run, and hides a new-posts
	 * bar left from the previous load.
	 */
	private void getLikedPAgesOffers() {
		try {
			if (newPostsLayout.getVisibility() == View.VISIBLE)
				newPostsLayout.setVisibility(View.INVISIBLE);
			pageNumber = 1;
			pages = null;
			pagesMap = new HashMap<String, FacebookPage>();
			batches = new ArrayList<RequestBatch>();
			group = new HashMap<String, ArrayList<FacebookPost>>();
			resultToAddToAdapter = new ArrayList<FacebookPost>();
			getLikedPagesFeed = new GetLikedPagesFeed();
			getLikedPagesFeed.execute();
		} catch (Exception e) {
		}
	}

	/**
	 * With true the up animation plays and the button and its layout are hidden when it ends; with
	 * false the down animation plays and both stay visible.
	 */
	private void StartNewPostsFoundAnimations(final boolean action) {

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.new_posts_layout);
		layout.clearAnimation();
		newPostsFound.clearAnimation();

		Animation animation = null;
		if (action)
			animation = AnimationUtils.loadAnimation(this, R.anim.filter_animation_up);
		else
			animation = AnimationUtils.loadAnimation(this, R.anim.filter_animation_down);

		animation.reset();
		newPostsFound.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (action) {
					newPostsFound.setVisibility(View.GONE);
					newPostsLayout.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (SZLoader.isDialogInView())
			SZLoader.SZLoaderHide();

		// Cancelling here stops any further pages from being requested after the activity goes
		// back.
		if (getLikedPagesFeed.getStatus() != AsyncTask.Status.FINISHED) {
			getLikedPagesFeed.cancel(true);
			SZLoader.SZLoaderHide();
		}

		// Back is handled by the parent activity when there is one, and the slide transition
		// goes on it; on its own the activity handles back itself.
		if (activity.getParent() == null) {
			super.onBackPressed();
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		} else {
			getParent().onBackPressed();
			activity.getParent().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
	}

	class GetLikedPagesFeed extends AsyncTask<Void, Void, SZParsedResponse<ArrayList<FacebookPost>>> {

		private SZLoadingViewController szLoadingViewController;

		@Override
		protected void onPreExecute() {
			// Each chained run is a new task instance whose controller starts null, so the else
			// branch acts only when one was set through setSzLoadingViewController.
			if (pageNumber == 1) {
				extendingSearchSpinner.setVisibility(View.VISIBLE);
				if (null == szLoadingViewController)
					szLoadingViewController = new SZLoadingViewController(activity);

				szLoadingViewController.startLoaderAnimation();
			} else {
				if (null != szLoadingViewController)
					szLoadingViewController.finishLoader();
			}
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {

			if (null != szLoadingViewController)
				szLoadingViewController.finishLoader();
			super.onCancelled();
		}

		@Override
		protected SZParsedResponse<ArrayList<FacebookPost>> doInBackground(Void... params) {

			if (pageNumber == 1) {

				String query = FacebookRequestsGenerator.getFacebookLikedPagesWithSpesificCataegories();
				pages = executeLikedPagesWithSpesificCataegoriesFql(query);
				List<FacebookPage> pagesFollowed = getFollowedPagesOnSZ();
				// A refresh cancels this task and starts anew, so a cancelled task leaves the
				// pages, batches and groups to the new one.
				if (isCancelled())
					return null;
				// A failed or empty liked-pages parse becomes an empty list, so followed stores
				// can still be shown.
				if (null != pages) {
					for (FacebookPage page : pages)
						pagesMap.put(page.getFacebookId(), page);
				} else {
					pages = new ArrayList<FacebookPage>();
				}

				// A followed store whose id is already a liked page is skipped, so the liked page
				// object stays in the map and list.
				if (null != pagesFollowed && pagesFollowed.size() > 0) {
					for (FacebookPage page : pagesFollowed) {
						if (!pagesMap.containsKey(page.getFacebookId())) {
							pagesMap.put(page.getFacebookId(), page);
							pages.add(page);
						}
					}
				}
				prepareRsquests();
				// After batching, later runs need only batches and pagesMap.
				pages = null;
			}

			SZParsedResponse<ArrayList<FacebookPost>> parsedResponse = null;
			// With no batches, or pageNumber past their count, an empty list with the default
			// response code is returned; page 1 then shows the placeholder cell.
			if (batches != null && batches.size() > 0 && pageNumber <= batches.size()) {
				RequestBatch batch = batches.get(pageNumber - 1);
				List<Response> batchResponses = batch.executeAndWait();
				if (isCancelled())
					return null;
				ArrayList<FacebookPost> posts = new ArrayList<FacebookPost>();

				try {
					for (Response response : batchResponses) {

						String res = response.getGraphObject().getInnerJSONObject().getJSONArray("data")
								.toString();
						FacebookPostsParser parser = new FacebookPostsParser();
						// The flag is true for every batch after the first.
						parser.parse(res, pageNumber > 1);
						ArrayList<FacebookPost> tempList = parser.getFacebookPosts();

						if (tempList != null && tempList.size() > 0) {
							// Only the first post of each list is kept, carrying its owner page,
							// whose offer count becomes the list size; a page with 4 posts this
							// week yields one entry with count 4.
							group.put(tempList.get(0).getOwnerFacebookId(), tempList);
							FacebookPage ownerPage = pagesMap.get(tempList.get(0).getOwnerFacebookId());
							ownerPage.setOfferCount(tempList.size());
							tempList.get(0).setFrom(ownerPage);
							posts.add(tempList.get(0));
						}
					}
				} catch (Exception e) {
					// Any failure while reading the batch returns null; page 1 then shows the
					// connection-error adapter, while later pages add nothing and still chain on.
					return parsedResponse;
				}

				// Order is the reverse of FacebookPost's natural ordering.
				Collections.sort(posts, Collections.reverseOrder());
				parsedResponse = new SZParsedResponse<ArrayList<FacebookPost>>(HttpURLConnection.HTTP_OK);
				parsedResponse.setData(posts);
			} else {
				parsedResponse = new SZParsedResponse<ArrayList<FacebookPost>>();
				parsedResponse.setData(new ArrayList<FacebookPost>());
			}

			return parsedResponse;
		}

		@Override
		protected void onPostExecute(SZParsedResponse<ArrayList<FacebookPost>> response) {

			ArrayList<FacebookPost> result = null;
			if (null != response)
				result = response.getData();

			// Page 1 chooses the adapter: null gives the error adapter and ends the chain, an
			// empty list gets one placeholder post with id "empty-offer-cell" that
			// showNewPostsFounded looks for, otherwise the posts are listed.
			if (pageNumber == 1) {
				if (result == null) {
					ErrorConnectionAdapter adapter = new ErrorConnectionAdapter(context);
					facebookPostsList.setAdapter(adapter);
				} else if (result.isEmpty()) {
					FacebookPost postToAdd = new FacebookPost();
					postToAdd.setId("empty-offer-cell");
					postToAdd.setTitle(getString(R.string.no_posts_today));
					result.add(postToAdd);
					adapter = new FacebookPostsAdapter(activity, context, result);
					facebookPostsList.setAdapter(adapter);

					requestNewPage();
				} else {
					adapter = new FacebookPostsAdapter(activity, context, result);
					facebookPostsList.setAdapter(adapter);
					requestNewPage();
				}
			} else {
				showNewPostsFounded(result);
			}

			if (null != szLoadingViewController)
				szLoadingViewController.finishLoader();

			super.onPostExecute(response);
		}

		private void prepareRsquests() {
			// Posts from the last seven days
			long weekAgo = new Date().getTime() - DateUtils.WEEK_IN_MILLIS;
			Date time = new Date(weekAgo);

			if (null != pages && pages.size() > 0) {

				// For more than pageSize pages the count is rounded up: 23 pages with pageSize 10
				// gives 23 / 10 = 2, remainder 3, so 3 batches covering indexes 0 to 9, 10 to 19
				// and 20 to 22.
				if (pages.size() <= pageSize) {
					RequestBatch batch = new RequestBatch();
					for (FacebookPage page : pages) {

						Bundle bundleParams = new Bundle();
						bundleParams.putString("q", FacebookRequestsGenerator
								.getFacebookLikedPagesDataFromStream(page.getFacebookId(), time.getTime() / 1000));
						bundleParams.putString("access_token", Session.getActiveSession().getAccessToken());
						Session session = Session.getActiveSession();

						Request request = new Request(session, "/fql", bundleParams, HttpMethod.GET);
						batch.add(request);
					}
					batches.add(batch);

				} else {
					int batchesCount = pages.size() / pageSize;
					if (pages.size() % pageSize != 0)
						batchesCount++;
					int i = 0;
					for (int b = 0; b < batchesCount; b++) {

						RequestBatch batch = new RequestBatch();
						// i carries over between batches, so each batch starts where the previous
						// one ended; the break closes the last, shorter batch.
						for (; i <= (b + 1) * pageSize - 1; i++) {
							if (i < pages.size()) {
								FacebookPage page = pages.get(i);
								Bundle bundleParams = new Bundle();
								bundleParams.putString("q", FacebookRequestsGenerator
										.getFacebookLikedPagesDataFromStream(page.getFacebookId(),
												time.getTime() / 1000));
								bundleParams
										.putString("access_token", Session.getActiveSession().getAccessToken());
								Session session = Session.getActiveSession();

								Request request = new Request(session, "/fql", bundleParams, HttpMethod.GET);
								batch.add(request);
							} else {
								break;
							}
						}
						batches.add(batch);
					}
				}
			}
		}

		/**
		 * Gives the adapter the whole gathered list, then starts a fresh list so posts from later
		 * pages gather again.
		 */
		private void showNewPostsOnEmptyView(List<FacebookPost> result) {
			adapter.setDataToFill(resultToAddToAdapter);
			adapter.notifyDataSetChanged();
			resultToAddToAdapter = new ArrayList<FacebookPost>();
		}

		private void showNewPostsFounded(final ArrayList<FacebookPost> result) {

			// While the list holds only the placeholder, posts go in at once; otherwise the button
			// is wired to insert them, scroll to the top and highlight cells.
			if (result != null && !result.isEmpty()) {
				resultToAddToAdapter.addAll(result);
				if (adapter.getDataToFill() == null
						|| (adapter.getDataToFill().size() == 1 && "empty-offer-cell".equals(adapter
								.getDataToFill().get(0).getId()))
						|| adapter.getDataToFill().size() == 0) {
					adapter.getDataToFill().remove(0);
					showNewPostsOnEmptyView(result);
				} else {
					newPostsFound.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							adapter.setAddBackgroundColorToCell(true);
							Timer timer = new Timer();
							// The highlight turns off 5 seconds later; Timer runs on a background
							// thread, so the adapter change goes through runOnUiThread.
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									if (adapter != null) {
										runOnUiThread(new Runnable() {
											public void run() {
												adapter.setAddBackgroundColorToCell(false);
												adapter.notifyDataSetChanged();
											}
										});
									}
								}
							}, 5 * 1000);

							showNewPostsOnEmptyView(result);
							facebookPostsList.setSelectionAfterHeaderView();

							StartNewPostsFoundAnimations(true);
						}
					});

					// The bar is revealed only once; later pages only add to resultToAddToAdapter
					// and re-set the listener, and a tap shows everything gathered so far.
					if (newPostsLayout.getVisibility() != View.VISIBLE) {
						newPostsLayout.setVisibility(View.VISIBLE);
						newPostsFound.setVisibility(View.VISIBLE);
						StartNewPostsFoundAnimations(false);
					}
				}
			}
			// Chaining goes on whether or not this page found posts.
			requestNewPage();
		}

		private void requestNewPage() {
			// With 3 batches, runs go pageNumber 1, 2, 3; at 3 the chain stops, the spinner hides
			// and read permissions are checked.
			if (pageNumber < batches.size()) {
				pageNumber++;
				getLikedPagesFeed = new GetLikedPagesFeed();
				getLikedPagesFeed.execute();
			} else {
				extendingSearchSpinner.setVisibility(View.INVISIBLE);
				FacebookUtilities.checkReadPermissionsAndExtendMissingPermissions(context, activity);
			}
		}

		private ArrayList<FacebookPage> executeLikedPagesWithSpesificCataegoriesFql(String query) {
			String response = getFqlResult(query);
			FacebookPagesParser pagesParser = new FacebookPagesParser();
			pagesParser.parse(response);
			return pagesParser.getFacebookPages();
		}

		private List<FacebookPage> getFollowedPagesOnSZ() {
			SZResponse response = null;
			// LAT and LNG both 0.0 mean no stored location; then the controller's location with
			// RADIUS is used if present, else zero coordinates and a zero radius.
			if (ConstantData.LAT == 0.0 && ConstantData.LNG == 0.0)
				if (null != SelletraController.getLocation())
					response = GetConnectionAdapter.executeStoresFollowing(user.getUserId(), 1, 100,
							SelletraController.getLocation().getLatitude(), SelletraController
									.getLocation().getLongitude(), ConstantData.RADIUS);
				else
					response = GetConnectionAdapter.executeStoresFollowing(user.getUserId(), 1, 100, 0.0, 0.0,
							0);
			else
				response = GetConnectionAdapter.executeStoresFollowing(user.getUserId(), 1, 100,
						ConstantData.LAT, ConstantData.LNG, ConstantData.RADIUS);

			SZParsedResponse<ArrayList<FacebookPage>> parsedResponse = SZResponseParser
					.parseFacebookPlaces(response);
			// 200 marks every returned store as followed, 404 gives an empty list, and any other
			// code gives null, which doInBackground treats as no followed stores.
			if (parsedResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
				List<FacebookPage> data = parsedResponse.getData();
				for (FacebookPage page : data) {
					page.setFollowing(true);
				}
				return data;
			} else if (parsedResponse.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				return new ArrayList<FacebookPage>();
			}
			return null;
		}

		private String getFqlResult(String query) {
			Bundle params = new Bundle();
			params.putString("q", query);
			Session session = Session.getActiveSession();

			Request request = new Request(session, "/fql", params, HttpMethod.GET);

			Response response = request.executeAndWait();
			// When the response has no data array, the empty string goes to the pages parser.
			String jsonArrayString = "";
			try {
				jsonArrayString = response.getGraphObject().getInnerJSONObject().getJSONArray("data").toString();
			} catch (Exception e) {
			}
			return jsonArrayString;
		}

		public void setSzLoadingViewController(SZLoadingViewController szLoadingViewController) {
			this.szLoadingViewController = szLoadingViewController;
		}

		public SZLoadingViewController getSzLoadingViewController() {
			return szLoadingViewController;
		}
	}
}
