/*
 * Binds a list of users to follower and following rows and pages through them with a trailing
 * load-more sentinel. Binding that sentinel shows a progress bar and asks the hosting
 * PagerActivity for the next page, at most once per sentinel object. Tapping a user row opens the
 * user's own profile screen if the row is the logged-in user, or another user's profile screen
 * otherwise. The logged-in user is read from shared preferences once, when the adapter is built.
 */
package com.selletra.android.listadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selletra.android.img.downloader.util.ImageWorker;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.main.ui.lists.pagers.PagerActivity;
import com.selletra.android.myprofile.MyProfileView;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.usersprofiles.UserProfileView;
import com.selletra.android.utils.SZSharedPreferences;

import java.util.ArrayList;

public class FollowingsAndFollowersAdapter extends BaseAdapter {

	private Context context;
	private Activity activity;
	private ArrayList<SelletraUser> dataToFill = null;
	/**
	 * Read once at construction, so a later login change is not seen. It must be non-null by the
	 * time a row is tapped.
	 */
	private SelletraUser loggedInUser = SZSharedPreferences.getSelletraUser("selletra-user",null);
	/**
	 * Starts at -1 until setPageNumber is called; the adapter itself only stores it.
	 */
	private int pageNumber = -1;	
	/**
	 * The load-more cell that last asked for the next page; drawing it again asks for no other.
	 */
	private SelletraUser requestedMoreCell = null;

	public FollowingsAndFollowersAdapter(Activity activity, Context context,	ArrayList<SelletraUser> dataToFill) {
		this.context = context;
		this.activity = activity;
		this.dataToFill = dataToFill;
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SelletraUser user = dataToFill.get(position);

		View workingView;		
		// The sentinel counts only when it is the last entry. The first bind of it calls nextPage
		// (each page brings a new sentinel), and the activity must be a PagerActivity for the cast
		// to succeed.
		if(user.getUserId().equals("load-more-data-cell") && position == this.dataToFill.size()-1){			
			workingView = getMoreCellWorkingView(convertView);
			ProgressBar indeterminateBar = (ProgressBar) workingView.findViewById(R.id.progressBar1);
			indeterminateBar.setVisibility(View.INVISIBLE);
			// Load more data
			try{
				indeterminateBar.setVisibility(View.VISIBLE);
			}
			catch(Exception e){}			
						
			// The check compares references, so redrawing the same sentinel does nothing. The new
			// sentinel that arrives with the next page is a different object, and binding it calls
			// nextPage once more.
			if(user != requestedMoreCell){
				requestedMoreCell = user;
				((PagerActivity) this.activity).nextPage();
			}
		}
		else{
			// A new row is inflated on every bind; convertView is never reused.
			workingView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.following_follower_row, null);						
			
			ImageView followImage = (ImageView) workingView.findViewById(R.id.follow_user_photo);
			TextView followName = (TextView) workingView.findViewById(R.id.follow_name);
			
			SelletraController.retainingActivity.getImagesDownloader().loadImage(
					user.getPictureURL(),
					followImage,
					ImageWorker.ImageParams.DEFAULT_USER_PROFILE_IMAGE,
					null);
			
			// Builds "first name + last initial + dot": first name "Jo" and last name "Lee" give
			// "JoL.", and with both names missing it gives ".".
			String displayName = "";
					
			if(user.getFirstName() != null)
				displayName += user.getFirstName(); 
			
			displayName += user.getLastName()!=null && user.getLastName().length() > 0?user.getLastName().substring(0, 1):"";
			displayName += ".";
			
			followName.setText(displayName);
			
			workingView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					
					// Redirect based on the logged in user and the selected				
					if(user.getUserId().equals(loggedInUser.getUserId())){
						Intent intent = new Intent(context, MyProfileView.class);
						intent.putExtra("selletra-user", user);
						activity.startActivity(intent);
					}
					else{
						Intent intent = new Intent(context, UserProfileView.class);
						intent.putExtra("selletra-user", user);
						activity.startActivity(intent);
					}
					// The transition is applied to the parent activity when there is one, matching
					// the post adapters.
					if(activity.getParent() == null)
						activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
					else
						activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			});
		}
		
		return workingView;
	}

	@Override
	public int getCount() {
		return this.dataToFill.size();
	}

	@Override
	public Object getItem(int location) {
		return this.dataToFill.get(location);
	}

	@Override
	public long getItemId(int location) {
		return location;
	}	

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getPageNumber() {
		return this.pageNumber;
	}


	private View getMoreCellWorkingView(View convertView){
		// convertView is ignored, so every sentinel bind inflates a new more_cell view.
		return ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.more_cell, null);
	}

	public ArrayList<SelletraUser> getDataToFill() {
		return dataToFill;
	}

	public void setDataToFill(ArrayList<SelletraUser> dataToFill) {
		// Replaces the list reference outright; the caller must notify the adapter to redraw.
		this.dataToFill = dataToFill;
	}	
}
