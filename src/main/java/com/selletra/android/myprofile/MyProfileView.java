/*
 * Shows the signed-in user's profile: it reads the stored user from shared preferences, shows the
 * picture and name, then fetches the user's counts in a background task and writes them into five
 * count buttons. The task copies the fetched counts into the same `user` object the listeners use.
 * Each count button gets a click listener only when its count is above zero; that listener opens a
 * list screen with the user attached as the "selletra-user" extra. The settings button opens a
 * context menu whose items are matched by title. The running task is kept in a static field so
 * back navigation can cancel it.
 */
package com.selletra.android.myprofile;

import java.net.HttpURLConnection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.followinvite.FollowAndInvite;
import com.selletra.android.img.downloader.util.ImageWorker;
import com.selletra.android.main.ClaimedFacebookOffersView;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.usersprofiles.UserFollowers;
import com.selletra.android.usersprofiles.UserFollowings;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.SZGoogleAnalytics;
import com.selletra.android.utils.SZLoader;
import com.selletra.android.utils.SZLoadingViewController;
import com.selletra.android.utils.SZSharedPreferences;
import com.selletra.android.utils.SelletraLogut;

/**
 * Each screen change starts its slide or present animation on the parent activity when this one is
 * hosted inside a parent, and on itself otherwise.
 */
public class MyProfileView extends Activity {
	/**
	 * The field is static, so it can be set before this activity is created. onAttachedToWindow
	 * clears it before clicking, so the menu opens only once per request.
	 */
	public static boolean isFromSettings = false; // when set, the settings button is pressed once the view is attached
	
	/**
	 * Both `activity` and `context` are set to this instance in onCreate. The anonymous listeners
	 * use them to start screens and apply transitions.
	 */
	private Activity activity = null;
	private Context context = null;
	
	private ImageView profilePicture = null;
	private TextView name = null;
	private Button numberOfMyLikes = null;
	private Button numberOfStoresIlike = null;
	private Button numberOfMyClaimedOffers = null;
	private Button numberOfMyFollowers = null;
	private Button numberOfMyFollowings = null;
	private Button refresh = null;
	private Button settings = null;
	private Button followAndInviteFriends = null;
	private Button staticSettings = null;
	
	private TextView numberOfClaimedOffersLabel;
 	private TextView numberOfFollowedStoresLabel;
 	private TextView numberOfFollowersLabel;
 	private TextView numberOfFollowingsLabel;
 	private TextView numberOfLikesLabel;
	
	
	/**
	 * Holds the most recently started task. Refresh replaces it, and onBackPressed cancels it if
	 * it has not finished.
	 */
	public static GetMyProfile getMyProfile = null; 
	/**
	 * Read from shared preferences in onCreate. If it is null, the counts are never fetched and
	 * the user is logged out.
	 */
	private SelletraUser user = null;
	
	private RelativeLayout dataContainer = null;
	private RelativeLayout errorContainer = null;
	private RelativeLayout header = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or Android throws an
		// exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_profile_view);
		SZGoogleAnalytics.trackActivity(getString(R.string.my_profile_view));
		
		// The same "selletra-user" key is used for the extra passed to each list screen.
		user = SZSharedPreferences.getSelletraUser("selletra-user", null);
		activity = this;
		context = this;
		
		// initView must run after `user` is assigned, because its test-user check reads `user`. It
		// must also run before the listeners are added, because the widget fields are still null
		// until it runs.
		initView();
		addListnersToComponunts();
		
