/*
 * Shows a store's Facebook page and posts the user's typed message to the signed-in user's feed,
 * tagged with that page as the place. onCreate reads a FacebookPage from the intent extra and
 * fills the name, description and picture views. The check-in button starts
 * CheckIntoFacebookPlace, which shows a loading dialog and posts on a background thread. Back on
 * the UI thread it finishes the activity on success, or shows an error dialog whose dismiss button
 * also finishes it. The activity and context fields both hold this activity and are read by the
 * task.
 */
package com.selletra.android.details.stores.merged;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.img.downloader.util.ImageWorker;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.SZLoader;

import java.io.Serializable;
import java.net.HttpURLConnection;

public class StoreCheckInView extends Activity {

	/**
	 * Intent extra key for a Serializable FacebookPage; if it is absent the views stay empty, and
	 * a check-in throws on the null page in the background, which is caught and ends in the
	 * generic error dialog.
	 */
	public static final String PARAM_STORE_DATA_NAME = "store-info";
	
	
	private static final String LOG_TAG = "" + StoreCheckInView.class;
	
	private Activity activity = null;
	private Context context = null;
	
	private FacebookPage storeFacebookPage = null;
	
	//UI elements
	private Button postCheckinButton = null;
	private EditText userInputMessage = null;
	private TextView storeNameView = null;
	private TextView storeDescriptionView = null;
	private ImageView storeImageView = null;
	
	//Events
	private View.OnClickListener checkInButtonClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			CheckIntoFacebookPlace  checkIntoFacebookPlace = new CheckIntoFacebookPlace();
			// A fresh task is created for each click; the single null element in the Void array is
			// never read by doInBackground.
			checkIntoFacebookPlace.execute(new Void[1]);
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, because Android only accepts window feature requests
		// before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.store_checkin_layout);
		activity = this;
		context = this;
		
		// Views must be looked up first, since bindUIData writes into them.
		initUIComponenets();
		
		try {
			Serializable serializedObject = getIntent().getSerializableExtra(PARAM_STORE_DATA_NAME);
			
			if (serializedObject != null) {
				// A failed cast is caught below and logged, leaving the page null and the views
				// unfilled.
				this.storeFacebookPage = (FacebookPage) serializedObject;
				
				bindUIData();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
	}
	
	private void initUIComponenets() {
		this.postCheckinButton = (Button) findViewById(R.id.str_chkn_header_chekin_btn);
		this.postCheckinButton.setOnClickListener(checkInButtonClickListener);
		
		this.storeDescriptionView = (TextView) findViewById(R.id.str_chkn_str_data_store_description_vw);
		this.storeImageView = (ImageView) findViewById(R.id.str_chkn_str_data_store_img_vw);
		this.storeNameView = (TextView) findViewById(R.id.str_chkn_str_data_store_name_vw);
		
		this.userInputMessage = (EditText) findViewById(R.id.str_chkn_user_input_msg);
	}
	
	private void bindUIData() {
		if (storeFacebookPage != null) {
			this.storeDescriptionView.setText(storeFacebookPage.getDescription());
			this.storeNameView.setText(storeFacebookPage.getName());
			
			// The picture URL goes to the image downloader held by the controller's retaining
			// activity, using the Facebook-page image parameters; the last argument is passed as
			// null.
			SelletraController.retainingActivity.getImagesDownloader()
			.loadImage(storeFacebookPage.getPicture(), 
					storeImageView, ImageWorker.ImageParams.DEFAULT_FACEBOOK_PAGE,
					null);

		}
	}
	
	//Async tasks
	private class CheckIntoFacebookPlace extends AsyncTask<Void, Void, SZParsedResponse<Integer>> {
		private final String LOG_TAG = "" + CheckIntoFacebookPlace.class;
		
		@Override
		protected void onPreExecute() {
			// Loading dialog attached to layout_root; it is hidden again in onPostExecute.
			SZLoader.SZCustomDialogShow(activity, context, (ViewGroup)activity.findViewById(R.id.layout_root));
			
			super.onPreExecute();
		}

		@Override
		protected SZParsedResponse<Integer> doInBackground(Void... params) {
			SZParsedResponse<Integer> parsedResponse;
			
			try {
				String userMessage = userInputMessage.getText().toString();
				
				// Only outer whitespace is removed; an empty message is still posted.
				userMessage = userMessage.trim();
				
				GraphObject graphObject = GraphObject.Factory.create();
				
				graphObject.setProperty("message", userMessage);
				graphObject.setProperty("place", storeFacebookPage.getFacebookId());
				// The center is built as "latitude,longitude", e.g. 40.5 and -3.7 give
				// "40.5,-3.7"; a page without a location throws here, and that ends as code 500.
				graphObject.setProperty("center", "" + storeFacebookPage.getLocation().getLatitude() + "," + storeFacebookPage.getLocation().getLongitude());

				// Posts to the active session's own feed; no callback is given because
				// executeAndWait returns the Response directly on this background thread.
				Request facebookRequest = Request.newPostRequest(Session.getActiveSession(), "/me/feed", graphObject, null);
				
				Response responseObject = facebookRequest.executeAndWait();
				
				// No error maps to 200, Facebook error code 506 stays 506, and anything else,
				// including a null response, becomes 500.
				if (responseObject != null && responseObject.getError() == null) {
					parsedResponse = new SZParsedResponse<Integer>(HttpURLConnection.HTTP_OK);
				} else if (responseObject != null && responseObject.getError().getErrorCode() == 506) {
					parsedResponse = new SZParsedResponse<Integer>(506);
				} else {
					parsedResponse = new SZParsedResponse<Integer>(500);
				}
			} catch (Exception e) {
				Log.e(StoreCheckInView.LOG_TAG + "/" + this.LOG_TAG, e.getMessage(), e);
				parsedResponse = new SZParsedResponse<Integer>(500);
			}
			
			return parsedResponse;
		}
		
		@Override
		protected void onPostExecute(SZParsedResponse<Integer> result) {
			SZLoader.SZLoaderHide();
			
			// Only 200 closes the screen straight away; every other code shows the dialog first.
			if (result != null && result.getResponseCode() == HttpURLConnection.HTTP_OK) {
				activity.finish();
			} else {
				Resources resources = context.getResources();
				
				// A code of 506 selects the duplicate check-in message; any other failure code
				// selects the generic message.
				new AlertDialog.Builder(context).setMessage(resources.
						getString(result.getResponseCode() != 506 ? R.string.str_chkn_error_dialog_msg : R.string.str_chkn_error_duplicate_checkin_dialog_msg)).setTitle(resources.getString(R.string.str_chkn_error_dialog_title))
		        .setPositiveButton(resources.getString(R.string.dismiss),
		    		        new DialogInterface.OnClickListener() {
		    	            public void onClick(DialogInterface dialog, int which) {
		    	        		activity.finish();
		    	            }
		    	        }
				).create().show();
			}
			
			super.onPostExecute(result);
		}
	}
}
