/*
 * Lets the signed-in user view and set by hand the latitude and longitude used for searches.
 * onCreate hands off to SelletraLogut and stops when no stored user exists. Otherwise getLocation
 * copies the user's saved coordinates into the global ConstantData.LAT and LNG, using 0 when none
 * is saved. The two fields are then filled from those globals, and Save parses them, writes both
 * the globals and the per-user preferences, and closes the screen.
 */
package com.selletra.android.myprofile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.selletra.android.constants.ConstantData;
import com.selletra.android.main.R;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.SZSharedPreferences;
import com.selletra.android.utils.SelletraLogut;

import java.util.HashMap;

public class StaticSettingsView extends Activity{
	private EditText lat = null;
	private EditText lng = null;
	private Button save = null;
	
	/**
	 * Read when the activity instance is constructed, before onCreate, so it reflects the user
	 * stored at that moment.
	 */
	private SelletraUser user = SZSharedPreferences.getSelletraUser("selletra-user", null);
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.static_settings_view);
		// Returning here skips initViewComponents, so the save button is never wired for a screen
		// with no user.
		if(user == null){
			new SelletraLogut(this);
			return;
		}
		initViewComponents();
    	save.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Saves only when both fields hold numbers after trimming; otherwise the click
				// does nothing.
				if(!lat.getText().toString().trim().equals("") && !lng.getText().toString().trim().equals("")){
					double newLat, newLng;
					try{
						newLat = Double.parseDouble(lat.getText().toString().trim());
						newLng = Double.parseDouble(lng.getText().toString().trim());
					}catch(NumberFormatException e){
						return;
					}
					// The globals change only after both values parse, so a bad longitude leaves
					// both latitude and longitude as they were.
					ConstantData.LAT = newLat;
					ConstantData.LNG = newLng;
					// Each coordinate is stored under its own key, per user id.
					SZSharedPreferences.putUserLat("search-lat", user.getUserId(), ConstantData.LAT);
					SZSharedPreferences.putUserLng("search-lng", user.getUserId(), ConstantData.LNG);
					finish();
					overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
				}
			}
		});
	}
	private void initViewComponents(){

    	// Must run before the fields are filled, since it overwrites the globals they display.
    	getLocation();
    	lat = (EditText)findViewById(R.id.lat);
    	// A user with nothing saved sees 0.0 in each field.
    	lat.setText(ConstantData.LAT+"");
    	
    	lng = (EditText)findViewById(R.id.lng);
    	lng.setText(ConstantData.LNG+"");
    	
    	save = (Button)findViewById(R.id.save); 
    }
	/**
	 * The preferences hold a map from user id to value. A missing map or a missing entry for this
	 * user sets the global to 0, so a value left by another user does not carry over.
	 */
	private void getLocation(){
		HashMap<String, Double> valuesByUserId = SZSharedPreferences.getUserLat("search-lat", null);
		if (valuesByUserId != null){
			Double lat = valuesByUserId.get(user.getUserId());
			if(lat!=null){				
				ConstantData.LAT = lat.doubleValue();
			}else{
				ConstantData.LAT = 0;
			}
		}else{
			ConstantData.LAT =0;
		}
		valuesByUserId = SZSharedPreferences.getUserLng("search-lng", null);
		if (valuesByUserId != null){
			Double lng = valuesByUserId.get(user.getUserId());
			if(lng!=null){				
				ConstantData.LNG = lng.doubleValue();
			}else{
				ConstantData.LNG = 0;
			}
		}else{
			ConstantData.LNG =0;
		}
	}
}
