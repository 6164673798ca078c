/*
 * Hosts two tabs: "By Location", which shows NearbyFacebookOffersView, and "By Store", which shows
 * NearbyFacebookPlacesView. Each tab's indicator is then restyled.
 */
package com.selletra.android.nearby.offers;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.selletra.android.main.R;
import com.selletra.android.nearby.places.NearbyFacebookPlacesView;

public class NearbyOffersView extends TabActivity {

	private TabHost tabHost;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nearby_offers);
		tabHost = getTabHost();
		
		Intent offersIntent = new Intent(this, NearbyFacebookOffersView.class);
		
		tabHost.addTab(tabHost.newTabSpec("By Location").setIndicator("By Location").setContent(offersIntent));
		
		Intent intent = new Intent(this, NearbyFacebookPlacesView.class);
		tabHost.addTab(tabHost.newTabSpec("By Store").setIndicator("By Store").setContent(intent));
		
		// Styles every tab indicator with the tabs_btn background, header color, text size 15,
		// height 60 and bottom padding 10. This relies on each default indicator having a TextView
		// with id android.R.id.title.
		for (int i=0;i<tabHost.getTabWidget().getChildCount();i++) {
			tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tabs_btn);

			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
		    tv.setTextColor(getResources().getColor(R.color.header_color));
		    tv.setTextSize(15);
		    tv.setHeight(60);
		    tv.setPadding(0, 0, 0, 10);
		}		
	}
}
