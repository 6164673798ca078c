package com.selletra.android.myprofile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.connection.PostConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.BasicSetting;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.main.R;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.requests.GsonRequestsGenerator;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.SZGoogleAnalytics;
import com.selletra.android.utils.SZLoader;
import com.selletra.android.utils.SZSharedPreferences;

import java.net.HttpURLConnection;

/**
 * Settings screen for the search radius and four push-notification toggles. Settings are fetched
 * from the server on open and posted back on save, and a successful save closes the screen.
 */
public class BasicSettingsView extends Activity {
	private Context context = null;
	// Radius TextView for user to choose radius
	private TextView radiusDistance = null;
	// Radius Drag Bar
	private SeekBar radiusSeekBar = null;
	//Save Settings Button
	private Button saveSettings = null;
	private Activity activity = null;

	//Toggle Buttons
	private ToggleButton friendsJoinSelletra = null;
	private ToggleButton friendFollowMe = null;
	private ToggleButton followerShareOffer = null;
	private ToggleButton followerCommentOffer = null;

	/**
	 * Starts from the app-wide radius, which the save button writes back.
	 */
	private int radius = ConstantData.RADIUS;
	public BasicSetting basicSettings = null;

	//Getting and Setting settings for users
	private SetBasicSettings setBasicSettings = null;
	private GetBasicSettings getBasicSettings = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Inflating the main view 
		setContentView(R.layout.basic_settings_view);
		//tracking this screen in Google analytics
		SZGoogleAnalytics.trackActivity("/Settings Android v:2.1");

		// assigning the local variables 
		context = this;
		activity = this;

		//Progress Bar used for the distance range selection
		radiusSeekBar = (SeekBar) findViewById(R.id.radius_seekBar);

		radiusDistance = (TextView) findViewById(R.id.radius_distance);

		radiusDistance.setText("Nearby search radius (" + radius + ")");

		// the seek bar starts at a radius of 5
		int progress = radius - 5;
		radiusSeekBar.setProgress(progress);

