/*
 * Shows the Facebook friends list and opens FriendsSearch over it. onCreate builds the layout,
 * shows the loader dialog, attaches an empty FacebookFriendsAdapter and starts a
 * FacebookDataCallAndFilter, which fills the adapter and hides the loader when the server answers.
 * The cameFromOnCreate flag makes onResume skip setup on the first resume after onCreate. Tapping
 * the search field clears the flag, so coming back from FriendsSearch runs the same setup again
 * and fetches fresh data.
 */
package com.selletra.android.followinvite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.selletra.android.listadapter.FacebookFriendsAdapter;
import com.selletra.android.main.R;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.SZLoader;
import com.selletra.android.utils.SZSharedPreferences;
import com.selletra.android.utils.SelletraLogut;

import java.util.ArrayList;

public class FacebookFriendsView extends Activity {
	ArrayList<SelletraUser> friendsOnSZIdsList;
	ArrayList<SelletraUser> friendsInvitedToSZList;
	protected Context context;
	protected Activity activity;
	/**
	 * Read when the activity object is created, before onCreate runs.
	 */
	private SelletraUser loggedInUser = SZSharedPreferences.getSelletraUser("selletra-user", null);
	ListView list = null;
	/**
	 * True from onCreate until the first search tap; while true, onResume does nothing beyond the
	 * logout check.
	 */
	boolean cameFromOnCreate = false;
	@Override
	protected void onResume() {
		super.onResume();
		if (this.loggedInUser == null) new SelletraLogut(this);
		if (!cameFromOnCreate){
			list = (ListView)findViewById(R.id.friendsList);
			SZLoader.SZCustomDialogShow(this.activity, this.context, (ViewGroup) this.activity.findViewById(R.id.layout_root));
			if (!this.loggedInUser.isFacebookUser()){
				Button viewTitle = (Button) findViewById(R.id.view_name);
				viewTitle.setText(this.context.getString(R.string.twitter));
			}
			// The adapter starts with no list; FacebookDataCallAndFilter supplies one through
			// setFriendsList once the server answers.
			FacebookFriendsAdapter adapter = new FacebookFriendsAdapter(this.activity,null);
			list.setAdapter(adapter);
			final FacebookDataCallAndFilter data = new FacebookDataCallAndFilter(this.context, this.activity, adapter);
			EditText search = (EditText) findViewById(R.id.friends_search_text);
			search.setVisibility(View.VISIBLE);
			search.setClickable(true);
			search.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity.getApplicationContext(), FriendsSearch.class);
					// friendsList may still be null if the user taps before loading finishes;
					// FriendsSearch treats a missing extra as an empty list.
					intent.putExtra("friends_with_headers", data.friendsList);
					activity.startActivity(intent);
					// When this activity is hosted inside a parent activity, the slide is set on
					// the parent instead.
					if (activity.getParent()==null){
						activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
					} else {
					activity.getParent().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
					}
					// Clearing the flag makes the next onResume, on return from FriendsSearch,
					// rebuild the list.
					cameFromOnCreate = false;
				}
			});
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.context = this;
		this.activity = this;
		cameFromOnCreate = true;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friends_view);			
		list = (ListView)findViewById(R.id.friendsList);
		// The loader dialog stays up until the filter's onPostExecute hides it or back is pressed.
		SZLoader.SZCustomDialogShow(this.activity, this.context, (ViewGroup) this.activity.findViewById(R.id.layout_root));

		if (this.loggedInUser == null) {
			new SelletraLogut(this);
			return;
		}
		if (!this.loggedInUser.isFacebookUser()){
			Button viewTitle = (Button) findViewById(R.id.view_name);
			viewTitle.setText(this.context.getString(R.string.twitter));
		}
		FacebookFriendsAdapter adapter = new FacebookFriendsAdapter(this.activity,null);
		list.setAdapter(adapter);
		final FacebookDataCallAndFilter data = new FacebookDataCallAndFilter(this.context, this.activity, adapter);
		EditText search = (EditText) findViewById(R.id.friends_search_text);
		search.setClickable(true);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity.getApplicationContext(), FriendsSearch.class);
				// Passes the same list as the onResume path, headings included, read through the
				// getter.
				intent.putExtra("friends_with_headers", data.getFriendsList());
				activity.startActivity(intent);
				if (activity.getParent()==null){
					activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
				} else {
				activity.getParent().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
				}
				cameFromOnCreate = false;
			}
		});
	}
	@Override
	public void onBackPressed() {
		// Hides the loader first so the dialog is not left showing once this screen closes.
		if (SZLoader.isDialogInView()){
			SZLoader.SZLoaderHide();
		}
		super.onBackPressed();
		if (activity.getParent()==null){
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		} else {
		activity.getParent().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
	}

}
