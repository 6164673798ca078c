/*
 * Backs a friends list view whose rows are SelletraUser entries. Entries whose user id equals one
 * of three localized header strings act as section headers, and the rest are friends. getView
 * picks a header layout or a friend row for each position and wires its buttons: Follow all sends
 * one bulk follow request for the friends-on-SZ section, Follow sends a single follow request, and
 * Invite or Invite all opens a Facebook requests dialog. The section filters walk friendsList from
 * index 1, stopping at or skipping header rows, so they rely on that header layout of the list.
 * After a sent invitation an auto-follow request runs, and on success the list is replaced from
 * FacebookDataCallAndFilter and redrawn.
 */
package com.selletra.android.listadapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.selletra.android.connection.PostConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.followinvite.FacebookDataCallAndFilter;
import com.selletra.android.img.downloader.util.ImageWorker;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.SZGoogleAnalytics;
import com.selletra.android.utils.SZSharedPreferences;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * 
 * Facebook Friends Adapter for List View.
 * 
 */
public class FacebookFriendsAdapter extends BaseAdapter {

	/**
	 * Header and friend rows in display order; when null, getCount gives 0 and getItem gives null,
	 * but getView and the filters read it directly.
	 */
	private List<SelletraUser> friendsList;
	/**
	 * Header strings are resolved once in the constructor; a row is a header when its user id
	 * equals one of them exactly.
	 */
	private String friendOnSZHeader;
	private String inviteToSZHeader;
	public String invitedHeaderId;
	private Activity activity;
	private Context context;
	/**
	 * Read once from shared preferences when the adapter is created; its user id goes with the
	 * bulk follow and auto-follow requests.
	 */
	private SelletraUser loggedInUser = SZSharedPreferences
			.getSelletraUser("selletra-user", null);
	/**
	 * Refers to this instance; the auto-follow task uses it to swap in the rebuilt list and
	 * refresh.
	 */
	private FacebookFriendsAdapter adapter;

	public FacebookFriendsAdapter(Activity activity,
			List<SelletraUser> friendsList) {
		// The list is kept as given, so later changes to it by the caller show up on the next
		// redraw.
		this.friendsList = friendsList;
		this.context = activity.getApplicationContext();
		this.activity = activity;
		this.invitedHeaderId = context.getString(R.string.invited_friends);
		this.friendOnSZHeader = context.getString(R.string.friends_on_SZ);
		this.inviteToSZHeader = context.getString(R.string.invite_to_SZ);
		adapter = this;
	}

	/**
	 * Only replaces the list; the caller must call notifyDataSetChanged, as the auto-follow task
	 * does.
	 */
	public void setFriendsList(List<SelletraUser> friendsList) {
		this.friendsList = friendsList;
	}

	@Override
	public int getCount() {
		return friendsList != null ? friendsList.size() : 0;
	}

	@Override
	public SelletraUser getItem(int position) {
		return friendsList != null ? friendsList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are not stable when rows are added or removed.
		return position;
	}