		// The listener is attached after the initial setProgress, so that call does not rewrite
		// the label.
		radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// This is the inverse of the mapping above, so progress 20 gives 25.
				radius = progress +5;
				radiusDistance.setText("Nearby search radius (" + radius + " mi)");
			}
		});

		//Save setting button
		saveSettings = (Button) findViewById(R.id.save_settings);
		saveSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The radius is stored globally and in preferences before the request is sent, so
				// it stays changed even when the server save fails.
				ConstantData.RADIUS = radius;
				SZSharedPreferences.putUserSearchRadiusSettings("search-radius", radius);
				// The settings object carries the user id, which the save task sends along with
				// the body.
				basicSettings.setUserId(SZSharedPreferences.getSelletraUser("selletra-user", null).getUserId());

				setBasicSettings = new SetBasicSettings();
				setBasicSettings.execute(basicSettings);
			}
		});

		//Toggle buttons
		friendsJoinSelletra = (ToggleButton) findViewById(R.id.friends_join_selletra);
		friendFollowMe = (ToggleButton) findViewById(R.id.friend_follow_me);
		followerShareOffer = (ToggleButton) findViewById(R.id.follower_share_offer);
		followerCommentOffer = (ToggleButton) findViewById(R.id.follower_comment_offer);

		//When friends join Toggle button changed state
		friendsJoinSelletra.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				basicSettings.setPushRegisterFriend(isChecked);
			}
		});

		//When friends follow Me Toggle button changed state
		friendFollowMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				basicSettings.setPushFollowMe(isChecked);
			}
		});

		//When friends share an offer Toggle button changed state
		followerShareOffer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				basicSettings.setPushShareFollowedUser(isChecked);
			}
		});

		//When friends Comment on an offer Toggle button changed state
		followerCommentOffer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				basicSettings.setPushInteractionOffer(isChecked);
			}
		});

		getBasicSettings = new GetBasicSettings();
		// The fetch uses the user id saved in preferences under "selletra-user".
		getBasicSettings.execute(SZSharedPreferences.getSelletraUser("selletra-user", null).getUserId());
	}

	// shows a custom toast with the connection error icon and the given message
	private void makeToast(String message) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.successfull_toast,
				(ViewGroup) activity.findViewById(R.id.successfull_toast_root));
		TextView mesg = (TextView) layout.findViewById(R.id.textView1);
		ImageView img = (ImageView) layout.findViewById(R.id.imageView1);
		img.setBackgroundResource(R.drawable.no_internt_connection);
		mesg.setText(message);
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.TOP, 20, 100);
		toast.setDuration(3);
		toast.setView(layout);
		toast.show();
	}//End of Make Toast

	//Task that gets the user settings for the toggle buttons
	private class GetBasicSettings extends AsyncTask<String, Void, SZParsedResponse<BasicSetting>> {
		@Override
		protected void onPreExecute() {
			//Loader spinner
			SZLoader.SZCustomDialogShow(activity, context, 
					(ViewGroup) activity.findViewById(R.id.layout_root));
			super.onPreExecute();
		}
		@Override
		protected void onCancelled() {
			SZLoader.SZLoaderHide();
			super.onCancelled();
		}
		@Override
		protected SZParsedResponse<BasicSetting> doInBackground(String... params) {
			//Selletra API to get the user basic settings
			SZResponse response = GetConnectionAdapter.executeUserBasicSettings(params[0]);
			//Parsing the returned response
			return SZResponseParser.parseUserBasicSetting(response);
		}
		@Override
		protected void onPostExecute(SZParsedResponse<BasicSetting> response) {
			BasicSetting result = null;
			//If the response is positive
			if(response.getResponseCode() == HttpURLConnection.HTTP_OK)
				result = response.getData();
			//Check if returned data is a valid user setting
			if( result != null){
				//Set the toggle buttons from the response data
				basicSettings = result;
				friendsJoinSelletra.setChecked(result.isPushRegisterFriend());
				friendFollowMe.setChecked(result.isPushFollowMe());
				followerShareOffer.setChecked(result.isPushShareFollowedUser());
				followerCommentOffer.setChecked(result.isPushInteractionOffer());
			}else{
				//Disable the functionality of the toggle buttons and show the appropriate message
				friendsJoinSelletra.setEnabled(false);
				friendFollowMe.setEnabled(false);
				followerShareOffer.setEnabled(false);
				followerCommentOffer.setEnabled(false);
				saveSettings.setEnabled(false);
				String message = "The Internet connection appears to be offline";
				makeToast(message);
			}
			SZLoader.SZLoaderHide();
			super.onPostExecute(response);
		}
	}
	//Task that saves the selected settings
	private class SetBasicSettings extends AsyncTask<BasicSetting, Void, SZResponse>{
		@Override
		protected void onPostExecute(SZResponse result) {
			SZLoader.SZLoaderHide();
			//If the API response was positive
			if(result.getResponseCode() == HttpURLConnection.HTTP_OK)
				activity.finish();
			else{
				//Show the appropriate message
				String message = "The Internet connection appears to be offline";
				makeToast(message);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			SZLoader.SZLoaderHide();
			super.onCancelled();
		}

		@Override
		protected SZResponse doInBackground(BasicSetting... params) {
			//Sending the user settings to the server
			return PostConnectionAdapter.executeSetUserBasicSettings(params[0].getUserId(), GsonRequestsGenerator.buildUserBasicString(params[0]));
		}

		@Override
		protected void onPreExecute() {
			SZLoader.SZCustomDialogShow(activity, context, 
					(ViewGroup) activity.findViewById(R.id.layout_root));
			super.onPreExecute();
		}

	}

	@Override
	public void onBackPressed() {
		// Hides the loader and cancels any fetch or save still running before leaving.
		SZLoader.SZLoaderHide();
		if (getBasicSettings != null && getBasicSettings.getStatus() != AsyncTask.Status.FINISHED) {
			getBasicSettings.cancel(true);
		}
		if (setBasicSettings != null && setBasicSettings.getStatus() != AsyncTask.Status.FINISHED) {
			setBasicSettings.cancel(true);
		}
		super.onBackPressed();
		// When the screen is hosted in a parent activity, the slide transition is applied through
		// the parent instead.
		if (activity.getParent() == null) {
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		} else {
			activity.getParent().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
	}
}//End of the settings class
