/*
 * Filters, as the user types, the friends list handed over by FacebookFriendsView. Each text
 * change rebuilds filteredList from allFriends, dropping heading rows and keeping friends whose
 * full name contains the typed text, ignoring case. addHeaders then puts the headings back, and a
 * fresh FacebookFriendsAdapter is set on the list. addHeaders depends on rows keeping the order
 * FacebookDataCallAndFilter built: members, invited friends, friends to invite.
 */
package com.selletra.android.followinvite;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.selletra.android.listadapter.FacebookFriendsAdapter;
import com.selletra.android.main.R;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.SZLoader;

import java.util.ArrayList;

public class FriendsSearch extends Activity{
	private EditText searcher = null;
	private ListView friendsListView;
	private ArrayList<SelletraUser> allFriends;
	private ArrayList<SelletraUser> filteredList;
	private Activity activity;
	private String friendOnSZHeader;
	private String inviteToSZHeader;
	private String invitedSZHeader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friends_search);
		this.activity = this;
		LinearLayout layout = (LinearLayout) activity.findViewById(R.id.friends_search_liner_layout);
		layout.setVisibility(View.VISIBLE);
		friendOnSZHeader = this.getString(R.string.friends_on_SZ);
		inviteToSZHeader = this.getString(R.string.invite_to_SZ);
		invitedSZHeader = this.getString(R.string.invited_friends);
		friendsListView = (ListView)findViewById(R.id.friendsList);
		// This list includes header rows from FacebookDataCallAndFilter, which are recognised
		// below by their userId text. It is null when search opened before the friends loaded.
		allFriends = (ArrayList<SelletraUser>) this.getIntent().getSerializableExtra("friends_with_headers");
		if (allFriends == null) allFriends = new ArrayList<SelletraUser>();
		this.searcher = (EditText)findViewById(R.id.friends_search_text);
		final TextWatcher textWacher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				filteredList = new ArrayList<SelletraUser>();
					for (SelletraUser friend : allFriends) {
						// Heading rows are recognised by a userId containing one of the three
						// heading strings, read from the same string resources used to create
						// them.
						if (!friend.getUserId().contains(friendOnSZHeader)
								&& !friend.getUserId().contains(inviteToSZHeader)
								&& !friend.getUserId().contains(invitedSZHeader)){
							// An empty query is contained in every name, so clearing the field
							// shows every non-heading row again.
							if (friend.getFullName().toLowerCase().contains(s.toString().toLowerCase())){
								filteredList.add(friend);
							}
						}
					}
					// With no matches the list gets an empty adapter and no headings, since
					// addHeaders reads the first row.
					if (filteredList.size()>0){
						addHeaders();
					}
					friendsListView.setAdapter(null);
					friendsListView.setAdapter(new FacebookFriendsAdapter(activity,filteredList));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		};
		this.searcher.addTextChangedListener(textWacher);
		this.searcher.setFocusable(true);
	}
	public void addHeaders(){
		boolean isInvitedHeaderAdded = false;
		boolean isFriendsOnSZHeaderAdded = false;
		int i = 0;
		// A members heading goes on top only if the first row is a member who is not invited; the
		// loop then starts after that heading.
		if (!isFriendsOnSZHeaderAdded && filteredList.get(0).isSZUser() && !filteredList.get(0).isInvitedUser()){
			SelletraUser user = new SelletraUser();
			user.setUserId(friendOnSZHeader);
			filteredList.add(0, user);
			i = 1;
		}
		// Inserting the invited heading at i shifts that row to i+1, so the next pass checks it
		// again and, with the flag set, passes over it. The first non-member gets the invite
		// heading and the scan stops. Example: [m1, inv1, x1] becomes [members, m1, invited, inv1,
		// invite, x1].
		for (; i < filteredList.size(); i++) {
			if (!isInvitedHeaderAdded && filteredList.get(i).isInvitedUser()){
				SelletraUser user = new SelletraUser();
				user.setUserId(invitedSZHeader);
				isInvitedHeaderAdded = true;
				filteredList.add(i, user);
			} else if (!filteredList.get(i).isSZUser()){
				SelletraUser user = new SelletraUser();
				user.setUserId(inviteToSZHeader);
				filteredList.add(i, user);
				break;
			}
		}
	}
	@Override
	public void onBackPressed() {
		if (SZLoader.isDialogInView()){
			SZLoader.SZLoaderHide();
		}
		super.onBackPressed();
	}
}
