/*
 * Shows Facebook places around a point, merged with nearby stores from the app's own backend,
 * under a map cell. onCreate ends with SelletraLogut when no user is stored. Otherwise it inflates
 * the map cell, wires the refresh button and the search field, which opens
 * NearbyFacebookPlacesSearchView, and starts a GetNearbyFacebookPages task. onResume checks Google
 * Play services on every resume. When the check fails it shows the error dialog and disables
 * search; when services come back after that dialog, it reloads. The task and the cancel listener
 * both write the list's adapter.
 */
package com.selletra.android.nearby.places;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.listadapter.ErrorConnectionAdapter;
import com.selletra.android.listadapter.GooglePlayServicesAPKStatusErrorAdapter;
import com.selletra.android.listadapter.NearbyFacebookPlacesAdapter;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.SZLoadingViewController;
import com.selletra.android.utils.SZSharedPreferences;
import com.selletra.android.utils.SelletraLogut;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Lists Facebook places near a point, adds nearby Selletra stores that Facebook did not return,
 * and puts a map cell on top.
 */
public class NearbyFacebookPlacesView extends FragmentActivity {

	private ListView nearbyFacebookPagesList = null;
	private Button refresh = null;
	private FragmentActivity activity = null;
	private Context context = null;
	private EditText search = null;
	private SelletraUser user;
	/**
	 * Inflated once in onCreate and handed to each new places adapter through
	 * setInflatedMapLayoutView.
	 */
	private View mapRootView =  null;
	