	/**
	 * Returns true when every element of subset is in superset, so an empty subset gives true;
	 * used to decide whether extra publish permissions must be requested.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final SelletraUser friendToDisplay = friendsList.get(position);
		View view = convertView;
		// With two or more rows the list holds sections; with one row that row is a status cell
		// for a connection error or an empty result.
		if (friendsList.size() > 1) {
			if (friendToDisplay.getUserId().equals(friendOnSZHeader)) {
				// Header views are always newly inflated; convertView is not reused for any
				// header.
				view = getHeaderWorkingView(convertView);

				TextView userName = (TextView) view
						.findViewById(R.id.table_header_title);
				userName.setText(friendOnSZHeader);

				Button followAllBtn = (Button) view
						.findViewById(R.id.header_button);
				followAllBtn.setText("Follow all");
				Typeface font = Typeface.create("Arial", Typeface.BOLD);
				followAllBtn.setTypeface(font);
				// Hidden by default and shown only when some friend in the section is not yet
				// followed and does not have the id "Invited Friends", so a fully followed section
				// shows no button.
				followAllBtn.setVisibility(View.INVISIBLE);
				SelletraUser[] friendOnSZList = filterFriendsOnSZList();
				for (int i = 0; i < friendOnSZList.length; i++) {
					if (!friendOnSZList[i].isFollowed()
							&& !friendOnSZList[i].getUserId().equals(
									"Invited Friends")) {
						followAllBtn.setVisibility(View.VISIBLE);
						followAllBtn.setEnabled(true);
						break;

					}
				}

				followAllBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						
						// When an active session lacks publish_stream, the extended write
						// permissions are requested if not all held; any exception is swallowed
						// and the follow goes ahead regardless.
						if (Session.getActiveSession() != null
								&& !Session.getActiveSession().getPermissions()
								.contains("publish_stream")) {
							try {
								List<String> PERMISSIONS = ConstantData.FacebookPermissions
										.getExtendedFbWritePremissions();
								Session session = Session.getActiveSession();

								if (session != null) {

									// Check for publish permissions
									List<String> permissions = session
											.getPermissions();
									if (!isSubsetOf(PERMISSIONS, permissions)) {

										Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
												activity, PERMISSIONS);
										session.requestNewPublishPermissions(newPermissionsRequest);
									}
								}
							} catch (Exception e) {

							}
						}
						try {
							// The bulk follow runs off the UI thread; on HTTP 200 the pressed
							// button is hidden and every friend in the section is marked followed
							// before redrawing, otherwise an error toast is shown.
							new AsyncTask<Void, Void, Integer>() {

								@Override
								protected Integer doInBackground(Void... params) {
									// For rows [friends-on-SZ header, A, B, invited header, C] the
									// ids sent are those of A and B.
									SZResponse response = PostConnectionAdapter
											.executeFollowBulkOfFriends(
													filterFriendOnSZIdsList(),
													loggedInUser.getUserId());
									return response.getResponseCode();
								}

								@Override
								protected void onPostExecute(Integer result) {
									if (result != null && result == HttpURLConnection.HTTP_OK) {

										v.setVisibility(View.INVISIBLE);
										SelletraUser[] friendOnSZList = filterFriendsOnSZList();
										for (int i = 0; i < friendOnSZList.length; i++) {
											friendOnSZList[i]
													.setFollowed(true);
										}
										notifyDataSetChanged();
									} else {

										makeToast("Connection Error");
									}
									super.onPostExecute(result);
								}
							}.execute();
						} catch (Exception e) {
							
						}
					
					}
				});

			}

			else if (friendToDisplay.getUserId().equals(invitedHeaderId)) {

				// Only the title is set here; the header button keeps whatever state the freshly
				// inflated layout gives it.
				view = getHeaderWorkingView(convertView);
				TextView userName = (TextView) view
						.findViewById(R.id.table_header_title);
				userName.setText(invitedHeaderId);

			}

			else if (friendToDisplay.getUserId().equals(inviteToSZHeader)) {
				view = getHeaderWorkingView(convertView);
				TextView userName = (TextView) view
						.findViewById(R.id.table_header_title);
				userName.setText(inviteToSZHeader);

				Button inviteAllBtn = (Button) view
						.findViewById(R.id.header_button);
				inviteAllBtn.setText("Invite all");
				Typeface font = Typeface.create("Arial", Typeface.BOLD);
				inviteAllBtn.setTypeface(font);
				// The button is shown only when at least one non-SZ row exists after index 0.
				if (calculateInviteFriendsIdsItemsListCounter() <= 0) {
					inviteAllBtn.setVisibility(View.INVISIBLE);
				} else {
					inviteAllBtn.setVisibility(View.VISIBLE);
				}

				inviteAllBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Session.getActiveSession() != null
								&& !Session.getActiveSession().getPermissions()
								.contains("publish_stream")) {
							try {
								List<String> PERMISSIONS = ConstantData.FacebookPermissions
										.getExtendedFbWritePremissions();
								Session session = Session.getActiveSession();

								if (session != null) {

									// Check for publish permissions
									List<String> permissions = session
											.getPermissions();
									if (!isSubsetOf(PERMISSIONS, permissions)) {

										Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
												activity, PERMISSIONS);

										session.requestNewPublishPermissions(newPermissionsRequest);
									}
								}
							} catch (Exception e) {

							}
						}
				
						// Each id loses its first character before joining; for ids "F1", "F2" the
						// string sent is "1,2". With 120 candidates only the first 50 are joined,
						// with 49 commas.
						String[] inviteFriendsIdsList = filterInviteFriendIdsList();
						String ids = "";
						// At most 50 friends are invited at once
						int numberOfFriendsToInvite = 50;
						if (inviteFriendsIdsList.length < 50) {
							numberOfFriendsToInvite = inviteFriendsIdsList.length;
						}
						for (int i = 0; i < numberOfFriendsToInvite; i++) {
							ids += inviteFriendsIdsList[i].substring(1,
									inviteFriendsIdsList[i].length());
							if (i != numberOfFriendsToInvite - 1) {
								ids += ",";
							}
						}
						sendFacebookInvitation(ids);

					}

				});

			}

			else {

				// A recycled view is reused only if it contains friend_photo, meaning it came from
				// a friend row; a header or status view is replaced with a new friend row.
				if (view == null) {

					view = getFriendWorkingView(convertView);
				} else {
					ImageView friendImage = (ImageView) view
							.findViewById(R.id.friend_photo);
					if (friendImage == null) {
						view = getFriendWorkingView(convertView);
					}
				}

				TextView userName = (TextView) view
						.findViewById(R.id.friend_name);
				userName.setText(friendToDisplay.getDisplayName());
				ImageView friendImage = (ImageView) view
						.findViewById(R.id.friend_photo);
				// The picture is loaded through the retaining activity's image downloader in the
				// circled profile style.
				SelletraController.retainingActivity.getImagesDownloader()
						.loadImage(friendToDisplay.getPictureURL(),
								friendImage,
								ImageWorker.ImageParams.CIRCLED_USER_PROFILE_IMAGE, null);

				Button actionButton = (Button) view
						.findViewById(R.id.action_on_friend);
				Typeface font = Typeface.create("Arial", Typeface.BOLD);
				actionButton.setTypeface(font);
				// SZ user and invited gives a disabled pending label, SZ user already followed
				// gives disabled Following, SZ user not followed gives enabled Follow, and anyone
				// else gives enabled Invite.
				if (friendToDisplay.isSZUser()) {
					if (friendToDisplay.isInvitedUser()) {
						actionButton.setText(context.getString(R.string.pending));
						actionButton.setEnabled(false);
					} else {
						if (friendToDisplay.isFollowed()) {
							actionButton.setText("Following");
							actionButton.setEnabled(false);
						} else {
							actionButton.setText("Follow");
							actionButton.setEnabled(true);
						}
					}
				} else {
					actionButton.setText("Invite");
					actionButton.setEnabled(true);
				}

				actionButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						// The same string is used for category, action and label, with value 1.
						SZGoogleAnalytics.trackEvent(activity
								.getString(R.string.follow_and_invite_action),
								activity.getString(R.string.follow_and_invite_action),
								activity.getString(R.string.follow_and_invite_action),
								1);
						
						if (Session.getActiveSession() != null
								&& !Session.getActiveSession().getPermissions()
								.contains("publish_stream")) {
							try {
								List<String> PERMISSIONS = ConstantData.FacebookPermissions
										.getExtendedFbWritePremissions();
								Session session = Session.getActiveSession();

								if (session != null) {

									// Check for publish permissions
									List<String> permissions = session
											.getPermissions();
									if (!isSubsetOf(PERMISSIONS, permissions)) {

										Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
												activity, PERMISSIONS);
										session.requestNewPublishPermissions(newPermissionsRequest);
									}
								}
							} catch (Exception e) {

							}
						}
						// The action is chosen by the button's text, so these literals must match
						// the labels set above; disabled labels never reach here.
						if (((Button) v).getText().equals("Follow")) {

							new AsyncTask<Void, Void, Integer>() {

								@Override
								protected Integer doInBackground(Void... params) {
									SZResponse res = PostConnectionAdapter
											.executeFollowUser(friendToDisplay
													.getUserId());
									return res.getResponseCode();
								}

								@Override
								protected void onPostExecute(Integer result) {
									if (result != null && result == HttpURLConnection.HTTP_OK) {
										// The model is marked followed so the redraw keeps the
										// Following label after the view is recycled.
										friendToDisplay.setFollowed(true);
										((Button) v).setText("Following");
										((Button) v).setEnabled(false);
										notifyDataSetChanged();
									} else {

										makeToast("Connection Error");
									}
								}
							}.execute();

						} else if (((Button) v).getText().equals("Invite")) {

							// The first character of the user id is stripped, as in Invite all, so
							// a single id reaches sendFacebookInvitation without a comma.
							sendFacebookInvitation(friendToDisplay.getUserId()
									.substring(1,
											friendToDisplay.getUserId().length()));
						}
					}
				});

			}
		} else {
			// Status rows are recognized by special user ids; the empty cell's message text is
			// carried in its picture URL field.
			if (friendToDisplay.getUserId().equals("error-connection-cell")) {
				LayoutInflater infalInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = infalInflater.inflate(R.layout.error_view, null);
			} else if (friendToDisplay.getUserId().equals("empty_cell")) {
				LayoutInflater infalInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = infalInflater.inflate(R.layout.empty_view, null);

				TextView messageText = (TextView) view
						.findViewById(R.id.msg_textView);
				messageText.setText(friendToDisplay.getPictureURL());
			}
		}

		return view;
	}

	/**
	 * The convertView argument is ignored and a new row is inflated with no parent.
	 */
	private View getFriendWorkingView(View convertView) {
		LayoutInflater infalInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return infalInflater.inflate(R.layout.friend_list_row, null);

	}

