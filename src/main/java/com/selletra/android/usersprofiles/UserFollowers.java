/*
 * Shows the followers of the user passed in the intent, one page at a time. loadData starts a
 * GetUserFollowers task that fetches a page of follower ids through GetConnectionAdapter, parses
 * them, and resolves every id with one batched Facebook Graph request into FacebookUser entries.
 * onPostExecute then creates the list adapter or appends to it. The task reads the outer page and
 * pageSize fields when it runs, so nextPage raises page first and then loads without the loader
 * dialog. A full page ends with a placeholder row whose id is "load-more-data-cell", and that row
 * is replaced when the next page arrives.
 */
package com.selletra.android.usersprofiles;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.listadapter.FollowingsAndFollowersAdapter;
import com.selletra.android.main.R;
import com.selletra.android.main.ui.lists.pagers.PagerActivity;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.SZGoogleAnalytics;
import com.selletra.android.utils.SZLoader;
import com.selletra.android.utils.SelletraLogut;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the followers of the user passed in "selletra-user", fetched pageSize (10) at a time;
 * nextPage() fetches the next page.
 */
public class UserFollowers extends Activity implements PagerActivity{

	/**
	 * Assigned only at the end of onCreate, after the first task already has its own references;
	 * the task's same-named fields shadow these.
	 */
	Activity activity = null;
	Context context = null;
	ListView list = null;
	SelletraUser user = null;
	/**
	 * The most recent task, which onBackPressed cancels if it is still running; each loadData call
	 * replaces it, so only the latest task can be cancelled.
	 */
	private GetUserFollowers getUserFollowers = null;
	
