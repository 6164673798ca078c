/*
 * Shows one user's profile. The activity reads a serialized user from the launching intent and
 * runs GetUserProfile, which fetches the server profile in the background and adds name, link and
 * picture from the Facebook Graph API. On the UI thread it then fills the counters and buttons. A
 * loader dialog appears in onPreExecute and is hidden on completion, cancellation or back press.
 * The follow button starts small background tasks that post or delete the follow connection and
 * flip the shared user's followed flag on HTTP 200. A failed fetch hides the data container and
 * shows an error container whose refresh button fetches again.
 */
package com.selletra.android.usersprofiles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.selletra.android.connection.DeleteConnectionAdapter;
import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.connection.PostConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.img.downloader.util.ImageWorker;
import com.selletra.android.main.GCMIntentService;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.SZGoogleAnalytics;
import com.selletra.android.utils.SZLoader;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.List;

public class UserProfileView extends Activity {

	private ImageView profilePicture = null;

	private TextView name = null;

	private TextView followingMeLabel = null;

	private Button numberOfMyLikes = null;

	private Button numberOfStoresIlike = null;

	private Button numberOfMyClaimedOffers = null;

	private Button numberOfMyFollowers = null;

	private Button numberOfMyFollowings = null;

	private Button followUnfollow = null;

	private Button refresh = null;

	private TextView numberOfFollowingsLabel = null;

	private TextView numberOfFollowersLabel = null;

	/**
	 * Read from the "selletra-user" extra; only its id is used to fetch, and when it is null no
	 * fetch is ever started.
	 */
	private SelletraUser user = null;

	/**
	 * Both this and context point at this activity once onCreate sets them; listeners use them for
	 * navigation and the permission request.
	 */
	private Activity activity = null;

	private Context context = null;

	/**
	 * The latest fetch task; each refresh replaces this reference with a new task, and
	 * onBackPressed cancels only the one held here.
	 */
	private GetUserProfile getUserProfile = null;

	/**
	 * Visibility of this and errorContainer is swapped: data is shown during and after a good
	 * fetch, the error view when the fetch yields null.
	 */
	private RelativeLayout dataContainer = null;

