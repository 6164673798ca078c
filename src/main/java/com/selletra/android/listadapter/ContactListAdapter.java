/*
 * Turns a list of MobileContact into list rows of four kinds, chosen by each contact's id and
 * flags: a "friends on SZ" header with a follow-all button, an invite header, a row with a follow
 * button for SZ users, and a plain row that opens a contact detail screen. The helpers at the end
 * expect the list in this order: a header at index 0, then the friends on SZ, then an entry whose
 * id contains the invite header text, then the rest. Both follow buttons first ask the active
 * Facebook session for extended write permissions if "publish_stream" is missing. They then send
 * the follow request and, on HTTP 200, mark contacts followed and redraw. A null list gives one
 * row with a no-contacts message.
 */
package com.selletra.android.listadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Session;
import com.selletra.android.connection.PostConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.MobileContact;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.followinvite.ContactInfo;
import com.selletra.android.main.R;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.SZSharedPreferences;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.List;

public class ContactListAdapter extends BaseAdapter {

	/**
	 * Null means there are no contacts; getCount then reports one row so the empty message can be
	 * shown.
	 */
	private List<MobileContact> contactsList;
	private Context context;
	/**
	 * Localized text that marks the invite header entry; the first id containing it ends the
	 * friends-on-SZ section.
	 */
	private String inviteToSZHeader;
	private Activity activity;
	/**
	 * Read once from shared preferences when the adapter is built; its user id is sent with the
	 * bulk follow request.
	 */
	private SelletraUser loggedInUser;
	
	public ContactListAdapter(Activity parentActivity ,List<MobileContact> contactsList) {
		loggedInUser = SZSharedPreferences.getSelletraUser("selletra-user", null);
		this.contactsList = contactsList;
		this.context = parentActivity.getApplicationContext();
		this.activity = parentActivity;
		this.inviteToSZHeader = this.context.getString(R.string.invite_to_SZ_with_prackets);
	}

	@Override
	public int getCount() {
		// A null list still counts as 1 so that getView is asked for the single empty-message row.
		return (contactsList != null ? contactsList.size() : 1);
	}