		// When no user is stored, the user is logged out. No task starts, and the count buttons
		// keep their layout defaults.
		if (user != null) {
			SelletraController.retainingActivity.getImagesDownloader().loadImage(user.getPictureURL(),
																				profilePicture,
																				ImageWorker.ImageParams.DEFAULT_USER_PROFILE_IMAGE,
																				null);
			name.setText(user.getDisplayName());
			
			getMyProfile = new GetMyProfile();
			// The request id always carries an "F" prefix, added only when it is missing. For
			// example, "123" becomes "F123", and "F123" is sent unchanged.
			getMyProfile.execute((user.getUserId().startsWith("F")) ? user.getUserId() : "F" + user.getUserId());
		} else {
			// no stored user
			new SelletraLogut(this);
		}
	}
	
	/**
	 * Wires the buttons and the two touch blockers. It depends on initView having filled every
	 * field first.
	 */
	private void addListnersToComponunts() {
		refresh.setOnClickListener(refreshOnClickListener);
		followAndInviteFriends.setOnClickListener(followAndInviteFriendsOnClickListener);
		settings.setOnClickListener(settingsOnClickListener);
		staticSettings.setOnClickListener(staticSettingsOnClickListener);
		header.setOnTouchListener(headerOnTouchListener);
		dataContainer.setOnTouchListener(dataContainerOnTouchListener);
	}

	OnClickListener refreshOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A failed load shows errorContainer and hides dataContainer, so refresh swaps them
			// back before loading again.
			if(user != null){
				dataContainer.setVisibility(View.VISIBLE);				
				errorContainer.setVisibility(View.INVISIBLE);				

				// A new task is created on each refresh, and the static reference now points to
				// it.
				getMyProfile = new GetMyProfile();
				getMyProfile.execute((user.getUserId().startsWith("F")) ? user.getUserId() : "F" + user.getUserId());
			}
		}
	};
	
	OnClickListener followAndInviteFriendsOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(user != null){
				Intent i = new Intent(context, FollowAndInvite.class);
				activity.startActivity(i);
				// A parent exists when this screen runs embedded in another activity. The
				// transition is then applied on the parent, because that is the activity whose
				// screen changes.
				if(activity.getParent() == null){
					activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				 }else{
					 activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				 }
			}
		}
	};	
	
	@Override
	public void onBackPressed() {
		// The loader is hidden first, so it does not stay on screen after leaving.
		SZLoader.SZLoaderHide();
				
		if (getMyProfile != null) {
			// Only a task that has not finished is cancelled; a completed task is left alone.
			if (!getMyProfile.getStatus().equals(AsyncTask.Status.FINISHED)) {
				getMyProfile.cancel(true);
			}
		}
		
		// When embedded, back handling is handed to the parent, and the reverse slide is applied
		// there.
		if (getParent() != null) {
			getParent().onBackPressed();
			getParent().overridePendingTransition(
					R.anim.slide_in_right, R.anim.slide_out_right);
		} else {
			super.onBackPressed();
			activity.overridePendingTransition(
					R.anim.slide_in_right, R.anim.slide_out_right);			
		}

	}

	@Override
	public void onAttachedToWindow() {
		// `settings` is already set up here, because initView runs in onCreate before the window
		// is attached.
		if (isFromSettings) {
			isFromSettings = false;
			settings.performClick();
		}
		
		super.onAttachedToWindow();
	}

	/**
	 * Looks up every widget from my_profile_view. Most text and enabled states are changed later
	 * by GetMyProfile.onPostExecute.
	 */
	private void initView() {
		profilePicture = (ImageView) findViewById(R.id.my_picture);
		name = (TextView) findViewById(R.id.my_name);
		numberOfMyLikes = (Button) findViewById(R.id.number_of_my_likes_btn);
		numberOfStoresIlike = (Button) findViewById(R.id.number_of_stores_i_like_btn);
		numberOfMyClaimedOffers = (Button) findViewById(R.id.number_of_my_claimed_offers_btn);
		numberOfMyFollowers = (Button) findViewById(R.id.number_of_my_followers_btn);
		numberOfMyFollowings = (Button) findViewById(R.id.number_of_my_followings_btn);
		refresh = (Button) findViewById(R.id.refresh);
		settings = (Button) findViewById(R.id.settings);
		followAndInviteFriends = (Button) findViewById(R.id.follow_and_invite);
		
		dataContainer = (RelativeLayout) findViewById(R.id.dataContainer);
		header = (RelativeLayout) findViewById(R.id.header);
		errorContainer = (RelativeLayout) findViewById(R.id.errorContainer);
		staticSettings = (Button) findViewById(R.id.static_settings);
		// Static settings are hidden by default and shown only when the stored user is a test
		// user. A null user leaves the button hidden.
		staticSettings.setVisibility(View.INVISIBLE);
		
		if (user != null) {
			if (user.isTestUser()) {
				staticSettings.setVisibility(View.VISIBLE);		
			} 
		}
		
		numberOfClaimedOffersLabel = (TextView) findViewById(R.id.my_profile_num_of_claimed_offers_lbl);
		numberOfFollowedStoresLabel = (TextView) findViewById(R.id.my_profile_num_of_followed_stores_lbl);
		numberOfFollowersLabel = (TextView) findViewById(R.id.my_profile_num_of_followers_lbl);
		numberOfFollowingsLabel = (TextView) findViewById(R.id.my_profile_num_of_followings_lbl);
		numberOfLikesLabel = (TextView) findViewById(R.id.my_profile_num_of_liked_offers_lbl);
	}
	
	/**
	 * Runs the profile request off the main thread, merges the returned counts into `user`, and
	 * updates the buttons when it finishes. The first and only string argument is the F-prefixed
	 * user id.
	 */
	public class GetMyProfile extends AsyncTask<String, Void, SZParsedResponse<SelletraUser>> {
		/**
		 * Built lazily in onPreExecute. Because every refresh creates a new task, each run builds
		 * its own loader.
		 */
		private SZLoadingViewController szLoadingViewController;

		@Override
		protected void onPreExecute() {
			if (szLoadingViewController == null) {
				szLoadingViewController = new SZLoadingViewController(activity);
			}
			szLoadingViewController.startLoaderAnimation();
		}

		@Override
		protected SZParsedResponse<SelletraUser> doInBackground(
				String... requestStrings) {

			SZParsedResponse<SelletraUser> parsedResponse = null;

			// requestStrings[0] is the id built in onCreate or by the refresh listener.
			SZResponse response = GetConnectionAdapter
					.executeUserDetails(requestStrings[0]);
			parsedResponse = SZResponseParser.parseUserSZProfile(response);

			// On HTTP 200, the counts (posts, scans, followers, following, claimed offers, my
			// likes and store likes) are copied onto the stored `user`. Name and picture are not
			// taken from the reply.
			if (parsedResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
				SelletraUser tmpUser = parsedResponse.getData();
				user.setNumberOfPosts(tmpUser.getNumberOfPosts());
				user.setNumberOfScans(tmpUser.getNumberOfScans());
				user.setNumberOfFollowers(tmpUser.getNumberOfFollowers());
				user.setNumberOfFollowing(tmpUser.getNumberOfFollowing());
				user.setNumberOfCalimedOffers(tmpUser
						.getNumberOfCalimedOffers());
				user.setNumberOfMyLikes(tmpUser.getNumberOfMyLikes());
				user.setNumberOfStoreLikes(tmpUser.getNumberOfStoreLikes());
			}else if(parsedResponse.getResponseCode() ==HttpURLConnection.HTTP_UNAUTHORIZED ){
				new SelletraLogut(activity);
			}
			return parsedResponse;
		}

		@Override
		protected void onPostExecute(SZParsedResponse<SelletraUser> response) {
			// A null response is treated the same as a response with no data.
			SelletraUser data = null;
			if (response != null)
				data = response.getData();
			// The loader is finished before branching, so it ends on both the success path and the
			// error path.
			szLoadingViewController.finishLoader();

			// The success branch is chosen by the presence of data. The numbers shown are read
			// from `user`, which receives new counts only on HTTP 200.
			if (user != null && data != null) {

				// All five buttons first get their count text and are enabled. The per-count
				// checks below may disable some of them again.
				numberOfMyFollowers.setText(String.valueOf(user
						.getNumberOfFollowers()));
				numberOfMyFollowers.setEnabled(true);
				numberOfMyFollowings.setText(String.valueOf(user
						.getNumberOfFollowing()));
				numberOfMyFollowings.setEnabled(true);
				numberOfMyClaimedOffers.setText(String.valueOf(user
						.getNumberOfCalimedOffers()));
				numberOfMyClaimedOffers.setEnabled(true);
				numberOfMyLikes.setText(String
						.valueOf(user.getNumberOfMyLikes()));
				numberOfMyLikes.setEnabled(true);
				numberOfStoresIlike.setText(String.valueOf(user
						.getNumberOfStoreLikes()));
				numberOfStoresIlike.setEnabled(true);

				// Each count follows the same rule. Above zero, the button gets its list listener
				// and info_color on both the button and its label. At zero, it is disabled and
				// given label_color, so 0 claimed offers shows a disabled "0".
				if (user.getNumberOfCalimedOffers() > 0) {
					numberOfMyClaimedOffers
							.setOnClickListener(numberOfMyClaimedOffersOnClickListener);
					numberOfMyClaimedOffers.setTextColor(getResources().getColor(R.color.info_color));
					numberOfClaimedOffersLabel.setTextColor(getResources().getColor(R.color.info_color));
				}else{
					numberOfMyClaimedOffers.setEnabled(false);

					numberOfMyClaimedOffers
							.setTextColor(getResources().getColor(R.color.label_color));
					
					numberOfClaimedOffersLabel
							.setTextColor(getResources().getColor(R.color.label_color));
				}

				if (user.getNumberOfStoreLikes() > 0) {
					numberOfStoresIlike
							.setOnClickListener(numberOfStoresIlikeOnClickListener);
					numberOfStoresIlike.setTextColor(getResources().getColor(R.color.info_color));
					numberOfFollowedStoresLabel
							.setTextColor(getResources().getColor(R.color.info_color));
				}else {
					numberOfStoresIlike.setEnabled(false);
					numberOfStoresIlike.setTextColor(getResources().getColor(R.color.label_color));
					numberOfFollowedStoresLabel
							.setTextColor(getResources().getColor(R.color.label_color));
				}
				
				// For liked offers, both branches use info_color; a zero count only disables the
				// button.
				if (user.getNumberOfMyLikes() > 0) {
					numberOfMyLikes
							.setOnClickListener(numberOfMyLikesOnClickListener);
					numberOfMyLikes.setEnabled(true);
					numberOfMyLikes.setTextColor(getResources().getColor(R.color.info_color));
					numberOfLikesLabel.setTextColor(getResources().getColor(R.color.info_color));
				} else {
					numberOfMyLikes.setEnabled(false);
					numberOfMyLikes.setTextColor(getResources().getColor(R.color.info_color));
					numberOfLikesLabel.setTextColor(getResources().getColor(R.color.info_color));
				}
				
				// Followers follow the same rule. Only a count above zero attaches the listener
				// that opens UserFollowers.
				if (user.getNumberOfFollowers() > 0) {
					numberOfMyFollowers
							.setOnClickListener(numberOfMyFollowersOnClickListener);
					numberOfMyFollowers.setEnabled(true);
					numberOfMyFollowers.setTextColor(getResources().getColor(R.color.info_color));
					numberOfFollowersLabel.setTextColor(getResources().getColor(R.color.info_color));
				}else {
					numberOfMyFollowers.setEnabled(false);
					numberOfMyFollowers.setTextColor(getResources().getColor(R.color.label_color));
					numberOfFollowersLabel.setTextColor(getResources().getColor(R.color.label_color));
				}
				
				// This branch does not enable the button itself, because it was already enabled
				// with the others above.
				if (user.getNumberOfFollowing() > 0) {
					numberOfMyFollowings
							.setOnClickListener(numberOfMyFollowingsOnClickListener);
					numberOfMyFollowings.setTextColor(getResources().getColor(R.color.info_color));
					numberOfFollowingsLabel.setTextColor(getResources().getColor(R.color.info_color));
				}else {
					numberOfMyFollowings.setEnabled(false);
					numberOfMyFollowings.setTextColor(getResources().getColor(R.color.label_color));
					numberOfFollowingsLabel.setTextColor(getResources().getColor(R.color.label_color));
				}				
				
			} else {
				// On failure, all five counts are disabled and given label_color, settings is
				// disabled, and the error container replaces the data container. Refresh swaps the
				// containers back.
				numberOfMyClaimedOffers.setEnabled(false);
				numberOfMyClaimedOffers
						.setTextColor(getResources().getColor(R.color.label_color));
				numberOfClaimedOffersLabel
						.setTextColor(getResources().getColor(R.color.label_color));

				numberOfStoresIlike.setEnabled(false);
				numberOfStoresIlike.setTextColor(getResources().getColor(R.color.label_color));
				numberOfFollowedStoresLabel
						.setTextColor(getResources().getColor(R.color.label_color));
				
				numberOfMyLikes.setEnabled(false);
				numberOfMyLikes.setTextColor(getResources().getColor(R.color.label_color));
				numberOfLikesLabel.setTextColor(getResources().getColor(R.color.label_color));
				
				numberOfMyFollowers.setEnabled(false);
				numberOfMyFollowers.setTextColor(getResources().getColor(R.color.label_color));
				numberOfFollowersLabel.setTextColor(getResources().getColor(R.color.label_color));
				
				numberOfMyFollowings.setEnabled(false);
				numberOfMyFollowings.setTextColor(getResources().getColor(R.color.label_color));
				numberOfFollowingsLabel.setTextColor(getResources().getColor(R.color.label_color));
				
				settings.setEnabled(false);
				
				dataContainer.setVisibility(View.INVISIBLE);				
				errorContainer.setVisibility(View.VISIBLE);				
				
			}
			super.onPostExecute(response);
		}
	}

	/**
	 * Attached only when the followed-stores count is above zero. It passes the current `user` to
	 * StoresFollowedView.
	 */
	OnClickListener numberOfStoresIlikeOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			Intent i = new Intent(context, StoresFollowedView.class);
			i.putExtra("selletra-user", user);
			activity.startActivity(i);
			if(activity.getParent() == null){
				activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			 }else{
				 activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			 }
			
		}
	};
	
	/**
	 * Attached only when the liked-offers count is above zero.
	 */
	OnClickListener numberOfMyLikesOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context,
					LikedFacebookOffersView.class);
			intent.putExtra("selletra-user", user);
			activity.startActivity(intent);
			if(activity.getParent() == null){
				activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			 }else{
				 activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			 }
		}
	};

	/**
	 * Attached only when the following count is above zero. The "view-name" extra carries the
	 * title for the list screen.
	 */
	OnClickListener numberOfMyFollowingsOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, UserFollowings.class);
			intent.putExtra("selletra-user", user);
			intent.putExtra("view-name", getString(R.string.people_i_follow));
			activity.startActivity(intent);
			if(activity.getParent() == null){
				activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			 }else{
				 activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			 }
		}
	};

	/**
	 * Attached only when the claimed-offers count is above zero.
	 */
	OnClickListener numberOfMyClaimedOffersOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(context, ClaimedFacebookOffersView.class);
			i.putExtra("selletra-user", user);
			activity.startActivity(i);
			if(activity.getParent() == null){
				activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			 }else{
				 activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			 }
		}
	};

	/**
	 * This uses the same "view-name" extra as followings, but with the my-followers title.
	 */
	OnClickListener numberOfMyFollowersOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, UserFollowers.class);
			intent.putExtra("selletra-user", user);
			intent.putExtra("view-name", getString(R.string.my_followers));
			activity.startActivity(intent);
			if(activity.getParent() == null){
				activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			 }else{
				 activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			 }
		}
	};
	
	/**
	 * Registering at click time makes onCreateContextMenu run for this button, and showContextMenu
	 * then opens it.
	 */
	OnClickListener settingsOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// Installing the context menu to this button
			MyProfileView.this.registerForContextMenu(view);
			view.showContextMenu();
		}
	};
	
	/**
	 * Listener for the button that directs to static settings screen.
	 */
	OnClickListener staticSettingsOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// Unlike the list screens, no user extra is passed here.
			Intent intent = new Intent(context, StaticSettingsView.class);
			MyProfileView.this.startActivity(intent);
			if (activity.getParent() == null) {
				activity.overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_left);
			} else {
				activity.getParent().overridePendingTransition(
						R.anim.slide_in_left, R.anim.slide_out_left);
			}

		}
	};
	
	/**
	 * Prevent elements from back this view to be clickable
	 */
	OnTouchListener headerOnTouchListener = new OnTouchListener() {
					
		// Returning true consumes every touch on the header, so it does not reach views behind it.
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};
	
	/**
	 * Prevent elements from back this view to be clickable
	 */
	OnTouchListener dataContainerOnTouchListener = new OnTouchListener() {
				
		// The same blocking applies to every touch on the data area.
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};
	
	/**
	 * Sets the context menu that pops up when the user clicks the settings button.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {

		// //////////////////////////////////////////////////////////////////////////
		// Menu list
		// ---->
		// 1. Privacy settings
		// 2. Basic settings
		// 3. Invited friends
		// 4. Logout
		// 5. Cancel
		// <----
		// //////////////////////////////////////////////////////////////////////////

		menu.setHeaderTitle(this.getResources().getString(R.string.settings));
		
		
		// Every item shares group Menu.FIRST, the button's id as item id, and order 0. The items
		// cannot be told apart by id, so onContextItemSelected compares titles instead.
		menu.add(Menu.FIRST, v.getId(), 0, getString(R.string.privacy_settings));
		menu.add(Menu.FIRST, v.getId(), 0, getString(R.string.basic_settings));
		menu.add(Menu.FIRST, v.getId(), 0, getString(R.string.invited_friends));
		menu.add(Menu.FIRST, v.getId(), 0, getString(R.string.logout));		
		menu.add(Menu.FIRST, v.getId(), 0, getString(R.string.cancel));
		
		// The items are added first, and the default handling runs afterwards.
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Executes after user selects item in the above context menu
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Check the string equality of the selected item and react accordingly
		if (item.getTitle().equals(getString(R.string.logout))) {
			// Logout
			new SelletraLogut(this);
			// The activity is closed right after logout starts.
			finish(); //close the activity
			return true;
		}
		else if (item.getTitle().equals(getString(R.string.basic_settings))) {
			// Requested with code 0. That result reaches this activity's onActivityResult, which
			// is not overridden here.
			activity.startActivityForResult(new Intent(context,
					BasicSettingsView.class), 0);
			
			if(activity.getParent() == null){
				activity.overridePendingTransition(R.anim.present_view_in, R.anim.present_view_out);
			 }else{
				 activity.getParent().overridePendingTransition(R.anim.present_view_in, R.anim.present_view_out);
			 }
		}
		// A new if chain starts here. Basic settings does not return early, so it falls through
		// these checks and ends at the final return.
		if (item.getTitle().equals(getString(R.string.privacy_settings))) {
			activity.startActivityForResult(new Intent(context,
					PrivacySettingsView.class), 0);
			
			if(activity.getParent() == null){
				activity.overridePendingTransition(R.anim.present_view_in, R.anim.present_view_out);
			 }else{
				 activity.getParent().overridePendingTransition(R.anim.present_view_in, R.anim.present_view_out);
			 }
			// Privacy settings is the only non-logout item that returns true directly.
			return true;
		}
		
		else if (item.getTitle().equals(getString(R.string.invited_friends))) {
			// The invite screen opens only when a user is stored; otherwise the selection falls
			// through to the final return.
			if(user != null){
				Intent i = new Intent(context, FollowAndInvite.class);
				activity.startActivity(i);
				if(activity.getParent() == null){
					activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				 }else{
					 activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				 }
			}
		}
		
		// Cancel returns true and the menu simply closes. Basic settings, invited friends and any
		// other title reach the default handler.
		return (item.getTitle().equals(getString(R.string.cancel))) ? true
				: super.onContextItemSelected(item);

	}
}
