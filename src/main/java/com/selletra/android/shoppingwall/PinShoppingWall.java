/*
 * Shows a multi-column shopping wall for the user stored in shared preferences. onCreate wires the
 * buttons and then starts a GetShoppingWall task. That task fetches the first feed page in the
 * background and then either fills the grid through PinShoppingWallAdapter or shows the error or
 * empty container. Refresh repeats the same load and replaces the static getShoppingWall
 * reference; onBackPressed uses that reference to cancel a running task and close its loader. When
 * the activity has a parent, slide animations and back handling go through the parent.
 */
package com.selletra.android.shoppingwall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.huewu.pla.lib.MultiColumnListView;
import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.PinShoppingWallItem;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.followinvite.FollowAndInvite;
import com.selletra.android.listadapter.PinShoppingWallAdapter;
import com.selletra.android.main.R;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.FacebookUtilities;
import com.selletra.android.utils.SZGoogleAnalytics;
import com.selletra.android.utils.SZLoadingViewController;
import com.selletra.android.utils.SZSharedPreferences;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class PinShoppingWall extends Activity {

	private Activity activity = null;
	private Context context = null;

	private SelletraUser user = null;

	private MultiColumnListView grid = null;
	
	private Button followAndInviteFrinds = null;
	private Button followAndInviteFrindsBar = null;
	private Button closeFollowAndInviteBar = null;
	private Button refresh = null;
	
	private RelativeLayout header;
	private RelativeLayout dataContainer = null;
	private RelativeLayout errorContainer = null;
	private RelativeLayout emptyContainer;
	
	/**
	 * Static and reassigned on every load, so it refers only to the most recently started task.
	 */
	public static GetShoppingWall getShoppingWall = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pin_shopping_wall_view);

		activity = PinShoppingWall.this;
		context = PinShoppingWall.this;

		SZGoogleAnalytics.trackActivity(getString(R.string.shopping_wall));

		// The user may be null. In that case no load is started and the follow/invite and
		// refresh buttons do nothing.
		user = SZSharedPreferences.getSelletraUser(
				"selletra-user", null);

		// Must run before the listeners below are attached, because it looks up the buttons and
		// containers that they use.
		initeViewcomponents();

		followAndInviteFrinds.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (user != null) {
					Intent intent = new Intent(context, FollowAndInvite.class);
					activity.startActivity(intent);
					// When this activity is hosted in a parent, the slide animation is requested
					// on the parent instead of on this activity.
					if (activity.getParent() == null) {
						activity.overridePendingTransition(
								R.anim.slide_in_left,
								R.anim.slide_out_left);
					} else {
						activity.getParent().overridePendingTransition(
								R.anim.slide_in_left,
								R.anim.slide_out_left);
					}

				}

			}
		});

		// Does the same as the other invite button; the two differ only in which view triggers
		// them.
		followAndInviteFrindsBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (user != null) {
					Intent intent = new Intent(context, FollowAndInvite.class);
					activity.startActivity(intent);
					if (activity.getParent() == null) {
						activity.overridePendingTransition(
								R.anim.slide_in_left,
								R.anim.slide_out_left);
					} else {
						activity.getParent().overridePendingTransition(
								R.anim.slide_in_left,
								R.anim.slide_out_left);
					}
				}
			}
		});

		//Clicking on refresh button
		
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (user != null) {
					// View.INVISIBLE, unlike View.GONE, lets the hidden containers still
					// keep their layout space.
					dataContainer.setVisibility(View.VISIBLE);
					errorContainer.setVisibility(View.INVISIBLE);
					emptyContainer.setVisibility(View.INVISIBLE);
					// Builds a new task for each refresh and stores it in the static field, so
					// onBackPressed cancels this latest one.
					getShoppingWall = new GetShoppingWall(activity, context, grid);
					getShoppingWall.execute(user.getUserId());
				}
			}
		});

		header = (RelativeLayout) findViewById(R.id.header);

		// Returning true consumes every touch on the header, so touches there do not reach the
		// views beneath it.
		header.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		
		// closing follow and invite bar
		closeFollowAndInviteBar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The invite bar is looked up by id when clicked and hidden with GONE, so it also
				// gives up its layout space.
				RelativeLayout layout = (RelativeLayout) findViewById(R.id.invite_layout);
				layout.setVisibility(View.GONE);
			}
		});
		
		
		//Loading pinShopping wall with data
		
		if (user != null) {
			getShoppingWall = new GetShoppingWall(activity, context, grid);
			getShoppingWall.execute(user.getUserId());
		}

	}

	private void initeViewcomponents() {
		grid = (MultiColumnListView)findViewById(R.id.shopping_wall);
		followAndInviteFrindsBar = (Button)findViewById(R.id.follow_invite);
		refresh = (Button)findViewById(R.id.refresh);
		followAndInviteFrinds = (Button)findViewById(R.id.invite_friends);
		closeFollowAndInviteBar = (Button) findViewById(R.id.close_invite_bar);
		dataContainer = (RelativeLayout)findViewById(R.id.dataContainer);
		errorContainer = (RelativeLayout)findViewById(R.id.errorContainer);
		emptyContainer = (RelativeLayout) findViewById(R.id.emptyContainer);
		
	}
	
	@Override
	public void onBackPressed() {
		// no task exists when there is no stored user
		if (getShoppingWall != null) {
			// Cancels the task only if it has not finished. It then finishes the loader directly
			// if one exists, which is only after onPreExecute or the setter has run.
			if (getShoppingWall.getStatus() != AsyncTask.Status.FINISHED) {
				getShoppingWall.cancel(true);
			}
			if (getShoppingWall.getSzLoadingViewController() != null) {
				getShoppingWall.getSzLoadingViewController().finishLoader();
			}
		}

		// With a parent, the back press and the slide-right animation are passed to the parent;
		// otherwise this activity handles back normally.
		if (null != this.getParent()) {
			this.getParent().onBackPressed();
			activity.getParent()
					.overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_right);
		} else {
			super.onBackPressed();
			activity.overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
		}
	}

	/**
	 * Loads page 1 of the feed in the background. The result is null when parsing gives nothing or
	 * the code is not 200, and onPostExecute turns that into the error view.
	 */
	public class GetShoppingWall extends
			AsyncTask<String, Void, SZParsedResponse<ArrayList<PinShoppingWallItem>>> {

		private SZLoadingViewController szLoadingViewController;
		Activity activity = null;
		Context context = null;
		String userId = new String();
		MultiColumnListView grid = null;
		/**
		 * Stays -1 unless a full first page arrives. It then becomes 2 and is passed to the
		 * adapter.
		 */
		int pageNumber = -1;

		public GetShoppingWall(Activity activity, Context context,MultiColumnListView grid) {
			this.activity = activity;
			this.context = context;
			this.grid = grid;
		}

		@Override
		protected void onPreExecute() {
			// The controller is created here only if none exists, so one supplied through the
			// setter before execution is reused.
			if (null == szLoadingViewController) {
				szLoadingViewController = new SZLoadingViewController(activity);
			}
			szLoadingViewController.startLoaderAnimation();
			super.onPreExecute();
		}

		@Override
		protected SZParsedResponse<ArrayList<PinShoppingWallItem>> doInBackground(
				String... params) {
			SZParsedResponse<ArrayList<PinShoppingWallItem>> parsedResponse = null;
			// The user id is kept only for the adapter. The feed request itself uses page 1 and
			// the request limit, not the id.
			userId = params[0];

			SZResponse response = GetConnectionAdapter
					.executeNewUserFeed(1, ConstantData.SHOPPING_WALL_REQUEST_LIMIT);
			parsedResponse = SZResponseParser.parsePinFeedItemsData(response);
			
			if (parsedResponse != null && parsedResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// A full page appends a placeholder item marked load-more-data-cell. For example,
				// if the limit were 20 and 20 items came back, the list would grow to 21 and
				// pageNumber would become 2.
				if (null != parsedResponse.getData()
						&& parsedResponse.getData().size() >= ConstantData.SHOPPING_WALL_REQUEST_LIMIT) {
					PinShoppingWallItem itemaToAdd = new PinShoppingWallItem();
					itemaToAdd.setOfferFbId("load-more-data-cell");
					parsedResponse.getData().add(itemaToAdd);
					pageNumber = 2;
				} else if (parsedResponse.getData() != null
						&& parsedResponse.getData().size() == 0) {
					// A zero-size list is swapped for a new empty list, so it still reaches
					// onPostExecute as size zero and shows the empty view.
					parsedResponse.setData(new ArrayList<PinShoppingWallItem>());
				}
			} else{
				parsedResponse = null;
			}

			return parsedResponse;
		}

		@Override
		protected void onPostExecute(
				SZParsedResponse<ArrayList<PinShoppingWallItem>> result) {
			ArrayList<PinShoppingWallItem> items = null;
			if (result != null)
				items = result.getData();
			szLoadingViewController.finishLoader();

			// A null result or null data shows the error container and a zero-size list shows the
			// empty one. Otherwise the adapter is set and the containers' visibility is left as it
			// was.
			if (null == items) {
				dataContainer.setVisibility(View.INVISIBLE);
				emptyContainer.setVisibility(View.INVISIBLE);
				errorContainer.setVisibility(View.VISIBLE);
				
			} else if (items.size() == 0) {
				dataContainer.setVisibility(View.INVISIBLE);
				errorContainer.setVisibility(View.INVISIBLE);
				emptyContainer.setVisibility(View.VISIBLE);

			} else {
				PinShoppingWallAdapter listAdapter = new PinShoppingWallAdapter(
						activity, context, items, userId);
				listAdapter.setPageNumber(pageNumber);
				grid.setAdapter(listAdapter);
			}
            // Runs after every load that reaches onPostExecute, whether it showed data, the empty
            // view or the error view.
            FacebookUtilities.checkReadPermissionsAndExtendMissingPermissions(context, activity);
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			// Finishes the loader on cancellation, as onPostExecute does for a completed load.
			szLoadingViewController.finishLoader();
			super.onCancelled();
		}

		public void setSzLoadingViewController(SZLoadingViewController szLoadingViewController) {
			this.szLoadingViewController = szLoadingViewController;
		}

		public SZLoadingViewController getSzLoadingViewController() {
			return szLoadingViewController;
		}

	}
}