	/**
	 * Like getFriendWorkingView, this always inflates a new header row and ignores convertView.
	 */
	private View getHeaderWorkingView(View convertView) {
		LayoutInflater infalInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return infalInflater.inflate(R.layout.friend_list_header_row, null);

	}

	/**
	 * A comma marks a bulk invite, and then the auto-follow list is the invite section's first
	 * friends, as many as the ids sent (Invite all sends at most 50). A single id, including a bulk
	 * invite of exactly one friend, is sent on its own with "F" put back.
	 */
	private void sendFacebookInvitation(String id) {
		String[] ids;
		if (id.contains(",")) {
			ids = Arrays.copyOf(filterInviteFriendIdsList(), id.split(",").length);
		} else {
			ids = new String[1];
			ids[0] = "F" + id;
		}
		Bundle params = new Bundle();
		params.putString("message",
				"Invite you to explore nearby Facebook Offers using SelleTra.");
		// The dialog gets the stripped, comma-separated ids, while the auto-follow list keeps the
		// stored ids.
		params.putString("to", id);

		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(
				activity, Session.getActiveSession(), params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values,
							FacebookException error) {
						// A cancelled dialog and any other error give different toasts, and
						// neither starts the auto-follow.
						if (error != null) {
							if (error instanceof FacebookOperationCanceledException) {
								Toast.makeText(
										activity.getApplicationContext(),
										"Request cancelled", Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(
										activity.getApplicationContext(),
										"Network Error", Toast.LENGTH_SHORT)
										.show();
							}
						} else {
							// A completed dialog without a request value is treated as a cancel.
							final String requestId = values
									.getString("request");
							if (requestId != null) {
								Toast.makeText(
										activity.getApplicationContext(),
										"Request sent", Toast.LENGTH_SHORT)
										.show();
								// Auto-follow starts only after Facebook reports a request id.
								new AsyncTaskAutoFollow(ids)
										.AsyncTaskAutoFollowStart(ids);

							} else {
								Toast.makeText(
										activity.getApplicationContext(),
										"Request cancelled", Toast.LENGTH_SHORT)
										.show();
							}
						}
					}

					// Sends the ids given to its constructor together with the logged-in user's
					// id; any exception leaves the response null, which onPostExecute reports as a
					// connection error.
					class AsyncTaskAutoFollow extends
							AsyncTask<String[], Void, SZResponse> {
						private final String[] ids;

						AsyncTaskAutoFollow(String[] ids) {
							this.ids = ids;
						}

						protected void AsyncTaskAutoFollowStart(
								String[] friendsIdsList) {
							execute(new String[][] { friendsIdsList });
						}

						@Override
						protected SZResponse doInBackground(
								String[]... friendsIdsList) {
							SZResponse response = null;
							try {
								response = PostConnectionAdapter
										.executeAutoFollowAfterInvite(ids,
												loggedInUser.getUserId());
							} catch (Exception e) {

							}
							return response;
						}

						@Override
						protected void onPostExecute(SZResponse response) {
							if (response != null && response.getResponseCode() == HttpURLConnection.HTTP_OK) {

								// On HTTP 200 the whole list is replaced with the one
								// FacebookDataCallAndFilter provides and redrawn.
								FacebookDataCallAndFilter data = new FacebookDataCallAndFilter(
										context, activity, adapter);
								adapter.setFriendsList(data.getFriendsList());
								adapter.notifyDataSetChanged();

							} else {
								makeToast("Connection Error");
							}

						}
					}

				}).build();
		requestsDialog.show();
	}

	/**
	 * Counts rows from index 1 up to the invited header, or the invite-to-SZ header when there
	 * is no invited section. Without either header, it counts every row after index 0.
	 */
	private int calculateFriendsOnSZIdsItemsListCounter() {
		int friendsIdsListSize = 0;
		// For [friends-on-SZ header, A, B, invited header, C] the loop counts A and B, then stops,
		// giving 2.
		for (int i = 1; i < friendsList.size(); i++) {

			if (friendsList.get(i).getUserId().equals(invitedHeaderId)
					|| friendsList.get(i).getUserId().equals(inviteToSZHeader))
				break;
			friendsIdsListSize++;
		}
		return friendsIdsListSize;
	}

	private String[] filterFriendOnSZIdsList() {
		// The same walk as the counter, so the array is filled exactly with no null slots.
		String[] friendsIdsList = new String[calculateFriendsOnSZIdsItemsListCounter()];
		int j = 0;
		for (int i = 1; i < friendsList.size(); i++) {
			if (friendsList.get(i).getUserId().equals(invitedHeaderId)
					|| friendsList.get(i).getUserId().equals(inviteToSZHeader))
				break;
			friendsIdsList[j] = friendsList.get(i).getUserId();
			j++;
		}
		return friendsIdsList;
	}

	private SelletraUser[] filterFriendsOnSZList() {
		// Same walk again, returning the row objects so callers can read or set their followed
		// state.
		SelletraUser[] friendsOnSZList = new SelletraUser[calculateFriendsOnSZIdsItemsListCounter()];
		int j = 0;
		for (int i = 1; i < friendsList.size(); i++) {
			if (friendsList.get(i).getUserId().equals(invitedHeaderId)
					|| friendsList.get(i).getUserId().equals(inviteToSZHeader))
				break;
			friendsOnSZList[j] = friendsList.get(i);
			j++;
		}
		return friendsOnSZList;
	}

	private int calculateInvitedFriendsIdsItemsListCounter() {
		// Unlike the other counters, this looks at every row, index 0 included, and counts those
		// that are both SZ users and invited.
		int invitedFriendsIdsListSize = 0;
		for (SelletraUser item : friendsList) {
			if (item.isSZUser() && item.isInvitedUser()) {
				invitedFriendsIdsListSize++;
			}
		}
		return invitedFriendsIdsListSize;
	}

	/**
	 * Counts the rows that filterInviteFriendIdsList collects (a section may be missing).
	 */
	private int calculateInviteFriendsIdsItemsListCounter() {
		int inviteFriendsIdsListSize = 0;
		// Non-SZ rows in any section after index 0 are counted; for [invite header, X non-SZ, Y SZ
		// user, Z non-SZ] the result is 2.
		for (int i = 1; i < friendsList.size(); i++) {
			if (!friendsList.get(i).getUserId().equals(invitedHeaderId)
					&& !friendsList.get(i).getUserId().equals(inviteToSZHeader)
					&& !friendsList.get(i).isSZUser())
				inviteFriendsIdsListSize++;
		}
		return inviteFriendsIdsListSize;
	}

	private String[] filterInviteFriendIdsList() {
		// Sized by the counter, which uses the same condition, so j ends exactly at the array's
		// length.
		String[] inviteFriendsIdsList = new String[calculateInviteFriendsIdsItemsListCounter()];
		int j = 0;
		for (int i = 1; i <= friendsList.size() - 1; i++) {
			if (!friendsList.get(i).getUserId().equals(invitedHeaderId)
					&& !friendsList.get(i).getUserId().equals(inviteToSZHeader)
					&& !friendsList.get(i).isSZUser()) {
				inviteFriendsIdsList[j] = friendsList.get(i).getUserId();
				j++;
			}

		}
		return inviteFriendsIdsList;
	}
	
	private void makeToast(String message) {
		// Layout set for Toast
		LayoutInflater inflater = this.activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.successfull_toast,
				(ViewGroup) this.activity
						.findViewById(R.id.successfull_toast_root));
		TextView mesg = (TextView) layout.findViewById(R.id.textView1);
		ImageView imageView = (ImageView) layout.findViewById(R.id.imageView1);
		imageView.setBackgroundResource(R.drawable.no_internt_connection);

		mesg.setText(message);
		Toast toast = new Toast(this.activity.getApplicationContext());
		// The toast is placed at the top, pushed 300 pixels down.
		toast.setGravity(Gravity.TOP, 0, 300);

		toast.setDuration(3);
		toast.setView(layout);
		toast.show();
	}

}
