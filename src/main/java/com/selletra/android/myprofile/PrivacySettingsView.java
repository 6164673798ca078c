/*
 * Loads the signed-in user's three privacy toggles from the server, lets the user change them and
 * posts them back. onCreate wires each toggle to write into the shared privacySettings object and
 * starts GetPrivacySettings, whose onPostExecute stores the fetched object in that field and sets
 * the toggles, or disables them on failure. The Save button sends that same object through
 * SetPrivacySettings, which closes the screen only on HTTP 200. Both tasks show the loader in
 * onPreExecute and hide it on completion or cancel, and onBackPressed cancels whichever of them is
 * still running. Three more buttons open the terms, the privacy policy and the About screen with a
 * slide transition.
 */
package com.selletra.android.myprofile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.connection.PostConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.PrivacySetting;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.main.About;
import com.selletra.android.main.R;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.requests.GsonRequestsGenerator;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.AsyncTask.Status;
import com.selletra.android.utils.OpenWebview;
import com.selletra.android.utils.SZGoogleAnalytics;
import com.selletra.android.utils.SZLoader;
import com.selletra.android.utils.SZSharedPreferences;

import java.net.HttpURLConnection;

public class PrivacySettingsView extends Activity {
	private Button termsOfServices = null;
	private Button privacyPolicy = null;
	private Button about = null;
	private Button saveSettings = null;
	private Context context =null;
	private Activity activity =null;
	private ToggleButton emailAnnouncements = null;
	private ToggleButton shareSocial = null;
	private ToggleButton sendWeeklyEmail =null;
	
	/**
	 * Holds the settings to edit and later post; it stays null until a load succeeds, and the
	 * toggle listeners and Save button both work on this one instance.
	 */
	private PrivacySetting privacySettings = null;
	
