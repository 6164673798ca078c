/*
 * Screen that shows the signed-in user's notifications in a list, with a refresh button. onCreate
 * loads the stored user, logs out and stops if there is none, and otherwise starts a
 * GetSZNotifications task; each refresh starts another. The latest task is kept in a static field
 * so that leaving the window or pressing back can cancel it and hide the loader while it is still
 * in flight.
 */
package com.selletra.android.notification;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.selletra.android.main.R;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.SZLoader;
import com.selletra.android.utils.SZSharedPreferences;
import com.selletra.android.utils.SelletraLogut;

public class NotificationsView extends Activity{
	
	/**
	 * Static, so only the most recently started task is reachable; starting a new one replaces the
	 * reference without cancelling the old one.
	 */
	public static GetSZNotifications getNotifications = null;
	
	private Button refresh = null;
	
	private Activity activity = null;
	private Context context = null;
	private SelletraUser user = null;
	
	private ListView notificationsList = null;

	View.OnClickListener refreshOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The refresh label string is passed as the option, while the first load passes an
			// empty string.
			getNotifications(getString(R.string.refresh));
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notifications_view);
		
		user = SZSharedPreferences.getSelletraUser("selletra-user", null);
		context = this;
		activity = this;
		
		// Without a stored user the list and refresh button are never looked up, so they stay null
		// after this return.
		if (user == null) {
			new SelletraLogut(this);
			return;
		}
		
		this.notificationsList = (ListView)findViewById(R.id.notifications_list);
		this.refresh = (Button) findViewById(R.id.refresh);
		this.refresh.setOnClickListener(refreshOnClickListener);
		
		getNotifications("");
	}

	
	private void getNotifications(final String option) {
		getNotifications = new GetSZNotifications(activity, context, this.notificationsList);
		// The user id and the option become params[0] and params[1] in the task's doInBackground.
		getNotifications.execute(user.getUserId(), option);
	}

	@Override
	public void onDetachedFromWindow() {
		if (SZLoader.isDialogInView()){
        	SZLoader.SZLoaderHide();
        }
		// Any state other than FINISHED counts as in flight, so both a pending and a running task
		// are cancelled.
		if (NotificationsView.getNotifications != null && NotificationsView.getNotifications.getStatus() != AsyncTask.Status.FINISHED) {
    		NotificationsView.getNotifications.cancel(true);
    		SZLoader.SZLoaderHide();
        }
		super.onDetachedFromWindow();
	}
	
    @Override
    public void onBackPressed() {
    	if (SZLoader.isDialogInView()){
        	SZLoader.SZLoaderHide();
        }
		if (NotificationsView.getNotifications != null && NotificationsView.getNotifications.getStatus() != AsyncTask.Status.FINISHED) {
    		NotificationsView.getNotifications.cancel(true);
    		SZLoader.SZLoaderHide();
        }
        // Back is handed to the parent activity when there is one, and the slide transition is
        // applied to it; on its own the activity finishes.
        if (activity.getParent() == null) {
        	super.onBackPressed();
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
        else {
        	activity.getParent().onBackPressed();
        	activity.getParent().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }
}
