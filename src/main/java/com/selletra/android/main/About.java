package com.selletra.android.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.selletra.android.utils.SZGoogleAnalytics;

public class About extends Activity {
	
	private TextView version = null;
	private TextView webSite = null;
	private TextView copyRight = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_view);
		SZGoogleAnalytics.trackActivity(getString(R.string.about_view));
		version = (TextView)findViewById(R.id.version);
		version.setText("Version 2.1");
		webSite = (TextView)findViewById(R.id.webSite);
		webSite.setText("www.retailhub.example");
		copyRight = (TextView)findViewById(R.id.copyRights);
		copyRight.setText("\u00A92013 RetailHub, Inc.");
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// When hosted inside a parent activity, the exit transition is applied on the parent
		// instead.
		if (About.this.getParent() == null) {
			About.this.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
		} else {
			About.this.getParent().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
	}
}