	private GetPrivacySettings getPrivacySettings = null;
	private SetPrivacySettings setPrivacySettings = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_privacy_settings_layout);
		
		context = this;
		activity = this;
		
		//Init Com
		emailAnnouncements = (ToggleButton)findViewById(R.id.emailAnnouncements);
		shareSocial = (ToggleButton)findViewById(R.id.shareSocial);
		sendWeeklyEmail = (ToggleButton) findViewById(R.id.send_weekly_email);
		
		emailAnnouncements.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Writes the toggle state straight into the loaded object, so Save posts whatever
				// the toggles last showed.
				privacySettings.setEmailAnnouncements(isChecked);
			}
		});
		
		shareSocial.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				privacySettings.setShareFacebook(isChecked);
			}
		});
		
		sendWeeklyEmail.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				privacySettings.setEmailWeekly(isChecked);
			}
		});
		
		termsOfServices = (Button)findViewById(R.id.term_of_service_btn);
		termsOfServices.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent launchBrowser = new Intent(context,OpenWebview.class);
				launchBrowser.putExtra("url-to-load", "http://vendor.example/terms_of_use/termsofservice.html");
				launchBrowser.putExtra("view-name", "Terms Of Service");
				SZGoogleAnalytics.trackActivity(getString(R.string.terms_of_service_view));
				context.startActivity(launchBrowser);
				
				// When this screen is embedded in a parent activity, the transition has to be set
				// on that parent for it to take effect.
				if(activity.getParent()==null){
					activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}else{
					activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			}
		});
		
		privacyPolicy = (Button)findViewById(R.id.privacy_policy_btn);
		privacyPolicy.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent launchBrowser = new Intent(context,OpenWebview.class);
				launchBrowser.putExtra("url-to-load", "http://vendor.example/privacy_policy/privacy_policy.html");
				launchBrowser.putExtra("view-name", "Privacy Policy");
				SZGoogleAnalytics.trackActivity(getString(R.string.privacy_policyt_view));
				context.startActivity(launchBrowser);
				if(activity.getParent()==null){
					activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}else{
					activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			}
		});
		
		about = (Button)findViewById(R.id.usr_prvcy_stngs_about_btn);
		about.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context,About.class));
				if(activity.getParent()==null){
					activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}else{
					activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			}
		});
		
		saveSettings = (Button)findViewById(R.id.save_settings);
		saveSettings.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A null object means the initial load failed, so Save reports the offline message
				// instead of posting.
				if(privacySettings!=null){
					// The user id is stamped from the stored user at save time, so the posted body
					// always names the current user.
					privacySettings.setUserId(SZSharedPreferences.getSelletraUser("selletra-user", null).getUserId());
					setPrivacySettings = new SetPrivacySettings();
					setPrivacySettings.execute(privacySettings);
				}else{
					makeToast("The Internet connection appears to be offline");
				}
			}
		});
		
		// The initial load starts as soon as the views are wired, keyed by the stored user's id.
		getPrivacySettings = new GetPrivacySettings();
		getPrivacySettings.execute(SZSharedPreferences.getSelletraUser("selletra-user", null).getUserId());
	}
	@Override
	public void onBackPressed() {
		// Hides the loader first, then cancels any task that is not yet finished before leaving,
		// so a pending request does not go on to act on this closing screen.
		SZLoader.SZLoaderHide();
		if(setPrivacySettings!=null && setPrivacySettings.getStatus()!=Status.FINISHED){
			setPrivacySettings.cancel(true);
		}
		if(getPrivacySettings!=null && getPrivacySettings.getStatus()!=Status.FINISHED){
			getPrivacySettings.cancel(true);
		}
		super.onBackPressed();
		// Slide-right is the reverse of the slide-left used when opening screens from here.
		if(activity.getParent()==null){
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}else{
			activity.getParent().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
	}
	/**
	 * Builds a custom toast with the no-connection icon, placed at the top of the screen at offset
	 * x 20 and y 100; every caller in this class passes the offline message.
	 */
	private void makeToast(String message){
		LayoutInflater inflater=activity.getLayoutInflater();
		View layout=inflater.inflate(R.layout.successfull_toast, (ViewGroup)activity.findViewById(R.id.successfull_toast_root));
		TextView mesg=(TextView)layout.findViewById(R.id.textView1);
		ImageView icon=(ImageView)layout.findViewById(R.id.imageView1);
		icon.setBackgroundResource(R.drawable.no_internt_connection);
		mesg.setText(message);
		Toast toast=new Toast(context);
		toast.setGravity(Gravity.TOP, 20, 100);
		toast.setDuration(3);
		toast.setView(layout);
		toast.show();
	}
	/**
	 * Fetches the settings for the user id given as params[0]; the request and parsing run off the
	 * UI thread.
	 */
	private class GetPrivacySettings extends AsyncTask<String, Void, SZParsedResponse<PrivacySetting>>{

		public GetPrivacySettings() {
			
		}


		@Override
		protected void onPreExecute() {
			SZLoader.SZCustomDialogShow(activity, context, (ViewGroup)activity.findViewById(R.id.layout_root));
			super.onPreExecute();
		}
		@Override
		protected void onCancelled() {
			SZLoader.SZLoaderHide();
	    	super.onCancelled();
		}

		@Override
		protected SZParsedResponse<PrivacySetting> doInBackground(String... params) {
			SZResponse response = GetConnectionAdapter.executeUserPrivcaySettings(params[0]);
			
			return SZResponseParser.parseUserPrivacySetting(response);
		}


		@Override
		protected void onPostExecute(SZParsedResponse<PrivacySetting> response) {
			// A null response and a response without data are both treated as a failed load.
			PrivacySetting result = null;
			if(response!=null){
				result = response.getData();
			}
			if(result!=null){
				// The field is assigned before setChecked because setChecked fires the listeners,
				// which write into privacySettings; they then write back the same values.
				privacySettings = result;
				emailAnnouncements.setChecked(result.isEmailAnnouncements());
				shareSocial.setChecked(result.isShareFacebook());
				// The share choice is also mirrored into the global ConstantData.SocialShare.
				ConstantData.SocialShare=result.isShareFacebook();
				sendWeeklyEmail.setChecked(result.isEmailWeekly());
			}else{
				// On failure the toggles are disabled because there is no object for their
				// listeners to write to, and the global share flag is forced to false.
				emailAnnouncements.setEnabled(false);
				shareSocial.setEnabled(false);
				ConstantData.SocialShare=false;
				sendWeeklyEmail.setEnabled(false);
				makeToast("The Internet connection appears to be offline");
			}
			SZLoader.SZLoaderHide();
			super.onPostExecute(response);
		}
		
	}
	/**
	 * Posts one PrivacySetting for its user id; the result decides whether the screen closes.
	 */
	private class SetPrivacySettings extends AsyncTask<PrivacySetting, Void, SZResponse>{

		public SetPrivacySettings() {
			
		}


		@Override
		protected void onPreExecute() {
			SZLoader.SZCustomDialogShow(activity, context, (ViewGroup)activity.findViewById(R.id.layout_root));
			super.onPreExecute();
		}
		@Override
		protected void onCancelled() {
			SZLoader.SZLoaderHide();
	    	super.onCancelled();
		}

		@Override
		protected SZResponse doInBackground(PrivacySetting... params) {
			// The global share flag takes the value being sent before the request runs, so it
			// holds the new choice even if the post fails.
			ConstantData.SocialShare=params[0].isShareFacebook();
			// The request body is built from the whole settings object by the Gson request
			// generator.
			return PostConnectionAdapter.executeSetUserPrivacySettings(params[0].getUserId(), GsonRequestsGenerator.buildUserPrivacyString(params[0]));
		}


		@Override
		protected void onPostExecute(SZResponse result) {
			SZLoader.SZLoaderHide();
			if(result!=null){
				// Only HTTP 200 finishes the activity. Any other code, or no response at all,
				// leaves the screen open with its edits and shows the offline toast.
				if(result.getResponseCode()==HttpURLConnection.HTTP_OK){
					activity.finish();
				}else{
					makeToast("The Internet connection appears to be offline");
				}
			}else{
				makeToast("The Internet connection appears to be offline");
			}
			super.onPostExecute(result);
		}
		
	}

}