	/**
	 * One-based page number sent to the backend; loadData(true) resets it to 1 and nextPage raises
	 * it.
	 */
	private int page = 1;
	private int pageSize = ConstantData.FOLLOWERS_REQUEST_LIMIT;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.following_followers_view);		

		SZGoogleAnalytics.trackActivity(getString(R.string.followers_view));
		
		user = (SelletraUser) this.getIntent().getSerializableExtra("selletra-user");
		// A missing user triggers SelletraLogut.
		if(user == null){
			new SelletraLogut(UserFollowers.this);
			// Returning here skips the list lookup and loadData, which would dereference the null
			// user.
			return;
		}
		
		list = (ListView)findViewById(R.id.following_followers_list);
		
		String viewname = this.getIntent().getStringExtra("view-name");
		
		Button viewNameButton = (Button)UserFollowers.this.findViewById(R.id.following_followers_view_name);
		viewNameButton.setText(viewname);
		
		loadData(true);
		
		activity = this;
		context = this;
	}

	@Override
	public void onBackPressed() {
		// Cancelling keeps onPostExecute from updating the list after the screen is left, and
		// onCancelled hides the loader.
		if(getUserFollowers != null && getUserFollowers.getStatus() != AsyncTask.Status.FINISHED){
			getUserFollowers.cancel(true);
		}
		SZLoader.SZLoaderHide();
		super.onBackPressed();
		
		if(UserFollowers.this.getParent() == null){
			UserFollowers.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
		else{
			UserFollowers.this.getParent().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
	}
		
	/**
	 * true starts again at page 1 with the loader dialog shown; false keeps the page already set
	 * by nextPage and loads without the dialog.
	 */
	private void loadData(boolean isResetPage) {
		
		if(isResetPage){
			page = 1;
		}
		
		getUserFollowers = new GetUserFollowers(UserFollowers.this, this, list);
		getUserFollowers.setViewLoader(isResetPage);
		getUserFollowers.execute(user.getUserId());
	}

	@Override
	public void nextPage() {
		page = page + 1;
		loadData(false);
	}
	
	/**
	 * Runs one page fetch: doInBackground fetches and resolves users off the main thread, and
	 * onPostExecute updates the list on the main thread. It reads page and pageSize from the
	 * enclosing activity at run time instead of taking them as parameters.
	 */
	class GetUserFollowers extends AsyncTask<String, Void, SZParsedResponse<ArrayList<SelletraUser>>>{

		private Activity activity;
		private Context context;
		private ListView list = null;
		private boolean viewLoader = true;
		
		
		public GetUserFollowers(Activity activity, Context context, ListView list){
			this.activity = activity;
			this.context = context;
			this.list = list;
		}
		
		@Override
		protected void onCancelled() {
			SZLoader.SZLoaderHide();
			super.onCancelled();
		}
		
		@Override
		protected void onPreExecute() {
			
			if(viewLoader){
				SZLoader.SZCustomDialogShow(activity, context, (ViewGroup) activity.findViewById(R.id.layout_root));
			}
			super.onPreExecute();
		}
		
		@Override
		protected SZParsedResponse<ArrayList<SelletraUser>> doInBackground(String... params) {

			// params[0] is the user id passed to execute in loadData.
			SZResponse response = GetConnectionAdapter.executeFollowers(params[0], page, pageSize);
			
			SZParsedResponse<ArrayList<SelletraUser>> result = SZResponseParser.parseUserSZProfiles(response);
			
			// A null parsed response is passed straight on, and onPostExecute shows the error view
			// for it.
			if(result != null){				
				result.setData(getUserProfiles(result.getData()));
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(SZParsedResponse<ArrayList<SelletraUser>> resultResponse) {
			ArrayList<SelletraUser> result = null;
			if(resultResponse != null){
				result = resultResponse.getData();
			}
			SZLoader.SZLoaderHide();
			
			if(result != null){				
				
				// A page that reaches pageSize may have more after it, so a placeholder row is
				// appended; with a page size of 10, ten resolved users give the adapter eleven
				// rows. The count is taken after Facebook resolution, so failed lookups can make a
				// full page look short and no placeholder is added.
				if(result.size() >= pageSize){
					SelletraUser moreCellData = new SelletraUser();
					moreCellData.setUserId("load-more-data-cell");
					result.add(moreCellData);
				}
				
				if(list.getAdapter() == null){
					FollowingsAndFollowersAdapter usersadapter = new FollowingsAndFollowersAdapter(activity, context, result);
					list.setAdapter(usersadapter);
				}
				else{
					FollowingsAndFollowersAdapter usersadapter = (FollowingsAndFollowersAdapter) list.getAdapter();
					
					// For page 2 and later, the previous placeholder is dropped from the end
					// before appending; eleven rows followed by four new users gives 10 + 4 = 14
					// rows and no placeholder.
					if(page > 1){
						if(usersadapter.getDataToFill().get(usersadapter.getCount() - 1).getUserId().equals("load-more-data-cell")){
							usersadapter.getDataToFill().remove(usersadapter.getCount() - 1);
						}
					}
					
					usersadapter.getDataToFill().addAll(result);
					usersadapter.notifyDataSetChanged();
				}
			}
			else{
			    // A null result, from parsing or from getUserProfiles, replaces the whole data
			    // container with the error layout.
			    RelativeLayout dataContainer = (RelativeLayout) activity.findViewById(R.id.dataContainer);
			    dataContainer.removeAllViews();
			    LayoutInflater.from(activity).inflate(R.layout.error_view, dataContainer);
			}
			
			super.onPostExecute(resultResponse);
		}
		
		/**
		 * Turns server users into Facebook profiles; a leading F is removed from each id to form
		 * the Graph path, so "F123" requests "/123". All requests go into one batch, and
		 * executeAndWait blocks the background thread until the callbacks have added to the shared
		 * list. Empty input gives an empty list, null input gives null, and no resolved users also
		 * gives null, which the caller shows as an error.
		 */
		public ArrayList<SelletraUser> getUserProfiles(List<SelletraUser> users){
			  
		  	if(users != null && users.size() > 0){
		  		final ArrayList<SelletraUser> selletraUsers = new ArrayList<SelletraUser>();
		  		
				RequestBatch requestBatch = new RequestBatch();
				Session currentSession = Session.getActiveSession();
				for (SelletraUser user : users){
					Request userRequest = new Request(currentSession, "/" + (user.getUserId().startsWith("F") ? user.getUserId().substring(1) : user.getUserId()), null, null, new Request.Callback() {
						@Override
						public void onCompleted(Response response) {
							try {
								GraphUser graphUser = response.getGraphObjectAs(GraphUser.class);
								
								if(graphUser != null){
									// The "Deactivated-account" Graph id becomes a plain
									// SelletraUser that carries the marker as id and first name,
									// with null last name and picture.
									if(graphUser.getId().equals("Deactivated-account")){
										selletraUsers.add(new SelletraUser(graphUser.getId(), "Deactivated-account", null, null));
									}else{
										
										// Builds the square profile picture address for the Graph
										// id and requests it at 200 by 200.
										String facebookUrlPicture = "https://graph.facebook.com/{Facebook-Id}/picture?type=square";
								  		facebookUrlPicture = facebookUrlPicture.replace("{Facebook-Id}", graphUser.getId());
								  		facebookUrlPicture = facebookUrlPicture + "&width=200&height=200";
								  		
										FacebookUser fbUser = new FacebookUser(graphUser.getId(),graphUser.getLink(), graphUser.getFirstName(), graphUser.getLastName(), facebookUrlPicture, Session.getActiveSession().getAccessToken());
										selletraUsers.add(fbUser);
									}
								}
							} catch (Exception e) {
								// A failing lookup is logged and only that user is skipped; the
								// other callbacks still fill the list.
								Log.e(UserFollowers.class+ "/" + GetUserFollowers.class, e.getMessage(), e);
							}
						}
					});
					
					requestBatch.add(userRequest);
				}
				
				try {
					requestBatch.executeAndWait();
				} catch (Exception e) {
					// A failing batch is logged, and whatever the callbacks added so far is still
					// used.
					Log.e(UserFollowers.class+ "/" + GetUserFollowers.class, e.getMessage(), e);
				}
				
				if(selletraUsers.size() > 0){
					return selletraUsers;
				}
		  	}else if(users != null && users.size() == 0){
		  		return new ArrayList<SelletraUser>();
		  	}
			
			return null;
		}

		public boolean isViewLoader() {
			return viewLoader;
		}

		/**
		 * Must be set before execute, because onPreExecute reads it to decide whether to show the
		 * loader dialog.
		 */
		public void setViewLoader(boolean viewLoader) {
			this.viewLoader = viewLoader;
		}
	}	
}
