/*
 * Lets a signed-in user write a comment on the FacebookOffer passed in the intent under
 * "facebook-offers" and post it. onCreate wires up the text field, a live character counter and
 * the save button. A click checks the comment length and the Facebook publish permissions, then
 * starts SaveComment. SaveComment shows a loader and posts the comment to the offer on Facebook
 * and to the backend. On a 200 status it returns a CommentsInfo to the calling activity and
 * finishes; other outcomes show a toast, log out or show an error view.
 */
package com.selletra.android.details.offers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.selletra.android.connection.PostConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.CommentsInfo;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.main.R;
import com.selletra.android.requests.GsonRequestsGenerator;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.FormatDateTime;
import com.selletra.android.utils.SZGoogleAnalytics;
import com.selletra.android.utils.SZLoader;
import com.selletra.android.utils.SZSharedPreferences;
import com.selletra.android.utils.SelletraLogut;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class AddNewComment extends Activity {

	/**
	 * Class.toString gives "class " followed by the full class name, and that string serves as the
	 * log tag prefix.
	 */
	private static final String LOG_TAG = "" + AddNewComment.class;

	EditText comment = null;
	Button save = null;
	TextView numberOfChars = null;

	private SelletraUser user;

	private Context context;
	private Activity activity;
	private FacebookOffer offer;
	private SaveComment saveComment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_new_comment);
		SZGoogleAnalytics.trackActivity(getString(R.string.add_comment_view));
		this.context = this;
		this.activity = this;
		Intent intent = getIntent();
		offer = (FacebookOffer) intent
				.getSerializableExtra("facebook-offers");
		// A null stored user starts the logout flow, but onCreate still goes on to set up the
		// views.
		this.user = SZSharedPreferences.getSelletraUser(
				"selletra-user", null);
		if (user == null)
			new SelletraLogut(this);
		numberOfChars = (TextView) findViewById(R.id.number_of_char);
		comment = (EditText) findViewById(R.id.comment_message);
		// Consumes every Enter key event that reaches this listener, so that key cannot add a line
		// break; all other keys pass through.
		comment.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					return true;
				}

				return false;
			}
		});

		comment.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// When the whole text is a single space or line break, it is trimmed to empty, so
				// a comment cannot start with one. The nested setText fires this watcher again,
				// which then finds empty text and only updates the counter.
				if (comment.getText().toString().equals(" ")
						|| comment.getText().toString().equals("\n")) {
					comment.setText(comment.getText().toString().trim());
				}
				// Shows how many characters are left out of 128; for example, with 10 characters
				// typed it shows 118.
				numberOfChars.setText(""
						+ (128 - comment.getText().length()));

			}
		});

		save = (Button) findViewById(R.id.Save_comment_btn);

		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SZGoogleAnalytics.trackEvent(
						activity.getString(R.string.add_comment_action),
						activity.getString(R.string.add_comment_action),
						activity.getString(R.string.add_comment_action), 1);
				if (user != null) {
					// Trimmed text of 3 or fewer characters is rejected: "abc" shows the toast and
					// "abcd" is sent. The empty-string check is already covered by the length
					// check.
					if (comment.getText().toString().trim().equals("")
							|| comment.getText().toString().trim().length() <= 3)
						makeToast("Comment too short");

					else {
						// attempt to send message;
						offer.setComment(comment.getText().toString().trim());

						// Without publish_stream, the extended write permissions are requested and
						// the click returns without saving, so the user has to tap again after
						// granting them. Any exception thrown in this check is ignored and the
						// save goes ahead.
						if (Session.getActiveSession() != null && !Session.getActiveSession().getPermissions()
								.contains("publish_stream")) {
							try {
								List<String> PERMISSIONS = ConstantData.FacebookPermissions
										.getExtendedFbWritePremissions();
								Session session = Session.getActiveSession();
								if (session != null) {
									List<String> permissions = session
											.getPermissions();

									if (isSubsetOf(PERMISSIONS, permissions) == false) {
										Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
												activity, PERMISSIONS);
										session.requestNewPublishPermissions(newPermissionsRequest);
										return;
									}

								}
							} catch (Exception e) {
							}
						}

						saveComment = new SaveComment(context, activity);
						saveComment.execute(offer);

					}

				} else
					new SelletraLogut(activity);

			}
		});

	}

	/**
	 * Returns true when every element of subset is in superset, and also when subset is empty.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Uses the same inflated toast layout and icon for any message. SaveComment has its own copy
	 * of this method.
	 */
	private void makeToast(String message) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.successfull_toast,
				(ViewGroup) activity.findViewById(R.id.successfull_toast_root));
		TextView mesg = (TextView) layout.findViewById(R.id.textView1);
		ImageView image = (ImageView) layout.findViewById(R.id.imageView1);
		image.setBackgroundResource(R.drawable.no_internt_connection);
		mesg.setText(message);

		Toast toast = new Toast(context);
		toast.setGravity(Gravity.TOP, 20, 100);
		toast.setDuration(3);
		toast.setView(layout);
		toast.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runs the posting work off the form. A loader is shown before the work starts and hidden when
	 * the task finishes or is cancelled.
	 */
	class SaveComment extends
			AsyncTask<FacebookOffer, Void, SZParsedResponse<CommentsInfo>> {

		private final String LOG_TAG = "" + SaveComment.class;

		/**
		 * Built in doInBackground and read in onPostExecute, which hands it back to the calling
		 * activity.
		 */
		private CommentsInfo commentsInfo = null;

		private Context context;

		private Activity activity;

		public SaveComment(Context context, Activity activity) {
			this.context = context;
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			SZLoader.SZCustomDialogShow(activity, context,
					(ViewGroup) activity.findViewById(R.id.layout_root));
			super.onPreExecute();
		}

		@Override
		protected SZParsedResponse<CommentsInfo> doInBackground(
				FacebookOffer... offers) {

			// Filled from the stored user and the current time, whether or not the posts below
			// succeed.
			commentsInfo = new CommentsInfo();

			commentsInfo.setMessage(offers[0].getComment());
			commentsInfo.setUserId(SZSharedPreferences.getSelletraUser(
					"selletra-user", null).getUserId());
			commentsInfo.setUserInfo(SZSharedPreferences.getSelletraUser(
					"selletra-user", null));
			commentsInfo.setSince(FormatDateTime.formatDateTime(new Date(
					System.currentTimeMillis())));

			Bundle parameters = new Bundle();

			parameters.putString("message", offers[0].getComment());
			parameters.putString("description", "test test test");
			parameters.putString("access_token", user.getFacebookAccessToken());

			Session session = Session.getActiveSession();

			// Posts to the offer's Graph comments edge and blocks until the call is done. If it
			// throws, res stays null and the task returns null.
			Request request = new Request(session, offer.getFacebookId()
					+ "/comments", parameters, HttpMethod.POST);
			Response res = null;
			try {
				res = request.executeAndWait();
			} catch (Exception e) {
				Log.e(AddNewComment.LOG_TAG + "/" + LOG_TAG, e.getMessage(), e);
			}

			// Sent to the backend on every run, whatever the Facebook request returned, and its
			// result is not read.
			PostConnectionAdapter.executeAddCommentRequest(
					offers[0].getFacebookId(), GsonRequestsGenerator
							.buildFacebookOffer(offers[0]));

			SZParsedResponse<CommentsInfo> response = null;
			try {
				if (res != null) {

					// The status used afterwards comes from Facebook's HTTP connection, not from
					// the backend call.
					response = new SZParsedResponse<CommentsInfo>(res
							.getConnection().getResponseCode());
				}
			} catch (IOException ex) {
				Log.e(AddNewComment.LOG_TAG + "/" + LOG_TAG, ex.getMessage(), ex);
			}

			return response;
		}

		@Override
		protected void onPostExecute(SZParsedResponse<CommentsInfo> result) {
			SZLoader.SZLoaderHide();
			if (result != null) {
				// Only the statuses 200, 400, 4000 and 401 are handled. Any other status leaves
				// the form open with the loader hidden.
				if (result.getResponseCode() == HttpURLConnection.HTTP_OK) {
					Intent intent = new Intent();

					// if createdDate is empty, fall back to the current date
					if (commentsInfo != null
							&& commentsInfo.getDateCreated() != null
							&& commentsInfo.getDateCreated().length() < 1) {
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ssZ");
						commentsInfo.setDateCreated(sdf
								.format(new Date()));
					}

					intent.putExtra("comment-info", commentsInfo);

					// The caller tells this result apart by the ADD_COMMENT code and reads the
					// comment under "comment-info".
					activity.setResult(ConstantData.ADD_COMMENT, intent);
					activity.finish();
					activity.overridePendingTransition(
							R.anim.present_view_in,
							R.anim.present_view_out);
				} else if (result.getResponseCode() == 400) {
					// A 400 from Facebook is reported to the user as a comment that is too short.
					makeToast("Enter more than 3 character");

				} else if (result.getResponseCode() == 4000) {
					makeToast("The Internet connection appears to be offline");
				} else if (result.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
					new SelletraLogut(activity);

				}
			} else {
				// A null result, from a failed Facebook request or a failed status read, replaces
				// the data container's contents with the error view.
				LinearLayout ll = (LinearLayout) activity
						.findViewById(R.id.dataContainer);
				ll.removeAllViews();
				LayoutInflater inflater = LayoutInflater.from(activity);
				inflater.inflate(R.layout.error_view, ll);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			// Hides the loader so that a cancelled task does not leave it on screen.
			SZLoader.SZLoaderHide();
			super.onCancelled();
		}

		private void makeToast(String message) {
			LayoutInflater inflater = activity.getLayoutInflater();
			View layout = inflater
					.inflate(R.layout.successfull_toast,
							(ViewGroup) activity
									.findViewById(R.id.successfull_toast_root));
			TextView mesg = (TextView) layout.findViewById(R.id.textView1);
			ImageView image = (ImageView) layout.findViewById(R.id.imageView1);
			image.setBackgroundResource(R.drawable.no_internt_connection);
			mesg.setText(message);

			Toast toast = new Toast(context);
			toast.setGravity(Gravity.TOP, 20, 100);
			toast.setDuration(3);
			toast.setView(layout);
			toast.show();
		}
	}

	@Override
	public void onBackPressed() {
		// Hides any loader that SaveComment showed, so it does not stay up after the activity is
		// left.
		SZLoader.SZLoaderHide();

		super.onBackPressed();
	}
}
