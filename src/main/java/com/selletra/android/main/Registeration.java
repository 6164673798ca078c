/*
 * Registers the stored Facebook user with the server in the background and then moves the app to
 * its main screen. doInBackground reads the user saved under selletra-user, builds or reuses an
 * Auth request and posts it. On HTTP 200 it saves the returned auth data, the user with its test
 * flag, and the saved search radius. onPostExecute hides the loader; when a user came back it
 * starts three background uploads of Facebook offer data and opens SelletraController, and a null
 * user leads to SelletraLogut. With isFromPublishPermissions set, the loader and all of that
 * post-processing are skipped.
 */
package com.selletra.android.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.view.ViewGroup;

import java.net.HttpURLConnection;

import com.facebook.android.Facebook;
import com.selletra.android.connection.PostConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.Auth;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.FacebookUtilities;
import com.selletra.android.utils.SZLoader;
import com.selletra.android.utils.SZSharedPreferences;
import com.selletra.android.utils.SendClaimedFacebookOffersToSZServer;
import com.selletra.android.utils.SendLikedPagesOffersToSZServer;
import com.selletra.android.utils.SendUserFacebookFriendsClaimedOffersToSZServer;
import com.selletra.android.utils.SelletraLogut;

public class Registeration extends AsyncTask<Facebook, Void, SZParsedResponse<SelletraUser>> {
	private Activity activity=null;
	private Context context=null;
	/**
	 * When true, the task runs without UI: no loader, no uploads and no screen change afterwards.
	 */
	private boolean isFromPublishPermissions=false;

	public Registeration(Activity activity,Context context) {
		this.activity=activity;
		this.context=context;
	}

	public Registeration(Activity activity,Context context, boolean isFromPublishPermissions) {
		this.activity=activity;
		this.context=context;
		this.isFromPublishPermissions=isFromPublishPermissions;
	}


	@Override
	protected SZParsedResponse<SelletraUser> doInBackground(Facebook... loginParams) {

		SZParsedResponse<SelletraUser> userRegisterResponse = null;
		Auth loginRequest = null;
		Auth authdata = null;

		SelletraUser user = SZSharedPreferences
				.getSelletraUser("selletra-user", null);

		// With no stored user, the server call is skipped and the response returned has null data.
		if(user!=null){
				Auth savedAuthdata = SZSharedPreferences.getAuthData(
						"selletra-auth", null);
				// reuse the saved auth data only if it belongs to the same facebook user
				if(savedAuthdata!=null&&savedAuthdata.getFacebookId().equals(user.getUserId().substring(1))){
				loginRequest=savedAuthdata;
			}
			// A fresh request carries the app version code, the push registration id, the Facebook
			// id without its leading F, and the OS name and release.
			if(loginRequest==null){
				loginRequest = new Auth();
				try {
					PackageInfo pInfo = activity.getPackageManager()
							.getPackageInfo(activity.getPackageName(), 0);
					loginRequest.setAppVersion(pInfo.versionCode);
				} catch (NameNotFoundException e) {

				}
				loginRequest.setDeviceToken(LoginActivity.regId);
				loginRequest
				.setFacebookId(user.getUserId().substring(1));
				loginRequest.setOs("ANDROID");
				loginRequest.setOsVersion(Build.VERSION.RELEASE);
			}

			// The token is copied only when the stored user has one that differs from the
			// request's, so a reused saved request picks up a renewed token.
			if(user.getFacebookAccessToken()!=null &&!user.getFacebookAccessToken().equals(loginRequest.getFacebookToken()))
				loginRequest.setFacebookToken(user.getFacebookAccessToken());

			SZResponse szResponse = PostConnectionAdapter
					.executeSelletraUserRegister(loginRequest,
							user);
			SZParsedResponse<Auth> loginResponse = SZResponseParser
					.parseUserRegisterRequest(szResponse);
			// Any status other than 200 returns null, so the user is not saved again and
			// onPostExecute treats the login as failed.
			if (loginResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
				authdata = loginResponse.getData();


				SZSharedPreferences.putAuthData(
						"selletra-auth",authdata);
				user.setTestUser(authdata.isTestUser());
			}else{
				return userRegisterResponse;
			}

			SZSharedPreferences.putSelletraUser(
					"selletra-user", user);

			// Loads the saved search radius into the shared constant; nothing changes when none
			// was saved.
			getRaduis();
			
		}	

		userRegisterResponse = new SZParsedResponse<SelletraUser>();
		userRegisterResponse.setData(user);
		return userRegisterResponse;

	}

	@Override
	protected void onPreExecute() {
		if(!isFromPublishPermissions){
			try{
				// Any exception from showing the loader is ignored, so registration still runs.
				SZLoader.SZCustomDialogShow(activity,context,(ViewGroup)activity.findViewById(R.id.layout_root));
			}catch(Exception e){}
		}
		super.onPreExecute();
	}

	@Override
	protected void onCancelled() {
		SZLoader.SZLoaderHide();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(
			final SZParsedResponse<SelletraUser> loginResponse) {
		SelletraUser userTmp=null;
		if(loginResponse!=null)
			userTmp =loginResponse.getData();
		final SelletraUser user=userTmp;
		if(!isFromPublishPermissions){
			SZLoader.SZLoaderHide();
			if (user != null) {
				// The granted permissions are refreshed first, and the three upload tasks then
				// start half a second apart. An exception stops the remaining uploads but does not
				// affect navigation.
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {

						try {
							ConstantData.FacebookPermissions.setGrantedFacebookPermissions(FacebookUtilities
									.getUserPermissions());
							Thread.sleep(500);
							new SendClaimedFacebookOffersToSZServer().execute();
							Thread.sleep(500);
							new SendLikedPagesOffersToSZServer().execute("");
							Thread.sleep(500);	
							new SendUserFacebookFriendsClaimedOffersToSZServer(user).execute("");
						} catch (Exception e) {
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
					}

				}.execute();

				// Navigation happens at once, without waiting for the uploads, and finish()
				// removes the login screen from the back stack.
				activity.startActivity(new Intent(context,
						SelletraController.class));
				activity.finish();	

			} else {
				new SelletraLogut(activity);
			}
		}

		super.onPostExecute(loginResponse);
	}
	private void getRaduis(){
		Integer radius  = SZSharedPreferences.getSearchRadiusSettings("search-radius", null);
		if(radius!=null)
			ConstantData.RADIUS = radius;
	}
}