	/**
	 * Holds only the task started in onCreate; tasks started by refresh or onResume are not stored
	 * here.
	 */
	public static GetNearbyFacebookPages getNearbyFacebookPages = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.nearby_facebook_places);
		
		user = SZSharedPreferences.getSelletraUser("selletra-user", null);

		this.context = NearbyFacebookPlacesView.this;
		this.activity = NearbyFacebookPlacesView.this;
		
		if(user == null){
			new SelletraLogut(activity);
		}else{
			 
			final LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the view stays detached until the adapter places it.
			mapRootView = inflater.inflate(R.layout.nearby_palaces_map_cell,null);
			
			nearbyFacebookPagesList = (ListView) findViewById(R.id.nearby_facebook_page_list);
			
			refresh = (Button)findViewById(R.id.refresh);
			// Each click starts a new task; earlier tasks are not cancelled and may still set the
			// adapter when they finish.
			refresh.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if(user != null){
						new GetNearbyFacebookPages(activity, context, nearbyFacebookPagesList).execute("");
					}
				}
			});
			
			if(user != null){
				getNearbyFacebookPages = new GetNearbyFacebookPages(this, this, nearbyFacebookPagesList);
				getNearbyFacebookPages.execute("");
			}
			
			search = (EditText) findViewById(R.id.search);
			search.setClickable(true);
			search.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent searchPage = new Intent(context,NearbyFacebookPlacesSearchView.class);
			           startActivity(searchPage);
				}
			});
		}
	  
	}
	
	
	@Override
	protected void onResume() {
		
		// The status is checked on every resume, including the first one right after onCreate.
		int googlePlayServicesSatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		
		if(googlePlayServicesSatusCode != ConnectionResult.SUCCESS) {
			// The flag makes a later resume with services available run the load again, because
			// the first load found services missing and did nothing.
			googlePlayServicesDialogWasShown = true;
			// Request code 1 is passed to the dialog; cancelListener runs when the user cancels
			// it.
			GooglePlayServicesUtil.getErrorDialog(googlePlayServicesSatusCode, activity, 1,cancelListener).show();
	    }else if(googlePlayServicesDialogWasShown){
			googlePlayServicesDialogWasShown = false;
			new GetNearbyFacebookPages(activity, context, nearbyFacebookPagesList).execute("");
		}
		
		
		// Search is enabled only while services are available, which also stops
		// NearbyFacebookPlacesSearchView from being opened otherwise.
		if(googlePlayServicesSatusCode == ConnectionResult.SUCCESS) {
			search.setEnabled(true);
			search.setClickable(true);
	    }else{
	    	search.setEnabled(false);
			search.setClickable(false);
	    }
		
		
		super.onResume();
	}
	
	private boolean googlePlayServicesDialogWasShown = false;
	
	/**
	 * After the dialog is cancelled the status is checked again. If services are still missing,
	 * the list shows an adapter whose install button calls onResume, which shows the dialog again
	 * or reloads once services are present.
	 */
	private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			
			int googlePlayServicesSatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
			
			if(googlePlayServicesSatusCode != ConnectionResult.SUCCESS) {
				GooglePlayServicesAPKStatusErrorAdapter googlePlayServicesAPKStatusErrorAdapter 
				  = new GooglePlayServicesAPKStatusErrorAdapter(context);
				googlePlayServicesAPKStatusErrorAdapter.setInstallServicesClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					 
							onResume();
						 
					}
				});
				
				
				nearbyFacebookPagesList.setAdapter(googlePlayServicesAPKStatusErrorAdapter);
				 
		    }
			
		}
	};
	
	public class GetNearbyFacebookPages extends AsyncTask<String, Void, SZParsedResponse<ArrayList<FacebookPage>>>{
		
		private FragmentActivity activity;
		private Context context;
		private ListView nearbyFacebookPagesList = null;
		/**
		 * Set in onPreExecute and read by doInBackground and onPostExecute, so a single status
		 * decides the whole run of the task.
		 */
		private int googlePlayServicesSatusCode = 0;
		private SZLoadingViewController szLoadingViewController;
		
		public GetNearbyFacebookPages(FragmentActivity activity, Context context,ListView nearbyFacebookPagesList){
			this.activity = activity;
			this.context = context;
			this.nearbyFacebookPagesList = nearbyFacebookPagesList;
		}
		
		
		@Override
		protected void onPreExecute() {
			
			// The loader starts only when services are available; otherwise the background step
			// returns null and onPostExecute skips all work.
			googlePlayServicesSatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
			
			if(googlePlayServicesSatusCode == ConnectionResult.SUCCESS) {
				// The controller is created lazily, at most once per task instance.
				if(szLoadingViewController == null){
					szLoadingViewController = new SZLoadingViewController(activity);
				}
				szLoadingViewController.startLoaderAnimation();
				super.onPreExecute();
		    }
			
		}
		
		@Override
		protected SZParsedResponse<ArrayList<FacebookPage>> doInBackground(String... params) {
			
			SZParsedResponse<ArrayList<FacebookPage>> szParsedResponse =  null;
			
			if(googlePlayServicesSatusCode != ConnectionResult.SUCCESS) {
				
			}else{
				
				Bundle bundleParams = new Bundle();
				bundleParams.putString("type", "place");
				bundleParams.putString("fields", "parent_page.id,name,location,picture,phone,likes,checkins,cover");
				
				
				// The fixed point ConstantData.LAT/LNG falls back to the device location only when
				// both are 0.0. For example LAT 0.0 with LNG 13.4 still uses the fixed point
				// "0.0,13.4". With no device location the result is null, and onPostExecute shows
				// the error adapter.
				if((ConstantData.LAT == 0.0) && (ConstantData.LNG == 0.0)){
					if(SelletraController.getLocation() == null){
						return null;
					}
					bundleParams.putString("center", ""+SelletraController.getLocation().getLatitude()+","+SelletraController.getLocation().getLongitude());
				}else{
					bundleParams.putString("center", ""+ConstantData.LAT+","+ConstantData.LNG);
				}
				
				
				// Unlike the search screen, the radius is 5000, the access token is passed
				// explicitly, and at most 100 results are asked for.
				bundleParams.putString("distance", "5000");
				bundleParams.putString("access_token", Session.getActiveSession().getAccessToken());
				bundleParams.putString("limit", "100");
				
				// Uses the already active session without opening one.
				Session session = Session.getActiveSession();
				Request request = new Request(session, 
						          "search", bundleParams, 
						          HttpMethod.GET);
				Response response = request.executeAndWait();
				
				szParsedResponse = SZResponseParser.parseFacebookPages(response);
				
				ArrayList<FacebookPage> nearbyFacebookPages = szParsedResponse.getData();

				ArrayList<FacebookPage> nearbySZPages = new ArrayList<FacebookPage>();
				
				// The same centre rule picks the point for the store lookup, with city id 1.
				if((ConstantData.LAT == 0.0) && (ConstantData.LNG == 0.0)){
					
					if(SelletraController.getLocation() == null){
						return null;
					}
					nearbySZPages = findNearbySZStores(SelletraController.getLocation().getLatitude(), SelletraController.getLocation().getLongitude(),1); 
				}else{
					nearbySZPages = findNearbySZStores(ConstantData.LAT, ConstantData.LNG,1); 
				}
				
				// append Selletra stores that Facebook did not already return
				if((nearbySZPages != null) && (nearbyFacebookPages != null)){
					
					// Every Selletra store is checked against every Facebook place by Facebook
					// id, for example 20 stores × 100 places = 2000 comparisons. The inner loop
					// does not stop at the first match.
					for(int i=0; i<nearbySZPages.size(); i++){
						FacebookPage nearbySZPage = nearbySZPages.get(i);
						boolean existsCheck = false;
						for(int j=0;j<nearbyFacebookPages.size(); j++){
							FacebookPage fbPage = nearbyFacebookPages.get(j);
							
							// A store counts as a duplicate when its Facebook id string equals a
							// Facebook place's id.
							if(nearbySZPage.getFacebookId().equals(fbPage.getFacebookId())){
								existsCheck = true;
							}
						}
						
						if(!existsCheck){
							nearbyFacebookPages.add(nearbySZPage);
						} 
					}
				}

				// The merged list replaces the Facebook data. Selletra stores come after the
				// Facebook places.
				szParsedResponse.setData(nearbyFacebookPages);
			}
			return szParsedResponse;
		}
		
		
		@Override
		protected void onPostExecute(SZParsedResponse<ArrayList<FacebookPage>> parsedResult) {
			
			// Runs when there is a result or services were available; with services missing and no
			// result, nothing is touched, matching the loader that was never started.
			if((parsedResult != null)||(googlePlayServicesSatusCode == ConnectionResult.SUCCESS)){
				
				ArrayList<FacebookPage> nearbyFacebookPages = null;
				
				if(parsedResult != null){
					nearbyFacebookPages = parsedResult.getData();
				}
				
				// Null data gets the error adapter. An empty list leaves the previous adapter in
				// place, but the loader is still finished.
				if(nearbyFacebookPages == null){
					ErrorConnectionAdapter errorAdapter = new ErrorConnectionAdapter(context);
				    nearbyFacebookPagesList.setAdapter(errorAdapter);
				}else if(nearbyFacebookPages.size() != 0){
					
					// placeholder entry shown by the adapter as the map cell
					FacebookPage mapCellItem = new FacebookPage();
					// The "map-cell-id" id marks the placeholder, and index 0 makes the map the
					// first row; for example 3 places give 4 rows.
					mapCellItem.setFacebookId("map-cell-id");
					
					nearbyFacebookPages.add(0, mapCellItem);
					
					NearbyFacebookPlacesAdapter adapter = new NearbyFacebookPlacesAdapter(activity, context, nearbyFacebookPages);
					 
					adapter.setInflatedMapLayoutView(mapRootView);
				 
					nearbyFacebookPagesList.setAdapter(adapter);
					
				}
				
				// The loader is finished only after the new adapter is set.
				szLoadingViewController.finishLoader();
				 
				super.onPostExecute(parsedResult);
			}
			
		}
		
		
		/**
		 * Asks the app's backend for stores near lat/lng, passing the coordinates as strings, the
		 * city id, 20, 1000 and an empty string. It returns their data only for a parsed HTTP 200
		 * reply. Any other reply or an exception gives null, which skips the merge in
		 * doInBackground.
		 */
		private ArrayList<FacebookPage> findNearbySZStores(double lat, double lng, int city_id){
			
			ArrayList<FacebookPage> nearbySzStores = null;
			
			try{
				
				SZResponse szResponse = 
			    		  GetConnectionAdapter.executeSZNearbyPages(""+lat, ""+lng,
			    				  city_id, 20, 1000, "");
			    SZParsedResponse<ArrayList<FacebookPage>> parsedNearbyPages = SZResponseParser.parseFacebookPlaces(szResponse);
			 
			    nearbySzStores = (parsedNearbyPages != null) && (parsedNearbyPages.getResponseCode() == HttpURLConnection.HTTP_OK ) ? parsedNearbyPages.getData() : null;
			}catch(Exception ex){
				Log.e(String.valueOf(NearbyFacebookPlacesView.class), ex.getMessage(), ex);
			}
			
			
			return nearbySzStores;
		}
		
	}
	
	
	@Override    
	public void onBackPressed() { 
	   
	    // The back press and the slide animation go to the parent when there is one; on its own
	    // the activity finishes.
	    if(activity.getParent() == null){
	    	super.onBackPressed();
	    	activity.overridePendingTransition(R.anim.slide_in_right, 
	    			R.anim.slide_out_right);
		}else{
			activity.getParent().onBackPressed();
			activity.getParent().overridePendingTransition(R.anim.slide_in_right, 
					R.anim.slide_out_right);
		}

	}
	
}
