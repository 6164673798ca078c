/*
 * Converts each friend from the Graph API into a SelletraUser whose id is the Facebook id prefixed
 * with "F", and posts those ids with the logged-in user's id to the server in
 * AsyncTaskFriendsFilter. onPostExecute matches the server's users against friendsList and
 * rebuilds that same list in place. Each section opens with a heading row whose userId is the
 * heading text: members not yet followed, invited friends, then friends to invite. The loader
 * dialog is hidden on every response. friendsList is also read by FacebookFriendsView, and it
 * stays null until the Graph callback runs.
 */
package com.selletra.android.followinvite;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.selletra.android.connection.PostConnectionAdapter;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.listadapter.FacebookFriendsAdapter;
import com.selletra.android.main.R;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.SZLoader;
import com.selletra.android.utils.SZSharedPreferences;
import com.selletra.android.utils.SelletraLogut;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the logged-in user's Facebook friends, asks the Selletra server which of them are already
 * members, and hands a list split into sections, each with a header row, to the adapter.
 */
public class FacebookDataCallAndFilter{
	protected Context context;
	protected Activity activity;
	/**
	 * Read once when the object is built; null means no stored user, and the constructor then
	 * starts logout and loads nothing.
	 */
	private SelletraUser loggedInUser = SZSharedPreferences.getSelletraUser("selletra-user", null);
	private Request.GraphUserListCallback userListCallBack = new SZGraphUserListCallback();
	/**
	 * Holds the converted Facebook friends, and after a successful filter the sectioned list
	 * handed to the adapter.
	 */
	ArrayList<SelletraUser> friendsList;
	ArrayList<SelletraUser> friendsOnSZIdsList;
	ArrayList<SelletraUser> friendsInvitedToSZList;
	public ArrayList<SelletraUser> getFriendsList(){return this.friendsList;}
	FacebookFriendsAdapter adapter;
	public FacebookDataCallAndFilter(Context context, Activity activity, FacebookFriendsAdapter adapter){
		this.context = context;
		this.activity = activity;
		this.adapter = adapter;
		if (this.loggedInUser == null) {
			new SelletraLogut(this.activity);
			return;
		}
		// Only Facebook accounts start a request; for other accounts nothing loads and the adapter
		// keeps the list it was given.
		if (this.loggedInUser.isFacebookUser()){
			// executeAsync returns at once; the rest of the work continues in
			// SZGraphUserListCallback.onCompleted.
			final Request request = Request.newMyFriendsRequest(Session.getActiveSession(), this.userListCallBack);
			request.executeAsync();
		}
	}

