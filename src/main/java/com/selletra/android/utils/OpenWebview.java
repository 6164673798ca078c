/*
 * Reads both extras from the starting intent once, in onCreate. Back closes the screen with a
 * slide out to the right.
 */
package com.selletra.android.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.selletra.android.constants.ConstantData;
import com.selletra.android.main.R;

/**
 * Shows the page of the "url-to-load" extra in a WebView under the title of the "view-name" extra
 * (terms of service, privacy policy).
 */
public class OpenWebview extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.open_web_view);
		TextView viewName = (TextView) findViewById(R.id.web_view_name);
		viewName.setText(getIntent().getStringExtra(ConstantData.VIEW_NAME));
		WebView webView = (WebView) findViewById(R.id.open_webview);
		// Links open inside this view, not in a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra(ConstantData.URL_TO_LOAD));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// This is set right after finishing, so this exit uses the slide animation instead of the
		// default.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}
}