	private RelativeLayout errorContainer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_profile_view);

		SZGoogleAnalytics.trackActivity(getString(R.string.user_profile_view));

		// A missing extra leaves user null, so the screen stays empty and refresh does nothing.
		user = (SelletraUser) getIntent().getSerializableExtra(
				"selletra-user");
		// When the email is empty, the notification whose id came in "selletra-padge-id" is
		// cleared.
		if (user != null && user.getEmail().equals("")) {
			int padge = getIntent().getExtras().getInt(
					"selletra-padge-id");
			user.setUserId(user.getUserId());

			if (GCMIntentService.mNotificationManager != null) {
				GCMIntentService.mNotificationManager.cancel(padge);
			}

		}
		activity = this;
		context = this;

		// Must run before the refresh listener is attached, since refresh is null until initView
		// binds it.
		initView();

		// The data layout is shown again before refetching so the loader sits over it; if this
		// fetch also fails, onPostExecute swaps the containers back.
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (user != null) {
					dataContainer.setVisibility(RelativeLayout.VISIBLE);
					errorContainer.setVisibility(RelativeLayout.INVISIBLE);
					getUserProfile = new GetUserProfile();
					getUserProfile.execute(user.getUserId());
				}

			}
		});

		if (user != null) {
			getUserProfile = new GetUserProfile();
			getUserProfile.execute(user.getUserId());
		}

	}

	@Override
	public void onBackPressed() {
		// An unfinished fetch is cancelled when the user leaves; the loader is hidden here as
		// well, whatever state the task is in.
		if (getUserProfile != null
				&& !getUserProfile.getStatus().equals(
						AsyncTask.Status.FINISHED)) {
			getUserProfile.cancel(true);
		}
		SZLoader.SZLoaderHide();
		super.onBackPressed();
		// When this activity is embedded in a parent, the slide animation is applied to the
		// parent, which owns the visible transition.
		if (activity.getParent() == null) {
			activity.overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
		} else {
			activity.getParent().overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
		}

	}

	/**
	 * Binds every view field from the layout set in onCreate; all later code assumes these are
	 * non-null, so this must follow setContentView.
	 */
	private void initView() {
		profilePicture = (ImageView) findViewById(R.id.my_picture);
		name = (TextView) findViewById(R.id.my_name);
		followingMeLabel = (TextView) findViewById(R.id.is_following);
		numberOfMyLikes = (Button) findViewById(R.id.number_of_my_likes_btn);
		numberOfStoresIlike = (Button) findViewById(R.id.number_of_stores_i_like_btn);
		numberOfMyClaimedOffers = (Button) findViewById(R.id.number_of_my_claimed_offers_btn);
		numberOfMyFollowers = (Button) findViewById(R.id.number_of_my_followers_btn);
		numberOfMyFollowings = (Button) findViewById(R.id.number_of_my_followings_btn);
		refresh = (Button) findViewById(R.id.refresh);
		followUnfollow = (Button) findViewById(R.id.follow_unfollow);
		dataContainer = (RelativeLayout) findViewById(R.id.dataContainer);
		errorContainer = (RelativeLayout) findViewById(R.id.errorContainer);
		numberOfFollowersLabel = (TextView) findViewById(R.id.usr_profile_num_of_followers_lbl);
		numberOfFollowingsLabel = (TextView) findViewById(R.id.usr_profile_num_of_followings_lbl);
	}

	/**
	 * Takes the user id as its single parameter and returns the enriched user, or null on any
	 * failure; onPostExecute turns null into the error state.
	 */
	private class GetUserProfile extends AsyncTask<String, Void, SelletraUser> {

		@Override
		protected void onPreExecute() {
			SZLoader.SZCustomDialogShow(UserProfileView.this, UserProfileView.this,
					(ViewGroup) findViewById(R.id.layout_root));
		}

		@Override
		protected SelletraUser doInBackground(final String... requestStrings) {
			// Only requestStrings[0] is read; the server profile is used only when parsing gave a
			// result, its data is present and the code is 200.
			SZResponse response = GetConnectionAdapter.executeUserDetails(requestStrings[0]);
			SZParsedResponse<SelletraUser> userSZProfile = SZResponseParser
					.parseUserSZProfile(response);
			SelletraUser user = null;
			if (userSZProfile != null && userSZProfile.getData() != null
					&& userSZProfile.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// The Graph lookup runs on this same background thread, since executeAndWait
				// blocks until the response arrives.
				user = getFacebookUserData(userSZProfile.getData());
			}
			return user;
		}

		@Override
		protected void onPostExecute(final SelletraUser tempUser) {
			SZLoader.SZLoaderHide();
			if (tempUser != null) {
				// Uses the image downloader held by SelletraController.retainingActivity, which
				// must already be set when this runs.
				SelletraController.retainingActivity.getImagesDownloader().loadImage(
						tempUser.getPictureURL(), profilePicture,
						ImageWorker.ImageParams.DEFAULT_USER_PROFILE_IMAGE, null);
				// The label is only ever set, never cleared, so for a non-follower it keeps
				// whatever text the layout gives it.
				if (tempUser.isFollowingMe()) {
					followingMeLabel.setText("is following you");
				}
				name.setText(tempUser.getDisplayName());
				// Counts are turned into strings by concatenation; setText with a bare int would
				// be read as a string resource id instead.
				numberOfMyFollowers.setText(tempUser.getNumberOfFollowers() + "");
				numberOfMyFollowings.setText(tempUser.getNumberOfFollowing() + "");
				numberOfMyClaimedOffers.setText(tempUser.getNumberOfCalimedOffers() + "");
				numberOfMyClaimedOffers.setEnabled(false);
				numberOfMyLikes.setText(tempUser.getNumberOfMyLikes() + "");
				numberOfMyLikes.setEnabled(false);
				numberOfStoresIlike.setText(tempUser.getNumberOfStoreLikes() + "");
				numberOfStoresIlike.setEnabled(false);
				// The listener is chosen by follow state at load time, but in both states each
				// click re-reads tempUser.isFollowed(), so the button toggles correctly after every
				// successful call.
				if (tempUser.isFollowed()) {
					followUnfollow.setText("UnFollow");
					followUnfollow.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View v) {
							// Only when a session exists without "publish_stream" are the missing
							// extended write permissions requested; any exception is swallowed,
							// and the follow or unfollow call below goes ahead without waiting for
							// the grant.
							if (Session.getActiveSession() != null && !Session.getActiveSession().getPermissions()
									.contains("publish_stream")) {
								try {
									// Request the extended publish
									// permissions if they are missing.
									final List<String> PERMISSIONS = ConstantData.FacebookPermissions
											.getExtendedFbWritePremissions();
									final Session session = Session
											.getActiveSession();
									if (session != null) {
										final List<String> permissions = session
												.getPermissions();
										if (!isSubsetOf(PERMISSIONS,
												permissions)) {
											final Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
													activity, PERMISSIONS);
											session.requestNewPublishPermissions(newPermissionsRequest);

										}

									}

								} catch (final Exception e) {
								}

							}
							if (tempUser.isFollowed()) {
								unFollow(tempUser);

							} else {

								// On 200 the shared tempUser is marked followed and the label
								// flips; any other code leaves both unchanged.
								new AsyncTask<Void, Void, Integer>() {

									@Override
									protected Integer doInBackground(final Void... params) {
										final SZResponse res = PostConnectionAdapter
												.executeFollowUser(tempUser.getUserId());
										return res.getResponseCode();
									}

									@Override
									protected void onPostExecute(Integer result) {
										if (result != null && result == HttpURLConnection.HTTP_OK) {
											tempUser.setFollowed(true);
											followUnfollow.setText("UnFollow");
										}
										super.onPostExecute(result);
									}

								}.execute();
							}
						}
					});
				} else {
					followUnfollow.setText("Follow");
					followUnfollow.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View v) {
							// Reached after a follow succeeded from this listener, since that sets
							// the flag on the same tempUser object.
							if (tempUser.isFollowed()) {
								unFollow(tempUser);
								return;
							}
							// The same follow request as the other listener, without the
							// permission check first.
							new AsyncTask<Void, Void, Integer>() {

								@Override
								protected Integer doInBackground(final Void... params) {
									final SZResponse res = PostConnectionAdapter
											.executeFollowUser(tempUser.getUserId());
									return res.getResponseCode();
								}

								@Override
								protected void onPostExecute(Integer result) {
									if (result != null && result == HttpURLConnection.HTTP_OK) {
										tempUser.setFollowed(true);
										followUnfollow.setText("UnFollow");
									}
									super.onPostExecute(result);
								}

							}.execute();

						}
					});
				}

				// Claimed offers, store likes and likes were already disabled above whatever their
				// count, so none of these three checks enables a button.
				if (tempUser.getNumberOfCalimedOffers() > 0) {
					numberOfMyClaimedOffers.setEnabled(false);
				}
				if (tempUser.getNumberOfStoreLikes() <= 0) {
					numberOfStoresIlike.setEnabled(false);
				}
				if (tempUser.getNumberOfMyLikes() <= 0) {
					numberOfMyLikes.setEnabled(false);
				}
				// A count above zero makes the counter clickable and info-coloured; zero or less
				// disables it in the label colour. For example, 3 followers opens UserFollowers, 0
				// does nothing.
				if (tempUser.getNumberOfFollowers() > 0) {
					numberOfMyFollowers.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View v) {
							// The list screen receives the enriched user and its title string
							// under "view-name".
							final Intent intent = new Intent(context,
									UserFollowers.class);
							intent.putExtra("selletra-user",
									tempUser);
							intent.putExtra(
									"view-name",
									activity.getResources().getString(
											R.string.my_followers));
							activity.startActivity(intent);
							if (activity.getParent() == null) {
								activity.overridePendingTransition(
										R.anim.slide_in_left, R.anim.slide_out_left);
							} else {
								activity.getParent().overridePendingTransition(
										R.anim.slide_in_left, R.anim.slide_out_left);
							}
						}
					});
					numberOfMyFollowers.setEnabled(true);
					numberOfMyFollowers.setTextColor(getResources().getColor(R.color.info_color));
					numberOfFollowersLabel.setTextColor(getResources().getColor(R.color.info_color));
				} else {
					numberOfMyFollowers.setEnabled(false);
					numberOfMyFollowers.setTextColor(getResources().getColor(R.color.label_color));
					numberOfFollowersLabel.setTextColor(getResources().getColor(R.color.label_color));
				}
				if (tempUser.getNumberOfFollowing() > 0) {
					numberOfMyFollowings.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View v) {
							final Intent intent = new Intent(context,
									UserFollowings.class);
							intent.putExtra("selletra-user",
									tempUser);
							intent.putExtra(
									"view-name",
									activity.getResources().getString(
											R.string.people_i_follow));
							activity.startActivity(intent);
							if (activity.getParent() == null) {
								activity.overridePendingTransition(
										R.anim.slide_in_left, R.anim.slide_out_left);
							} else {
								activity.getParent().overridePendingTransition(
										R.anim.slide_in_left, R.anim.slide_out_left);
							}

						}
					});
					numberOfMyFollowings.setEnabled(true);
					numberOfMyFollowings.setTextColor(getResources().getColor(R.color.info_color));
					numberOfFollowingsLabel.setTextColor(getResources().getColor(R.color.info_color));
				} else {
					numberOfMyFollowings.setEnabled(false);
					numberOfMyFollowings.setTextColor(getResources().getColor(R.color.label_color));
					numberOfFollowingsLabel.setTextColor(getResources().getColor(R.color.label_color));
				}
			} else {
				// Null result: every counter is disabled and greyed, and the error container
				// replaces the data one so refresh can retry.
				numberOfMyClaimedOffers.setEnabled(false);
				numberOfStoresIlike.setEnabled(false);
				numberOfMyLikes.setEnabled(false);
				numberOfMyFollowers.setEnabled(false);
				numberOfMyFollowers.setTextColor(getResources().getColor(R.color.label_color));
				numberOfFollowersLabel.setTextColor(getResources().getColor(R.color.label_color));
				numberOfMyFollowings.setEnabled(false);
				numberOfMyFollowings.setTextColor(getResources().getColor(R.color.label_color));
				numberOfFollowingsLabel.setTextColor(getResources().getColor(R.color.label_color));
				dataContainer.setVisibility(RelativeLayout.INVISIBLE);
				errorContainer.setVisibility(RelativeLayout.VISIBLE);

			}
			super.onPostExecute(tempUser);
		}

		/**
		 * Looks the user up with the active session; on a Graph error or an exception, the server
		 * user comes back unchanged, so the profile still shows without Facebook fields.
		 */
		private SelletraUser getFacebookUserData(SelletraUser user) {
			try {
				// Facebook ids are stored with an "F" prefix
				final Request request = new Request(Session.getActiveSession(), "/"
						+ (user.getUserId().startsWith("F") ? user.getUserId()
								.substring(1) : user.getUserId()));
				final Response response = Request.executeAndWait(request);
				if (response != null && response.getError() == null) {

					GraphUser fbuser = response.getGraphObjectAs(GraphUser.class);
					// This id replaces the server user with a new object holding only the id and a
					// first name, so the server counts and followed flag are discarded.
					if (fbuser != null && fbuser.getId().equals("Deactivated-account")) {
						user = new SelletraUser();
						user.setUserId(fbuser.getId());
						user.setFirstName("Deactivated-account");
					} else {
						// The picture URL is built from the Graph id with a square type and a 200
						// by 200 size; the profile link is stored in the email field.
						String profilePicture = "https://graph.facebook.com/{Facebook-Id}/picture?type=square"

						.replace("{Facebook-Id}",
								fbuser.getId());
						profilePicture += "&width=200&height=200";
						user.setFirstName(fbuser.getFirstName());
						user.setLastName(fbuser.getLastName());
						user.setEmail(fbuser.getLink());
						user.setPictureURL(profilePicture);
					}
				}
			} catch (Exception e) {
				// The log tag joins the string forms of both class objects.
				Log.e(UserProfileView.class + "/" + GetUserProfile.class,
						e.getMessage(), e);
			}
			return user;
		}

		@Override
		protected void onCancelled() {
			SZLoader.SZLoaderHide();
			super.onCancelled();
		}

		/**
		 * Deletes the follow connection; on 200 it clears the flag and sets the label to Follow,
		 * so the next click of either listener follows again.
		 */
		private void unFollow(final SelletraUser tempUser) {
			new AsyncTask<Void, Void, Integer>() {

				@Override
				protected Integer doInBackground(final Void... params) {
					final SZResponse res = DeleteConnectionAdapter
							.executeUnFollowUser(tempUser.getUserId());
					return res.getResponseCode();
				}

				@Override
				protected void onPostExecute(Integer result) {
					if (result != null && result == HttpURLConnection.HTTP_OK) {
						tempUser.setFollowed(false);
						followUnfollow.setText("Follow");
					}
					super.onPostExecute(result);
				}

			}.execute();
		}

		/**
		 * True when each element of subset is in superset; an empty subset gives true, so no
		 * permission request is made.
		 */
		private boolean isSubsetOf(final Collection<String> subset,
				final Collection<String> superset) {
			for (final String string : subset) {
				if (!superset.contains(string)) {
					return false;
				}
			}
			return true;
		}
	}
}