	private class SZGraphUserListCallback implements Request.GraphUserListCallback{
		@Override
		public void onCompleted(List<GraphUser> users, Response response) {
			// A null users list takes the error path, which ends in the "empty_cell" placeholder
			// row, not in the connection-error row.
			if (users!=null){
				friendsList = new ArrayList<SelletraUser>();
				String[] friendsIdsList = new String[users.size()];
				for (int i = 0; i < friendsIdsList.length; i++){
					GraphUser graphUserData = users.get(i);
					// Splitting on single spaces keeps only the first two parts: "Ann Lee Smith"
					// gives first name "Ann" and last name "Lee", and a one-word name gives an
					// empty last name.
					String[] userName = graphUserData.getName().split(" ");
					SelletraUser user = new SelletraUser(
							"F"+graphUserData.getId(), 
							userName[0],
							userName.length > 1 ? userName[1] : "", 
							"https://graph.facebook.com/{Facebook-Id}/picture?type=square".replace("{Facebook-Id}", graphUserData.getId()));
					friendsList.add(user);
					// The id array runs parallel to friendsList with the same "F" prefix, so the
					// server's user ids compare equal to getUserId in onPostExecute.
					friendsIdsList[i] = "F"+graphUserData.getId();
				}
				if (friendsList != null){
					new AsyncTaskFriendsFilter().AsyncTaskFriendsFilterStart(friendsIdsList);
				}
			} else {
				new AsyncTaskFriendsFilter().AsyncTaskFriendsFilterErrorConnection();
			}
		}

	}
	class AsyncTaskFriendsFilter extends AsyncTask<String[], Void, SZParsedResponse<ArrayList<SelletraUser>>> 
	{
		protected void AsyncTaskFriendsFilterStart(String[] friendsIdsList)
		{
			this.execute(friendsIdsList);
		}
		protected void AsyncTaskFriendsFilterErrorConnection(){
			// A zero-length varargs call leaves friendsIdsList empty in doInBackground, which then
			// returns a not-found response without calling the server.
			this.execute(new String[0][]);
		}
		@Override
		protected SZParsedResponse<ArrayList<SelletraUser>> doInBackground(String[]... friendsIdsList) 
		{
			SZParsedResponse<ArrayList<SelletraUser>> response = null;
			try {
				if (friendsIdsList.length==0){
					response = new SZParsedResponse<ArrayList<SelletraUser>>(HttpURLConnection.HTTP_NOT_FOUND);
				} else {
					// Only the first varargs element is sent, together with the logged-in user's
					// id.
					SZResponse szResponse = PostConnectionAdapter.executeFilterFriendsOnFriendList(friendsIdsList[0], loggedInUser.getUserId());
				response = SZResponseParser.parseUserSZProfiles(szResponse);
				}
			} catch (Exception e) {}

			// Any exception from the request or the parser leaves response null, which
			// onPostExecute shows as a single connection-error row.
			return response;
		}
		@Override
		protected void onPostExecute(SZParsedResponse<ArrayList<SelletraUser>> response) 
		{
			if (response==null){
				friendsList = new ArrayList<SelletraUser>();
				SelletraUser user = new SelletraUser();
				// The adapter learns of the failure only through this reserved userId on an
				// otherwise empty user.
				user.setUserId("error-connection-cell");
				friendsList.add(0,user);
				adapter.setFriendsList(friendsList);
				adapter.notifyDataSetChanged();
			} else if (response.getResponseCode()==HttpURLConnection.HTTP_OK){
				friendsOnSZIdsList = response.getData();
				friendsInvitedToSZList = new ArrayList<SelletraUser>();
				// Each match resets i to 0 and advances j; a server entry with no match lets i run
				// to the end, which stops the loop. Example: friendsList [A,B,C] and server [C,A]
				// remove C, then A, leaving [B] as the friends to invite.
				int i = 0;
				int j = 0;
				// Move friends already known to Selletra out of friendsList, copying their Facebook details
				while (i < friendsList.size() && j < friendsOnSZIdsList.size()) {
					SelletraUser user = friendsOnSZIdsList.get(j);
					if (user.getUserId().equals(friendsList.get(i).getUserId())){
						user.setFirstName(friendsList.get(i).getFirstName());
						user.setLastName(friendsList.get(i).getLastName());
						user.setPictureURL(friendsList.get(i).getPictureURL());
						user.setSZUser(true);
						if (user.isInvitedUser()){
							user.setStatus("INVITED");
							friendsInvitedToSZList.add(user);
						} 
						friendsList.remove(friendsList.get(i));
						i = 0;
						j++;
						continue;
					}
					i++;
				}
				// Invited users leave the member list so each user appears in only one section.
				for (SelletraUser user : friendsInvitedToSZList) {
					if (user.isInvitedUser()){
						friendsOnSZIdsList.remove(user);
					}
				}
				Collections.sort(friendsList, SelletraUser.COMPARE_BY_FIRSTNAME);

				// The invite heading goes first for now; the member and invited sections below are
				// inserted ahead of it.
				if (friendsList.size()>0){
					friendsList.add(0, new SelletraUser(
							context.getString(R.string.invite_to_SZ), 
							"", "","")
					);
				}
				// Iterating over a clone lets followed members be removed from the original
				// without a ConcurrentModificationException; followed members get no row at all.
				ArrayList<SelletraUser> temp = (ArrayList<SelletraUser>) friendsOnSZIdsList.clone();
				for (SelletraUser friend : temp) {
					if (friend.isFollowed()){
						friendsOnSZIdsList.remove(friend);
					}
				}
				if (!friendsOnSZIdsList.isEmpty()){
					friendsList.add(0, new SelletraUser(
							context.getString(R.string.friends_on_SZ), 
							"", "","")
					);
					Collections.sort(friendsOnSZIdsList, SelletraUser.COMPARE_BY_FIRSTNAME);
					// Members fill positions from 1, right after their heading at 0, pushing the
					// invite section down.
					friendsList.addAll(1,friendsOnSZIdsList);
				}
				if (friendsInvitedToSZList.size()>0){
					Collections.sort(friendsInvitedToSZList, SelletraUser.COMPARE_BY_FIRSTNAME);
					// The invited heading goes right after the member section: at 0 when there is
					// none, else at 1 plus the member count. Example: with two members the list
					// starts heading, m1, m2, so the invited heading lands at 3 and invited
					// friends from 4, still ahead of the invite heading.
					if (friendsOnSZIdsList.isEmpty()){
						friendsList.add(0+friendsOnSZIdsList.size(), new SelletraUser(
								context.getString(R.string.invited_friends), 
								"", "","")
						);
						friendsList.addAll(friendsOnSZIdsList.size()+1, friendsInvitedToSZList);
					} else {
						friendsList.add(1+friendsOnSZIdsList.size(), new SelletraUser(
								context.getString(R.string.invited_friends), 
								"", "","")
						);
						friendsList.addAll(friendsOnSZIdsList.size()+2, friendsInvitedToSZList);
					}	
				}
				// An empty list gets a single placeholder row with id "empty_cell"; otherwise the
				// activity's search layout is made visible.
				if (friendsList.isEmpty()){
					friendsList.add(0, new SelletraUser(
								"empty_cell", 
								"", "","No new Facebook friends to follow")
					);
				} else {
					((LinearLayout) activity.findViewById(R.id.friends_search_liner_layout)).setVisibility(View.VISIBLE);
				}
				adapter.setFriendsList(friendsList);
				adapter.notifyDataSetChanged();
			} else if (response.getResponseCode()==HttpURLConnection.HTTP_NOT_FOUND){
				// friendsList is null here when the Graph callback got no users; after a server
				// not-found it still holds every converted friend, and the placeholder goes above
				// them.
				if (friendsList == null){
					friendsList = new ArrayList<SelletraUser>();
				}
					friendsList.add(0, new SelletraUser(
									"empty_cell", 
									"", "","No new Facebook friends to follow")
									);
				adapter.setFriendsList(friendsList);
				adapter.notifyDataSetChanged();
			}
			// Runs for every response; codes other than OK and not-found leave the adapter
			// unchanged.
			SZLoader.SZLoaderHide();
		}

	}
}
