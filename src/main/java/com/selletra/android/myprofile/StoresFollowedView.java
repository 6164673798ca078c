/*
 * Shows a paged list of the stores the signed-in user follows, taken from the user passed in the
 * intent. onCreate and the Refresh button load page 1, and nextPage from PagerActivity advances
 * the shared page counter and loads the next page onto the same list. GetPagesILike reads that
 * page counter when it runs, picks coordinates, requests one page and marks every returned store
 * as followed. Its onPostExecute then shows an error row, a placeholder row, or a first or
 * appended page ending in a load-more cell.
 */
package com.selletra.android.myprofile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.listadapter.ErrorConnectionAdapter;
import com.selletra.android.listadapter.NearbyFacebookPagesAdapter;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.main.ui.lists.pagers.PagerActivity;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.AsyncTask.Status;
import com.selletra.android.utils.SZGoogleAnalytics;
import com.selletra.android.utils.SZLoader;
import com.selletra.android.utils.SelletraLogut;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class StoresFollowedView extends Activity implements PagerActivity{
	private ListView pagesIFollowedList = null;
	
	private Button refresh = null;
	
	private SelletraUser user;
	
	private Activity activity = null;
	private Context context = null;
	
	private NearbyFacebookPagesAdapter listAdapter = null;
	
	private GetPagesILike getPagesILike = null;
	
	/**
	 * One-based page index shared with the task, which reads it when doInBackground runs rather
	 * than when the task is created.
	 */
	private int page = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pages_i_following);
		
		SZGoogleAnalytics.trackActivity(getString(R.string.stores_followed_view));
		
		user = (SelletraUser) this.getIntent().getSerializableExtra("selletra-user");
		context = this;
		activity = this;
		if(user == null){
			new SelletraLogut(this);
			return;
		}
		pagesIFollowedList = (ListView) findViewById(R.id.page_i_like_list);
		
		refresh = (Button) findViewById(R.id.refresh);
		refresh.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Resetting to 1 before loading lets the first-page branch rebuild the adapter,
				// which clears the old rows.
				page=1;
				loadData(true);
				
			}
		});
		loadData(true);
		
	}
	@Override
	public void onBackPressed() {
		if(getPagesILike!=null && !getPagesILike.getStatus().equals(Status.FINISHED)){
			getPagesILike.cancel(true);
		}
		SZLoader.SZLoaderHide();
		super.onBackPressed();
		if(activity.getParent()==null){
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}else{
			activity.getParent().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
	}
	
	@Override
	public void nextPage() {
		page++;
		// Page only starts at 1 or is reset to 1, so after the increment it is at least 2 here and
		// the load appends to the existing list.
		loadData(page==1?true:false);
	}
	private void loadData(boolean firstPage) {
		// Each load replaces the task reference, so onBackPressed can cancel only the most recent
		// request.
		getPagesILike = new GetPagesILike(activity, context, pagesIFollowedList, firstPage);
		getPagesILike.execute(user.getUserId());
	}
    
    private class GetPagesILike extends AsyncTask<String, Void, SZParsedResponse<ArrayList<FacebookPage>>>{
    	private ListView pagesIFollowedList = null;
		private boolean firstPage = true;
		private Activity activity;
		private Context context;
		
    	public GetPagesILike(Activity activity,Context context,ListView pagesIFollowedList, boolean firstPage) {
    		this.activity = activity;
    		this.context = context;
			this.pagesIFollowedList = pagesIFollowedList;
			this.setFirstPage(firstPage);
		}
    	
    	
		@Override
    	protected void onPreExecute() {
			// The blocking loader appears only for the first page, so later pages load without
			// covering the list.
			if(isFirstPage()){
				SZLoader.SZCustomDialogShow(activity, context, (ViewGroup)activity.findViewById(R.id.layout_root));
			}
			super.onPreExecute();
    	}
    	@Override
		protected SZParsedResponse<ArrayList<FacebookPage>> doInBackground(String... params) {
    		
			SZResponse response=null;
			// Zero for both globals means no manual coordinates are set. The device location is
			// used with the configured radius, or all zeros including the radius when no location
			// is known.
			if(ConstantData.LAT==0 && ConstantData.LNG==0){
				if(SelletraController.getLocation()!=null){					
					response = GetConnectionAdapter.executeStoresFollowing(params[0], page, ConstantData.FOLLOWED_STORES_REQUEST_LIMIT, SelletraController.getLocation().getLatitude(), SelletraController.getLocation().getLongitude(), ConstantData.RADIUS);
				}else{
					response = GetConnectionAdapter.executeStoresFollowing(params[0], page, ConstantData.FOLLOWED_STORES_REQUEST_LIMIT, 0, 0, 0);
				}
			}else{
				response = GetConnectionAdapter.executeStoresFollowing(params[0], page, ConstantData.FOLLOWED_STORES_REQUEST_LIMIT, ConstantData.LAT, ConstantData.LNG, ConstantData.RADIUS);
			}
			SZParsedResponse<ArrayList<FacebookPage>> parsedResponse = SZResponseParser.parseFacebookPlaces(response);
			// A 200 result marks every returned store as followed, since this endpoint lists
			// followed stores. A 404 result becomes an empty list so the first page can show the
			// placeholder row. Other codes are passed through unchanged.
			if(parsedResponse.getResponseCode()==HttpURLConnection.HTTP_OK){
				ArrayList<FacebookPage> pages = parsedResponse.getData();
				for (FacebookPage page : pages) {
					page.setFollowing(true);
				}
				parsedResponse.setData(pages);
				return parsedResponse;
			}else if(parsedResponse.getResponseCode()==HttpURLConnection.HTTP_NOT_FOUND){
				// No offers found
				parsedResponse.setData(new ArrayList<FacebookPage>());
				return parsedResponse;
			}
			
			return parsedResponse;
		}
		@Override
		protected void onPostExecute(SZParsedResponse<ArrayList<FacebookPage>> result) {
			ArrayList<FacebookPage> listFacebook = null;
			if(result!=null){
				listFacebook = result.getData();
			}
			SZLoader.SZLoaderHide();
			// A null list means the request failed, and the error adapter replaces whatever the
			// list showed.
			if(listFacebook==null){
				ErrorConnectionAdapter adapter = new ErrorConnectionAdapter(context);
				pagesIFollowedList.setAdapter(adapter);
			}else{
				// An empty first page gets a single placeholder row with a fixed id, shown through
				// a separate adapter that is not kept in listAdapter.
				if(isFirstPage() && listFacebook.size()==0){
					FacebookPage emptyOfferToAdd = new FacebookPage();
					emptyOfferToAdd.setId("empty-offer-cell");
					emptyOfferToAdd.setName("You are not saved any offer yet");
					listFacebook.add(emptyOfferToAdd);
					NearbyFacebookPagesAdapter adapter = new NearbyFacebookPagesAdapter(activity,context,listFacebook,true);
					adapter.setData(listFacebook);
					pagesIFollowedList.setAdapter(adapter);
				}else{
					if(isFirstPage()){							
						// A new adapter for the first page discards the rows of any earlier load.
						listAdapter = new NearbyFacebookPagesAdapter(activity,context,null,true);
					}
					// Fewer than 10 rows, none included, marks the last page with page number -1.
					// Otherwise a load-more cell is appended. For example, 10 rows on page 2 become
					// 11 entries with page number 2.
					if(listFacebook.size()<ConstantData.FOLLOWED_STORES_REQUEST_LIMIT){
						listAdapter.setPageNumber(-1);
					}else{
						FacebookPage moreCellData = new FacebookPage();
						moreCellData.setId("load-more-posts-matching-my-shopping-list");
						listFacebook.add(moreCellData);
						listAdapter.setPageNumber(page);
					}
					// Rows are appended to the existing adapter. Only the first page attaches it
					// to the list, and later pages add to the adapter already attached.
					listAdapter.addData(listFacebook);
					if(isFirstPage()){						
						pagesIFollowedList.setAdapter(listAdapter);
					}
				}
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected void onCancelled() {
			// Cancelling also hides the loader, matching the hide in onPostExecute.
			SZLoader.SZLoaderHide();
			super.onCancelled();
		}
		public void setFirstPage(boolean firstPage) {
			this.firstPage = firstPage;
		}

		public boolean isFirstPage() {
			return firstPage;
		}
    }

}
