/*
 * Shows one post's details in a list, first making sure the post carries a page with a location.
 * onCreate reads the post, or only its id, from the intent extras and starts GetPostDetils. The
 * task's getNearestStoreLocation fills in the page from the store server or, on a 404, from a
 * Graph API place search. onPostExecute then installs either PostDetailsViewAdapter or an error
 * adapter. onActivityResult edits that adapter's list in place when a comment or share screen
 * returns, so it relies on the task having set adapter.
 */
package com.selletra.android.details.posts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.data.models.FacebookPost;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.listadapter.ErrorConnectionAdapter;
import com.selletra.android.listadapter.PostDetailsViewAdapter;
import com.selletra.android.main.GCMIntentService;
import com.selletra.android.main.LoginActivity;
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
import java.util.List;

/**
 * 
 * @Explanation show the details of the posts we found on facebook
 * 
 */
public class PostDetailsView extends Activity {

	/**
	 * Set from the intent and updated in place by the task; null when the screen was opened with
	 * an id only.
	 */
	private FacebookPost post = null;
	private ListView postDetailsList = null;
	private Activity activity = null;
	private Context context = null;
	private TextView viewName = null;
	private String postId = "";
	/**
	 * Kept so that onBackPressed can cancel it while it is still running.
	 */
	private GetPostDetils getPostDetils = null;
	/**
	 * Assigned only in onPostExecute when a result exists; onActivityResult reads and edits its
	 * list.
	 */
	private PostDetailsViewAdapter adapter = null;
	/**
	 * When true, back also starts LoginActivity with FLAG_ACTIVITY_CLEAR_TOP before this screen
	 * closes.
	 */
	private boolean fromPushNotification = false;
	/**
	 * Read once when the activity object is built, before onCreate runs.
	 */
	private SelletraUser user = SZSharedPreferences.getSelletraUser("selletra-user", null);

	/**
	 * Opened either with a full post under "facebook-offers" or with only an id under
	 * "selletra-offer-id", plus the notification id to clear. Extras must be present in both
	 * cases.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.facebook_offer_details_view);
		viewName = (TextView) findViewById(R.id.view_name);
		viewName.setText("Post Details");
		// SelletraLogut is created when no stored user exists, but setup still goes on below.
		if(user == null){
			new SelletraLogut(PostDetailsView.this);		
		}
		SZGoogleAnalytics.trackActivity("/Offer Details Android v:2.1");

		post = (FacebookPost) getIntent().getExtras().getSerializable("facebook-offers");
		if(post == null){
			postId = (String) getIntent().getExtras().getSerializable("selletra-offer-id");
			// The badge id from the extras names the notification to clear; nothing is cleared
			// when GCMIntentService has no manager yet.
			int padge = getIntent().getExtras().getInt("selletra-padge-id");
			if(GCMIntentService.mNotificationManager!= null){
				GCMIntentService.mNotificationManager.cancel(padge);		 		
				}
		}
		postDetailsList = (ListView) findViewById(R.id.facebook_offers_details_list);
		context = this;
		activity = this;
		// Both branches start the same task and differ only in the id passed: the extra id, or the
		// post's Facebook id.
		if(post == null){
			getPostDetils = new GetPostDetils();
			getPostDetils.execute(postId);
		}else{
			getPostDetils = new GetPostDetils();
			getPostDetils.execute(post.getFacebookId());
			
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A returned comment goes at index 1, right after the post that doInBackground put at
		// index 0, so the newest comment is listed first.
		if (requestCode == ConstantData.ADD_COMMENT	&& resultCode == ConstantData.ADD_COMMENT) {
			List<Object> dataTofill = adapter.getDataToFill();
			dataTofill.add(1, data.getSerializableExtra("comment-info"));
			adapter.setDataToFill(dataTofill);
			adapter.notifyDataSetChanged();
		}else if(requestCode == ConstantData.OFFER_SHARE	&& resultCode == ConstantData.OFFER_SHARE){
			List<Object> dataTofill = adapter.getDataToFill();
			FacebookOffer offer = (FacebookOffer) data.getSerializableExtra("offer-info");
			offer.setShared(true);
			// Adding the edited offer at 0 and then removing index 1 replaces the old head. For
			// example, [post, c1] becomes [offer, post, c1], then [offer, c1].
			dataTofill.add(0,offer);
			dataTofill.remove(1);//replace with edited data 
			adapter.setDataToFill(dataTofill);
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		SZLoader.SZLoaderHide();
		// An unfinished task is cancelled before the screen closes, and its onCancelled hides the
		// loader too.
		if(getPostDetils.getStatus() !=  AsyncTask.Status.FINISHED){
			getPostDetils.cancel(true);
		}
		if(fromPushNotification){
			Intent intent = new Intent(context, LoginActivity.class);
			activity.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));			
		}
		super.onBackPressed();
		// When this screen is hosted inside a parent activity, the slide transition is set on the
		// parent instead.
		if (activity.getParent() == null) {
			activity.overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_right);
		} else {
			activity.getParent().overridePendingTransition(
					R.anim.slide_in_right, R.anim.slide_out_right);
		}
	}

	/**
	 * The loader dialog shows in onPreExecute and is hidden in both onPostExecute and onCancelled,
	 * so a finished or a cancelled run both clear it.
	 */
	private class GetPostDetils extends AsyncTask<String, Void, List<Object>> {

