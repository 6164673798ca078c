/*
 * Shows the posts of one store's Facebook page, starting from a page object and a post list passed
 * in the launching intent and stamping each of those posts with that page. When a stored user
 * exists, onCreate and the refresh button run GetFacebookPageDetials, which reloads the page
 * details in the background into the shared page field and then fills the list with a header row
 * for the page followed by posts or a placeholder row. The follow button's click calls follow or
 * unfollow for the page and flips its label and following flag when the server answers 200.
 * Pressing back cancels any running load and hides the loader before the slide-out transition.
 */
package com.selletra.android.details.stores;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.selletra.android.connection.DeleteConnectionAdapter;
import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.connection.PostConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.data.models.FacebookPost;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.listadapter.StoreFacebookPostsAdapter;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.parsers.FacebookPagesParser;
import com.selletra.android.parsers.GsonResponseParser;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.SZGoogleAnalytics;
import com.selletra.android.utils.SZLoader;
import com.selletra.android.utils.SZSharedPreferences;
import com.selletra.android.utils.SelletraLogut;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class StorePostsView extends Activity{

	private SelletraUser user;
	private ListView facebookStoreDetailsList = null;
	private Button refresh =  null;
	private Button followUnfollow =  null;
	private Activity activity = null;
	private TextView viewName ;
	private Context context = null;
	/**
	 * Shared with the background task, which replaces it with freshly loaded details;
	 * onPostExecute and the follow handlers read whatever object is current.
	 */
	private FacebookPage page = null;
	/**
	 * Posts handed in through the intent; they are shown after a load that returns no posts of its
	 * own.
	 */
	private ArrayList<FacebookPost> posts = null;
	/**
	 * Latest load task, kept so onBackPressed can cancel it.
	 */
	private GetFacebookPageDetials getFacebookPageDetials = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.facebook_page_details_view);
		viewName =(TextView)this.findViewById(R.id.view_name);
		viewName.setText("Store Posts");
		SZGoogleAnalytics.trackActivity("/Store Posts Android v:2.1");
		user = SZSharedPreferences.getSelletraUser("selletra-user", null);
		context = this;
		activity = this;
		refresh = (Button)this.findViewById(R.id.refresh);
		if(user == null)
			new SelletraLogut(this);
		page = (FacebookPage)this.getIntent().getSerializableExtra("facebook-page");
		posts = (ArrayList<FacebookPost>)this.getIntent().getSerializableExtra("list-store-posts");
		// Each passed-in post gets the page as its source, so rows can show the store even though
		// the intent carried posts and page separately.
		if(posts != null){
			for(FacebookPost fp : posts){
				fp.setFrom(page);
			}
		}
		facebookStoreDetailsList = (ListView)this.findViewById(R.id.facebook_store_detials_list);
		refresh = (Button)this.findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(user != null){
					getFacebookPageDetials = new GetFacebookPageDetials(activity,context,facebookStoreDetailsList);
					getFacebookPageDetials.execute(page);
				}
			}
		});

		followUnfollow = (Button)this.findViewById(R.id.follow_unfollow);
		if(page.isFollowing())
			followUnfollow.setText("UnFollow");
		else
			followUnfollow.setText("Follow");
		followUnfollow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(page.isFollowing())//UnFollow
					unFollowStore(page,page.getFacebookId(),followUnfollow);
				else//Follow
					followStore(page,page.getFacebookId(),followUnfollow);
			}
		});

		// The button starts hidden; the load only updates its label, not its visibility.
		followUnfollow.setVisibility(View.INVISIBLE);
		// Without a stored user, SelletraLogut has already been started above and no load is run.
		if(user != null){
			getFacebookPageDetials =  new GetFacebookPageDetials(this,this,facebookStoreDetailsList);
			getFacebookPageDetials.execute(page);
		}


	}
	/**
	 * A task that is still running is cancelled, and the loader is hidden directly as well, so no
	 * dialog stays over the screen being returned to.
	 */
	public void onBackPressed() {
		if(getFacebookPageDetials!=null){
			if(!getFacebookPageDetials.getStatus().equals(AsyncTask.Status.FINISHED))
				getFacebookPageDetials.cancel(true);
		}
		SZLoader.SZLoaderHide();
		super.onBackPressed();
		// When this activity is nested inside a parent activity, the transition is set on the
		// parent, since that is the activity whose screen changes.
		if(activity.getParent() == null){
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);			
		}else{
			activity.getParent().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);			
		}
	}

	/**
	 * Runs one page reload off the UI thread, showing the loader dialog while it runs; the result
	 * type carries a list of posts for onPostExecute.
	 */
	private class GetFacebookPageDetials extends AsyncTask<FacebookPage, Void, SZParsedResponse<ArrayList<FacebookPost>>>{

		private Activity activity = null;
		private Context context = null;
		private ListView facebookStoreDetailsList = null;
		public GetFacebookPageDetials(Activity activity,Context context,ListView facebookStoreDetailsList){
			this.activity = activity;
			this.context = context;
			this.facebookStoreDetailsList = facebookStoreDetailsList;

		}
		@Override
		protected void onPreExecute() {
			// The dialog is attached to layout_root, so this task must run while that layout is
			// the content view; onCancelled and onPostExecute both hide it.
			SZLoader.SZCustomDialogShow(activity, context, (ViewGroup)activity.findViewById(R.id.layout_root));
			super.onPreExecute();
		}
		@Override
		protected void onCancelled() {
			SZLoader.SZLoaderHide();
			super.onCancelled();
		}

		@Override
		protected SZParsedResponse<ArrayList<FacebookPost>> doInBackground(FacebookPage... params) {
			SZParsedResponse<ArrayList<FacebookPost>>emptyResponse = null;
			// The argument passed to execute is not read; the outer page field is used, and a
			// missing page yields a null result, which onPostExecute handles like an empty one.
			if(page == null)
				return emptyResponse;
			// A page with an empty parent id is looked up by its own Facebook id; otherwise the
			// parent id is used.
			SZResponse responseFacebookPage = GetConnectionAdapter.executeStoreInfo((page.getParent_id().equals("")? page.getFacebookId():page.getParent_id()));
			if(responseFacebookPage.getResponseCode() == HttpURLConnection.HTTP_OK){
				FacebookPage temp;
				// On 200 the parsed details replace the page but keep its cover picture; a place
				// also keeps its earlier location.
				if(page.getParent_id().equals("")){//facebook page
					temp = GsonResponseParser.parseFacebookPlace(responseFacebookPage.getResponseResult());
					temp.setPicCover(page.getPicCover());
					page = temp;
				}
				else{// facebook place
					FacebookPage toMearge = GsonResponseParser.parseFacebookPlace(responseFacebookPage.getResponseResult());
					toMearge.setLocation(page.getLocation());
					toMearge.setPicCover(page.getPicCover());
					page = toMearge;	
				}
				// For a page id 123, the picture becomes the Graph URL with 123 in place of the
				// placeholder and type=square.
				String pic = "https://graph.facebook.com/{Facebook-Id}/picture?type=square";
				page.setPicture(pic.replace("{Facebook-Id}", page.getFacebookId()));
			}
			else if(responseFacebookPage.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND || page.getLocation() == null){
				String qresponse = "";
				Bundle bundleParams = new Bundle();
				bundleParams.putString("type", "place");
				bundleParams.putString("q", page.getName());
				bundleParams.putString("fields","parent_page.id,name,location,picture,phone,likes,checkins");
				// The search center comes from ConstantData unless both coordinates are zero; then
				// the device location is used if known, and with neither the search has no center.
				if(ConstantData.LAT == 0 && ConstantData.LNG == 0){
					if(SelletraController.getLocation() != null)
						bundleParams.putString("center",String.valueOf(SelletraController.getLocation().getLatitude())+","
								+String.valueOf(SelletraController.getLocation().getLongitude()));
				}
				else
					bundleParams.putString("center", String.valueOf(ConstantData.LAT)+","+String.valueOf(ConstantData.LNG));
				// Limits the search to a 1000 distance around the center and at most 100 results.
				bundleParams.putString("distance", "1000");
				bundleParams.putString("limit", "100");
				Session session = Session.getActiveSession();
				Request request =  new Request(session, "search", bundleParams, HttpMethod.GET);
				Response facebookResponse = request.executeAndWait();
				// Any failure reading the data array, such as a response without a graph object,
				// is swallowed and qresponse keeps its initial value.
				try{
					qresponse = facebookResponse.getGraphObject().getInnerJSONObject().getJSONArray("data").toString();
				}catch(Exception e){}
				FacebookPagesParser pagesParser = new FacebookPagesParser();
				pagesParser.parse(qresponse);
				// Only the first search result is kept, replacing the page; no match leaves the
				// page unchanged.
				if(pagesParser.getFacebookPages()!=null){
					if(pagesParser.getFacebookPages().size()>0)
						page = pagesParser.getFacebookPages().get(0);
				}
			}
			ArrayList<FacebookPage>pageList = new ArrayList<FacebookPage>();
			pageList.add(page);
			return new SZParsedResponse<ArrayList<FacebookPost>>();
		}
		@Override
		protected void onPostExecute(SZParsedResponse<ArrayList<FacebookPost>> szParsedResponseLocation) {
			ArrayList<FacebookPost> locationFeedsToDisplay = null;
			// A null result or a result without data is turned into an empty list here, so the
			// size check below always has a list.
			if(szParsedResponseLocation != null && szParsedResponseLocation.getData()!=null){
				locationFeedsToDisplay = szParsedResponseLocation.getData();
			}
			else
				locationFeedsToDisplay = new ArrayList<FacebookPost>();
			SZLoader.SZLoaderHide();
			// Only the UnFollow label is set here; a page that is not followed keeps whatever
			// label onCreate gave it.
			if(page.isFollowing())//UnFollow
				followUnfollow.setText("UnFollow");	

			if(szParsedResponseLocation == null && locationFeedsToDisplay == null){
				FacebookPost offerToAdd = new FacebookPost();
				offerToAdd.setFrom(page);
				offerToAdd.setOwnerId(page.getFacebookId());
				offerToAdd.setId("facebook-page");
				ArrayList<FacebookPost>postsToShow =new ArrayList<FacebookPost>();
				postsToShow.add(0, offerToAdd);
				FacebookPost emptyOfferToAdd = new FacebookPost();
				emptyOfferToAdd.setId("error-connection-cell");
				emptyOfferToAdd.setTitle("No Posts for this store");
				postsToShow.add(emptyOfferToAdd);
				StoreFacebookPostsAdapter adapter = new StoreFacebookPostsAdapter(activity,context,postsToShow);
				facebookStoreDetailsList.setAdapter(adapter);
			}else if(locationFeedsToDisplay.size() == 0){
				if(posts!= null && posts.size()!=0){
					FacebookPost offerToAdd = new FacebookPost();
					offerToAdd.setFrom(page);
					offerToAdd.setOwnerId(page.getFacebookId());
					offerToAdd.setId("facebook-page");
					locationFeedsToDisplay.add(0, offerToAdd);
					locationFeedsToDisplay.addAll(1, posts); 
					StoreFacebookPostsAdapter adapter = new StoreFacebookPostsAdapter(activity,context,locationFeedsToDisplay);
					facebookStoreDetailsList.setAdapter(adapter);		
				}else{
					FacebookPost offerToAdd = new FacebookPost();
					offerToAdd.setFrom(page);
					offerToAdd.setOwnerId(page.getFacebookId());
					offerToAdd.setId("facebook-page");
					locationFeedsToDisplay.add(0, offerToAdd);
					FacebookPost emptyOfferToAdd = new FacebookPost();
					emptyOfferToAdd.setId("empty-offer-cell");
					emptyOfferToAdd.setTitle("No Posts for this store");
					locationFeedsToDisplay.add(emptyOfferToAdd);
					StoreFacebookPostsAdapter adapter = new StoreFacebookPostsAdapter(activity,context,locationFeedsToDisplay);
					facebookStoreDetailsList.setAdapter(adapter);		
				}	
			}
			super.onPostExecute(szParsedResponseLocation);
		}
	}

	/**
	 * Runs the delete call on the calling thread; on 200 the label and the page's flag flip, so
	 * the next click follows again. A code of 4000 shows a toast and any other code changes
	 * nothing.
	 */
	private void unFollowStore(FacebookPage page,String storeId,Button followStore){
		SZResponse unFollowRes = DeleteConnectionAdapter.executeUnFollowStore(storeId);
		if(unFollowRes.getResponseCode() == HttpURLConnection.HTTP_OK){
			followStore.setText("Follow");
			page.setFollowing(false);
		}else if(unFollowRes.getResponseCode() == 4000)
			makeToast("Connection error");
	}
	/**
	 * Mirror of unFollowStore using a post call: on 200 the label becomes UnFollow and the page is
	 * marked followed, on 4000 a toast appears.
	 */
	private void followStore(FacebookPage page,String storeId,Button followStore){
		SZResponse followRes = PostConnectionAdapter.executeFollowStore(storeId);
		if(followRes.getResponseCode() == HttpURLConnection.HTTP_OK){
			followStore.setText("UnFollow");
			page.setFollowing(true);
		}
		else if(followRes.getResponseCode() == 4000)
			makeToast("Connection error");
	}
	/**
	 * Builds a custom toast from the successfull_toast layout with the no-connection icon, shown
	 * at the top of the screen 300 pixels down.
	 */
	private void makeToast(String messageToShow){
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.successfull_toast,
				(ViewGroup) activity.findViewById(R.id.successfull_toast_root));
		TextView mesg = (TextView)layout.findViewById(R.id.textView1);
		ImageView imageView=(ImageView)layout.findViewById(R.id.imageView1);
		imageView.setBackgroundResource(R.drawable.no_internt_connection);
		mesg.setText(messageToShow);
		Toast toast = new Toast(activity.getApplicationContext());
		toast.setGravity(Gravity.TOP, 0, 300);
		toast.setDuration(3);
		toast.setView(layout);
		toast.show();
	}
}
