/*
 * Loads the user's notifications off the main thread and fills a list view with them.
 * doInBackground fetches and parses the server reply, turns a not-found reply into an empty list
 * and turns any other failure into null. onPostExecute then picks one of three displays: an error
 * adapter for null, a single placeholder cell for an empty list, or grouped notifications followed
 * by a background reset call. The loader animation starts in onPreExecute and is finished after
 * posting or on cancel.
 */
package com.selletra.android.notification;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.connection.PostConnectionAdapter;
import com.selletra.android.data.models.Notification;
import com.selletra.android.data.models.NotificationsMessage;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.listadapter.ErrorConnectionAdapter;
import com.selletra.android.listadapter.NotificationsAdapter;
import com.selletra.android.main.R;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.SZLoadingViewController;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class GetSZNotifications extends AsyncTask<String, Void, SZParsedResponse<NotificationsMessage>> {
	private Context context = null;
	
	private ListView list = null;
	
	private Activity activity = null;
	
	/**
	 * Created lazily in onPreExecute; onCancelled and onPostExecute call it without a null check,
	 * so they rely on onPreExecute having run first.
	 */
	private SZLoadingViewController szLoadingViewController;
	
	public GetSZNotifications(Activity activity, Context context, ListView list) {
		super();
		this.context = context;
		this.list = list;
		this.activity = activity;
	}
	

	@Override
	protected void onPreExecute() {
		if(szLoadingViewController == null) {
			szLoadingViewController = new SZLoadingViewController(activity);
		}
		szLoadingViewController.startLoaderAnimation();
		super.onPreExecute();
	}
	

	@Override
	protected void onCancelled() {
		szLoadingViewController.finishLoader();
		super.onCancelled();
	}

	@Override
	protected SZParsedResponse<NotificationsMessage> doInBackground(String... params) {
		// params[0] and params[1] are the first two strings given to execute, so callers must pass
		// at least two.
		SZResponse respons = GetConnectionAdapter.executeNotifications(params[0], params[1], 20, 1);
		
		SZParsedResponse<NotificationsMessage> parsedResponse = SZResponseParser.parseNotificationMessage(respons);
		
		// A successful reply that carries data is returned unchanged; only the not-found case is
		// rewritten.
		if(parsedResponse != null &&
		   parsedResponse.getData() != null &&
		   parsedResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
		}
		else if(parsedResponse != null &&  parsedResponse.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
			// no notifications: hand back an empty list instead of an error
			if(parsedResponse.getData() != null) {
				parsedResponse.getData().setData(new ArrayList<Notification>());
			}
			else {
				parsedResponse.setData(new NotificationsMessage(new ArrayList<Notification>(), 0L));
			}
		}
		else {
			// Any other status, or a reply that could not be parsed, becomes null, which
			// onPostExecute shows as a connection error.
			parsedResponse = null;
		}
		
		return parsedResponse;
	}
	
	@Override
	protected void onPostExecute(SZParsedResponse<NotificationsMessage> response) {
		ArrayList<Notification> result = null;
		
		if(response != null && 
		   response.getData() != null) {
			// The cast needs the message's list to be an ArrayList; the not-found branch above
			// stores one.
			result  = (ArrayList<Notification>)response.getData().getData();
		}
		
		if (result == null) {
			ErrorConnectionAdapter adapter = new ErrorConnectionAdapter(context);
			list.setAdapter(adapter);
		} 
		else if(result.size() != 0) {
			HashMap<String, ArrayList<Notification>> aggNotes = new HashMap<String, ArrayList<Notification>>();
			ArrayList<Notification> temp;

			// group by type, action and target, keeping one notification per user
			for (Notification note: result) {
				// Notifications with the same type, action and target id build the same key and so
				// share one group.
				String key = note.getType().toString() + note.getAction().toString() +
						     note.getTargetId();
				temp = aggNotes.get(key);
				if (temp == null) {
					temp = new ArrayList<Notification>();
				}
				boolean isExsist = false;
				// Scans the group for an entry with the same facebookId; a repeat is dropped, so
				// each user appears at most once per group.
				for(Notification notification: temp)
				{
					String noteUserId  = note.getParameters().get("facebookId").toString();
					String ntificationuserId  = notification.getParameters().get("facebookId");
					
					if(noteUserId.equals(ntificationuserId))
					{
						isExsist = true;
					}
				}
				if(!isExsist)
				{
				 temp.add(note);
				}
				
				// The put matters the first time a key is seen, because temp is then a new list;
				// for a known key it stores the same list again.
				aggNotes.put(key, temp);
			}

			// one entry per group, carrying the users of the whole group
			ArrayList<Notification> resultToAdapter = new ArrayList<Notification>();
			Set<String> setNote = aggNotes.keySet();
			SelletraUser user;
			for (String key: setNote) {
				// The group's first notification stands for the whole group and receives the users
				// of all its members.
				Notification tmp = aggNotes.get(key).get(0);
				ArrayList<SelletraUser> users = new ArrayList<SelletraUser>();
				for (Notification note: aggNotes.get(key)) {
					user = new SelletraUser();
					user.setUserId(note.getParameters().get("facebookId"));
					user.setFirstName(note.getParameters().get("userName"));
					
					// The picture URL is built by putting the user's id into the square
					// profile-picture template.
					String pic = "https://graph.facebook.com/{Facebook-Id}/picture?type=square";
					pic = pic.replace("{Facebook-Id}", user.getUserId());
					user.setPictureURL(pic);
					
					users.add(user);
				}
				tmp.setUsers(users);
				resultToAdapter.add(tmp);
			}

			// Sorts in descending order of Notification's natural ordering.
			Collections.sort(resultToAdapter, (Collections.reverseOrder()));

			NotificationsAdapter adapter = new NotificationsAdapter(activity, context, list, resultToAdapter);
			// The adapter also receives the full groups, keyed as built above.
			adapter.setAggNotes(aggNotes);
			list.setAdapter(adapter);
			
			// The reset runs on its own task after the list is shown, and only when at least one
			// notification arrived.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					PostConnectionAdapter.executeResetNotifications();
					return null;
				}
				
			}.execute();
		} else {
			// An empty result shows one placeholder cell, with the target id empty-offer-cell and
			// the no-notifications string as its message.
			Notification toAdd = new Notification();
			toAdd.setTargetId("empty-offer-cell");
			toAdd.setMessage(activity.getString(R.string.no_notification_yet));
			
			result.add(toAdd);
			
			NotificationsAdapter adapter = new NotificationsAdapter(activity, context, list, result);
			list.setAdapter(adapter);
			
		}
		// Reached from all three branches, so the loader is finished whichever display was chosen.
		szLoadingViewController.finishLoader();
			
		super.onPostExecute(response);
	}
}
