/*
 * Shows buttons that open FacebookFriendsView and ContactListView with a left slide. With no
 * stored user it starts logout and wires nothing. The Facebook button is shown and wired only for
 * Facebook accounts and made invisible otherwise. Back is handled here when the activity stands
 * alone, and passed to the parent activity when it is hosted in one.
 */
package com.selletra.android.followinvite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.selletra.android.main.R;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.SZSharedPreferences;
import com.selletra.android.utils.SelletraLogut;

public class FollowAndInvite extends Activity{
	Button facebookBtn, contactListBtn, popularZookersBtn;
	private SelletraUser loggedInUser = SZSharedPreferences.getSelletraUser("selletra-user", null);
	private RelativeLayout datacontainer = null;
	private RelativeLayout header = null;
	/**
	 * Static, so it refers to the most recently created instance; the click listeners use it to
	 * build their intents.
	 */
	protected static Context context;
	protected Activity activity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		FollowAndInvite.context = this;
		this.activity = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.follow_invite_view);
		if (this.loggedInUser == null) {
			new SelletraLogut(this);
			return;
		}
		facebookBtn = (Button) findViewById(R.id.facebook);
		datacontainer = (RelativeLayout) findViewById(R.id.data_container);
		// Returning true consumes every touch on the container, so touches stop here instead of
		// reaching its parent.
		datacontainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Facebook accounts get a visible, wired button; all others get an invisible one.
		if (this.loggedInUser.isFacebookUser()){
			facebookBtn.setVisibility(View.VISIBLE);
			facebookBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(FollowAndInvite.context, FacebookFriendsView.class);
					FollowAndInvite.this.activity.startActivity(intent);
					// When hosted inside a parent activity, the slide is set on the parent
					// instead.
					if (FollowAndInvite.this.activity.getParent()==null){
						FollowAndInvite.this.activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
					} else {
					FollowAndInvite.this.activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
					}
				}
			});
		} else if (!this.loggedInUser.isFacebookUser()) facebookBtn.setVisibility(View.INVISIBLE);
		contactListBtn = (Button) findViewById(R.id.contactList);
		header = (RelativeLayout) findViewById(R.id.header);
		// Like the data container, the header consumes all of its touches.
		header.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		contactListBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FollowAndInvite.context, ContactListView.class);
				FollowAndInvite.this.activity.startActivity(intent);
				if (FollowAndInvite.this.activity.getParent()==null){
					FollowAndInvite.this.activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				} else {
				FollowAndInvite.this.activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			}
		});	
	}
	@Override
	public void onBackPressed() {
		// Standalone: finish normally and slide out to the right. Hosted: the parent handles back,
		// and the transition is set on the parent.
		if (FollowAndInvite.this.getParent() == null){
			super.onBackPressed();
			FollowAndInvite.this.activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		} else {
			FollowAndInvite.this.getParent().onBackPressed();
			activity.getParent().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
	}
}