		@Override
		protected void onPreExecute() {
			SZLoader.SZCustomDialogShow(activity, context, (ViewGroup) activity.findViewById(R.id.layout_root));
			super.onPreExecute();
		}

		@Override
		protected List<Object> doInBackground(String... params) {
			// With no post object (opened by id) nothing is completed, and the null result leads
			// to the error view.
			if(post != null){
					post = getNearestStoreLocation(post);
					// A post whose page stays unknown cannot be shown, so the error view is.
					if(post.getFrom() == null){
						return null;
					}
					List<Object> toFill = new ArrayList<Object>();
					toFill.add(post);
					return toFill;
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<Object> result) {
			// Null means no post, or a post whose page stayed unknown, and shows the connection
			// error row in place of details.
			if(result == null){
				ErrorConnectionAdapter adapter = new ErrorConnectionAdapter(context);
				postDetailsList.setAdapter(adapter);				
			}else{
				adapter = new PostDetailsViewAdapter(activity, context, result);
				postDetailsList.setAdapter(adapter);
			}
			SZLoader.SZLoaderHide();
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			SZLoader.SZLoaderHide();
			super.onCancelled();
		}

		/**
		 * Returns the same post object, changed in place. It is left unchanged when its page
		 * already has a location. Otherwise it gets its page from the store server on 200, or from
		 * a place search on 404 when a page is present. Any other response code leaves it as it
		 * is.
		 */
		private FacebookPost getNearestStoreLocation(FacebookPost post) {

			if (post.getFrom() != null
					&& post.getFrom().getLocation() != null) {
				return post;
			}
			// The store server is asked by the owner's Facebook id, not by the page's own id.
			SZResponse res = GetConnectionAdapter.executeStoreInfo(post
					.getOwnerFacebookId());
			if (res.getResponseCode() == HttpURLConnection.HTTP_OK) {
				FacebookPage page = GsonResponseParser
						.parseFacebookPlace(res.getResponseResult());
				// On a 200 reply, the store the server sends (one page, as the store screens read
				// it) replaces the post's from, if it could be parsed.
				if (page == null) {
					return post;
				}
				// The picture URL is built by putting the page's Facebook id in place of the
				// placeholder.
				page.setPicture("https://graph.facebook.com/{Facebook-Id}/picture?type=square".replace("{Facebook-Id}", page.getFacebookId()));
				post.setFrom(page);

				return post;
			} else if (res.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND && post.getFrom() != null) {
				String response = "";
				Bundle bundleParams = new Bundle();
				bundleParams.putString("type", "place");
				// The 404 path searches by the place name of post.getFrom(), so it needs a from.
				bundleParams.putString("q", post.getFrom().getName());
				bundleParams
						.putString("fields",
								"parent_page.id,name,location,picture,phone,likes,checkins");
				// LAT and LNG both 0.0 means no fixed center is set, so the device location is
				// used instead. If neither exists, the post keeps its page without a location.
				if (ConstantData.LAT == 0.0 && ConstantData.LNG == 0.0) {
					if (SelletraController.getLocation() == null) {
						return post;
					}else{
						bundleParams.putString(
								"center",
								SelletraController.getLocation().getLatitude()
										+ ","
										+ SelletraController.getLocation()
												.getLongitude());
					}
				} else {
					// A fixed center is sent as is. For example, LAT 32.1 and LNG 34.8 give the
					// center 32.1,34.8.
					bundleParams.putString("center", ConstantData.LAT + ","
							+ ConstantData.LNG);
				}
				// Graph place search reads distance in meters, so places within 1 km of the center
				// match, at most 100 of them.
				bundleParams.putString("distance", "" + 1000);
				bundleParams.putString("limit", "100");
				Session session = Session.getActiveSession();
				Request request = new Request(session, "search",
						bundleParams, HttpMethod.GET);
				// Sends the request on the calling thread and blocks until the reply arrives.
				Response facebookResponse = request.executeAndWait();
				// If the reply has no graph object or no data array, the exception is swallowed
				// and the parser is handed the empty string.
				try {
					response = facebookResponse.getGraphObject()
							.getInnerJSONObject().getJSONArray("data")
							.toString();
				} catch (Exception e) {
				}
				FacebookPagesParser pagesParser = new FacebookPagesParser();
				pagesParser.parse(response);
				ArrayList<FacebookPage> pages = pagesParser
						.getFacebookPages();
				// The first place returned is taken as the match; an empty result keeps the old
				// page.
				if (pages != null && pages.size() != 0) {
					post.setFrom(pages.get(0));
				}

				return post;

			}
			return post;
		}

	}
}