	@Override
	public Object getItem(int position) {
		return (contactsList != null ? contactsList.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		if (contactsList != null) {

			final MobileContact contactToDisplay = contactsList.get(position);

			String friendOnSZHeader = context.getString(R.string.friends_on_SZ);
			// The header is recognized by its contact id containing the localized friends-on-SZ
			// text, not by its position.
			if (contactToDisplay.getContactId().contains(friendOnSZHeader)) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.contact_list_follow_header_row, null);
				TextView userName = (TextView) view.findViewById(R.id.table_header_title);
				userName.setText(friendOnSZHeader);
				
				final Button followAllBtn = (Button)view.findViewById(R.id.header_button);
				followAllBtn.setText(activity.getString(R.string.follow_all));
				// Follow-all starts hidden and is shown only if at least one friend in the section
				// is not yet followed.
				followAllBtn.setVisibility(View.INVISIBLE);
				
				MobileContact[] friendOnSZList = filterFriendsOnSZList();
				for (int i =0; i < friendOnSZList.length; i++) {
					if(!friendOnSZList[i].isFollowed()){
						followAllBtn.setVisibility(View.VISIBLE);
						followAllBtn.setEnabled(true);
						break;
					}
				}

				
				followAllBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//request extended Facebook write permissions if publishing is not granted yet
						if (Session.getActiveSession() != null && !Session.getActiveSession().getPermissions().contains("publish_stream")) {
    						try{    								    								
    							List<String> PERMISSIONS = ConstantData.FacebookPermissions.getExtendedFbWritePremissions();

    							Session session = Session.getActiveSession();

    							if (session != null) {

    								List<String> permissions = session.getPermissions();
    								// The request is made only when some of the extended
    								// permissions are still missing, and any exception it throws
    								// is swallowed.
    								if (!isSubsetOf(PERMISSIONS, permissions)) {
    									Session.NewPermissionsRequest newPermissionsRequest = new Session
    											.NewPermissionsRequest(activity, PERMISSIONS);
    									session.requestNewPublishPermissions(newPermissionsRequest);
    								}
    							}
    						}
    						catch (Exception e) {
    						}
						}
						// The bulk follow is sent whatever happens with the permission request,
						// with every friend id between the header and the invite marker.
						try {
							SZResponse szResponse = PostConnectionAdapter.executeFollowBulkOfFriends(filterFriendOnSZIdsList(), loggedInUser.getUserId());
							// On HTTP 200 the button is hidden, each friend is marked followed
							// locally, and the list is redrawn; other responses change nothing.
							if(szResponse.getResponseCode() == HttpURLConnection.HTTP_OK){
								v.setVisibility(View.INVISIBLE);
								MobileContact[] friendsOnSZ = filterFriendsOnSZList();
								for(int i=0; i< friendsOnSZ.length; ++i){
									friendsOnSZ[i].setFollowed(true);
								}
								notifyDataSetChanged();
							}
						} catch (Exception e) {
							
						}
						
					}
				});
			} else if (contactToDisplay.getContactId().contains(inviteToSZHeader)) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Invite header rows use the contact id itself as the visible title.
				view = inflater.inflate(R.layout.contact_list_header_row, null);
				TextView headerTitle = (TextView) view.findViewById(R.id.table_header_title);
				headerTitle.setText(contactToDisplay.getContactId());
			}else if(contactToDisplay.isSZUser()){
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.contact_sz_list_row, null);
				TextView userName = (TextView) view.findViewById(R.id.friend_name);
				userName.setText(contactToDisplay.getContactFirstName()+" "+contactToDisplay.getContactLastName());
				
				final Button actionOnFriend = (Button) view.findViewById(R.id.action_on_friend);
				
				
				if(contactToDisplay.isSZUser()){
					// Users who are already followed get a disabled "i follow" button, so they
					// cannot be followed a second time from this row.
					if(contactToDisplay.isFollowed()){
						actionOnFriend.setText(activity.getString(R.string.i_follow));
						actionOnFriend.setEnabled(false);
					}else{
						actionOnFriend.setText(activity.getString(R.string.follow));
					}
				}
				actionOnFriend.setOnClickListener( new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//request extended Facebook write permissions if publishing is not granted yet
						if (Session.getActiveSession() != null && !Session.getActiveSession().getPermissions().contains("publish_stream")) {
    						try{    								    								
    							List<String> PERMISSIONS = ConstantData.FacebookPermissions.getExtendedFbWritePremissions();

    							Session session = Session.getActiveSession();

    							if (session != null) {

    								List<String> permissions = session.getPermissions();
    								if (!isSubsetOf(PERMISSIONS, permissions)) {
    									Session.NewPermissionsRequest newPermissionsRequest = new Session
    											.NewPermissionsRequest(activity, PERMISSIONS);
    									session.requestNewPublishPermissions(newPermissionsRequest);
    								}
    							}
    						}
    						catch (Exception e) {
    						}
						}

						// Follows this one contact by its id; on HTTP 200 the model and the button
						// are updated at once, and then the list is redrawn.
						SZResponse szFollowFriendResponse = PostConnectionAdapter.executeFollowUser(contactToDisplay.getContactId());
						if(szFollowFriendResponse.getResponseCode() == HttpURLConnection.HTTP_OK){
							contactToDisplay.setFollowed(true);
							actionOnFriend.setText(activity.getString(R.string.i_follow));
							actionOnFriend.setEnabled(false);
							notifyDataSetChanged();
						}
						
					}
				});
				
			}else {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.contact_list_row, null);
				TextView userName = (TextView) view.findViewById(R.id.friend_name);
				userName.setText(contactToDisplay.getNameToDisplay());
				
				// Tapping a plain contact opens ContactInfo with the contact passed as the
				// "contact_info" extra.
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ContactInfo.class);					
						intent.putExtra("contact_info", contactToDisplay);
						activity.startActivity(intent);
						
						//check if this is activity group or activity parent
						if (activity.getParent() == null) {
							activity.overridePendingTransition(R.anim.slide_in_left,
									R.anim.slide_out_left);
						} 
						else {
							activity.getParent().overridePendingTransition(
									R.anim.slide_in_left, R.anim.slide_out_left);
						}
					}
				});
				
			}
		}else{
			LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.empty_view, null);
			
			TextView messageText = (TextView) view.findViewById(R.id.msg_textView);
			messageText.setText(activity.getString(R.string.you_have_no_contacts));
		}
		return view;
	}

	/**
	 * True when every element of subset occurs in superset; an empty subset always gives true.
	 */
	private	boolean isSubsetOf( Collection<String> subset, Collection<String> superset ) {
		for ( String string : subset ) {
			if ( !superset.contains(string)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Collects contacts from index 1 up to, but not including, the first id containing the invite
	 * header text, or up to the end of the list. Example: [header, A, B, invite, C] gives {A, B}.
	 * The array is sized by calculateFriendsOnSZIdsItemsListCounter, whose loop stops at the same
	 * point, so every slot is filled.
	 */
	private MobileContact[] filterFriendsOnSZList() {
		
		MobileContact[] friendsOnSZList = new MobileContact[calculateFriendsOnSZIdsItemsListCounter()];
		int friendsOnSZListCounter = 0;
		for(int i=1; i <contactsList.size(); ++i){
			if(contactsList.get(i).getContactId().contains(inviteToSZHeader)){
				break;
			}
			friendsOnSZList[friendsOnSZListCounter] = contactsList.get(i);
			++friendsOnSZListCounter;
		}
		return friendsOnSZList;
	}
	
	/**
	 * Counts the same range the filters scan: 2 for [header, A, B, invite, C], and 0 when only the
	 * header is present.
	 */
	private int calculateFriendsOnSZIdsItemsListCounter() {
		int friendsOnSZIdsItemsListCounter = 0;
		for(int i=1; i <contactsList.size(); ++i){
			if(contactsList.get(i).getContactId().contains(inviteToSZHeader)){
				break;
			}
			++friendsOnSZIdsItemsListCounter;
		}
		return friendsOnSZIdsItemsListCounter;
	}
	/**
	 * Same range as filterFriendsOnSZList, but it collects the contact ids that are sent in the
	 * bulk follow request.
	 */
	private String[] filterFriendOnSZIdsList(){
		String[] friendsOnSZIdsList = new String[calculateFriendsOnSZIdsItemsListCounter()];
		int friendsOnSZListCounter = 0;
		for(int i=1; i <contactsList.size(); ++i){
			if(contactsList.get(i).getContactId().contains(inviteToSZHeader)){
				break;
			}
			friendsOnSZIdsList[friendsOnSZListCounter] = contactsList.get(i).getContactId();
			++friendsOnSZListCounter;
		}
		return friendsOnSZIdsList;
	}
}
