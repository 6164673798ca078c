/*
 * Lets the user search Facebook places near the device's current location by typing a query and
 * pressing Enter. onCreate reads the stored user and wires a key listener on the search field.
 * Each Enter release with non-blank text starts a GetSearchPagesResult task and hides the
 * keyboard. The task shows a loader dialog, sends a Graph "search" request centred on
 * SelletraController's location, and parses the reply with SZResponseParser. onPostExecute then
 * hides the loader and puts either an error adapter or a places adapter on the list.
 */
package com.selletra.android.nearby.places;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.listadapter.ErrorConnectionAdapter;
import com.selletra.android.listadapter.NearbyFacebookPlacesAdapter;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.SZLoader;
import com.selletra.android.utils.SZSharedPreferences;
import com.selletra.android.utils.SelletraLogut;

import java.util.ArrayList;

public class NearbyFacebookPlacesSearchView extends FragmentActivity {

	private ListView nearbyFacebookPagesList = null;
	private FragmentActivity activity = null;
	private Context context = null;
	private EditText searcher = null;
	private SelletraUser user;
	
	/**
	 * String.valueOf of a Class gives "class " followed by the fully qualified name;
	 * doInBackground uses this tag to log exceptions.
	 */
	public static final String LOG_TAG = ""+String.valueOf(NearbyFacebookPlacesSearchView.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.facebook_pages_search);
		
	    // Reads the user stored under the key "selletra-user"; the null default means a missing
	    // entry leaves user null.
	    user = SZSharedPreferences.getSelletraUser("selletra-user", null);

		// Both fields hold this activity; the key listener passes them to each new search task.
		this.context = NearbyFacebookPlacesSearchView.this;
		this.activity = NearbyFacebookPlacesSearchView.this;
	    
	    // SelletraLogut is only constructed here; the rest of onCreate still runs and wires up
	    // the search field when no user is stored.
	    if(user == null){
			new SelletraLogut(NearbyFacebookPlacesSearchView.this);
		}
	    
		nearbyFacebookPagesList = (ListView) findViewById(R.id.nearby_stores_search_list);
		searcher = (EditText) findViewById(R.id.stores_search_text);
		
		// Focus starts on the search field so the user can type at once.
		searcher.requestFocus();
		
		searcher.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-up of Enter counts, so one press starts one search and not two. The
				// query is trimmed, so blank or whitespace-only text starts nothing.
				if ((event.getAction() == KeyEvent.ACTION_UP)&&(keyCode == KeyEvent.KEYCODE_ENTER)) {
					if(!searcher.getText().toString().trim().equals("")){
						
							new GetSearchPagesResult(activity,context,nearbyFacebookPagesList).
							execute(searcher.getText().toString().trim());
							
							// The keyboard is hidden after the search starts so the result list is
							// not covered.
							InputMethodManager imm = (InputMethodManager)activity.getSystemService(
						    	      Context.INPUT_METHOD_SERVICE);
						    	imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					
					}
				}
				// Returning false lets the EditText go on handling the key event itself.
				return false;
			}
		});
		
	}
	
	/**
	 * Takes the trimmed query as its single parameter and yields the parsed page list, or null
	 * when there is no location or the request throws.
	 */
	private class GetSearchPagesResult extends AsyncTask<String, Void, SZParsedResponse<ArrayList<FacebookPage>>>{
		
		private FragmentActivity activity;
		private Context context;
		private ListView nearbyFacebookPagesList = null;
		
		public GetSearchPagesResult(FragmentActivity activity, Context context,ListView nearbyFacebookPagesList){
			this.activity = activity;
			this.context = context;
			this.nearbyFacebookPagesList = nearbyFacebookPagesList;
		}
		
		
		@Override
		protected void onPreExecute() {
			
			// The loader dialog shown here under layout_root is hidden again at the start of
			// onPostExecute.
			SZLoader.SZCustomDialogShow(activity, context, (ViewGroup) activity.findViewById(R.id.layout_root));
			
			super.onPreExecute();
		}
		
		
		@Override
		protected SZParsedResponse<ArrayList<FacebookPage>> doInBackground(String... params) {
			
			// without a known location there is no search center
			if(SelletraController.getLocation() == null){
				return null;
			}
			
			// The Graph search parameters are type place, q set to the query, the listed fields,
			// and center written as "lat,lng" (for example "52.5,13.4"), with distance 4500.
			Bundle bundleParams = new Bundle();
			bundleParams.putString("type", "place");
			bundleParams.putString("q", params[0]);
			bundleParams.putString("fields", "parent_page.id,name,location,picture,phone,likes,checkins");
			bundleParams.putString("center", ""+SelletraController.getLocation().getLatitude()+","+SelletraController.getLocation().getLongitude());
			bundleParams.putString("distance", "4500");
			
			SZParsedResponse<ArrayList<FacebookPage>> szParsedResponse =  null;
			// Opens or reuses the active Facebook session; the true argument allows login UI.
			Session session = Session.openActiveSession(activity, true, null);
			// Any exception from the request or the parsing is logged, and the result stays null,
			// so onPostExecute shows the error adapter.
			try {
		  
				  Request request = new Request(session, 
						          "search", 
						          bundleParams, 
						          HttpMethod.GET);
				  Response response = request.executeAndWait();
    
				  szParsedResponse = SZResponseParser.parseFacebookPages(response);
				  
			} catch (Exception e) {
				 
				Log.e(LOG_TAG, e.getMessage(), e);
				  
			 }
		
			return szParsedResponse;
		}
		
		
		@Override
		protected void onPostExecute(SZParsedResponse<ArrayList<FacebookPage>> parsedResult) {
			
			SZLoader.SZLoaderHide();
			 
			// A null result and a result with null data both end as searchPages == null.
			ArrayList<FacebookPage> searchPages = null;
			
			if(parsedResult != null){
				if(parsedResult.getData() != null){
					searchPages = parsedResult.getData();
				}else{
					searchPages = null;
				}
			}else{
				searchPages = null;
		    }
			
			// A null list gets the error adapter and a non-empty list gets the places adapter. An
			// empty list matches neither case, so the list keeps whatever adapter it had before.
			if(searchPages == null){
				ErrorConnectionAdapter errorAdapter = 
						new ErrorConnectionAdapter(context);
				    nearbyFacebookPagesList.setAdapter(errorAdapter);
				   
			}else if(searchPages.size() != 0){ 
				
					NearbyFacebookPlacesAdapter adapter = new NearbyFacebookPlacesAdapter(activity, context, searchPages);
					nearbyFacebookPagesList.setAdapter(adapter);
					
			}
			
			super.onPostExecute(parsedResult);
		}
		
	}
	
}
