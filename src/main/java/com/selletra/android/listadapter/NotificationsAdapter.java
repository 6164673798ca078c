/*
 * Turns a list of Notification objects into ListView rows, choosing one of four layouts per item:
 * an empty-state message, a user row with a follow button, a single-actor offer or store row, and
 * a multi-actor offer row with an avatar strip. A recycled row is reused only when it contains a
 * view unique to the wanted layout; otherwise a fresh row is inflated. Tapping a row marks the
 * note read locally, posts the ids of every note grouped with it in aggNotes, and opens a profile
 * or offer screen, so setAggNotes must be called before any tap. A successful follow request marks
 * all matching user notes as followed and refreshes the list.
 */
package com.selletra.android.listadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.Session;
import com.selletra.android.connection.PostConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.enums.Action;
import com.selletra.android.data.enums.Type;
import com.selletra.android.data.models.Notification;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.details.offers.OfferDetailsView;
import com.selletra.android.img.downloader.util.ImageWorker;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.requests.GsonRequestsGenerator;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.usersprofiles.UserProfileView;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.FormatDateTime;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class NotificationsAdapter extends BaseAdapter {

	/**
	 * Backing list shared with the caller; getView, getItem and getCount index into it, and
	 * followAllNotes changes its elements in place.
	 */
	private ArrayList<Notification> dataToFill = null;
	/**
	 * Notifications grouped under a key made of type name, action name and target id concatenated;
	 * getReadedNotes looks up the tapped note's group here so that all its ids are reported
	 * together.
	 */
	private HashMap<String, ArrayList<Notification>> aggNotes = null;
	private Context context = null;
	private Activity activity = null;
	ListView list = null;
	/**
	 * Row being built by the current getView call; it is held in a field, so its value only means
	 * something during that call.
	 */
	private View noteRow = null;

	public NotificationsAdapter(Activity activity, Context context,
			ListView list, ArrayList<Notification> dataToFill) {
		this.context = context;
		this.activity = activity;
		this.list = list;
		this.dataToFill = dataToFill;
	}

	/**
	 * Returns false at the first element of subset that superset lacks, otherwise true; an empty
	 * subset yields true. Used to skip the permission request when all extended write permissions
	 * are already granted.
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Notification note = dataToFill.get(position);

		// Placeholder entries with this target id are always inflated fresh as an empty-state view
		// that shows the note's message; convertView is ignored for them.
		if (note.getTargetId().equals("empty-offer-cell")) {
			LayoutInflater vi = null;
			vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View emptyview = vi.inflate(R.layout.empty_view, null);
			final TextView messageText = (TextView) emptyview.findViewById(R.id.msg_textView);
			messageText.setText(note.getMessage());
			return emptyview;
			
		} else if (note.getType().equals(Type.USER)) {

			// A recycled view may come from another layout; only the user-action layout has the
			// follow button, so its absence forces a new inflation.
			noteRow = convertView;
			if (noteRow == null) {
				LayoutInflater vi = null;
				vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				noteRow = vi.inflate(R.layout.notification_user_action_row,
						null);
			} else {
				Button follow = (Button) noteRow.findViewById(R.id.follow_btn);
				if (follow == null) {
					LayoutInflater vi = null;
					vi = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					noteRow = vi.inflate(
							R.layout.notification_user_action_row, null);
				}
			}
			final ImageView userImage = (ImageView) noteRow
					.findViewById(R.id.user_image);
			
			final ImageView readedIndicator = ((ImageView) noteRow
					.findViewById(R.id.readen_indecator));
			
			final TextView message = (TextView) noteRow
					.findViewById(R.id.message);
			final TextView noteDate = (TextView) noteRow
					.findViewById(R.id.note_date);
			Button follow = (Button) noteRow.findViewById(R.id.follow_btn);

			// The avatar comes from the first user in the note, so a user note needs at least one
			// user; get(0) throws on an empty list.
			SelletraController.retainingActivity.getImagesDownloader()
					.loadImage(
							note.getUsers().get(0)
									.getPictureURL(),
							userImage,
							ImageWorker.ImageParams.NOTIFICATIONS_ACTOR_IMAGE, null);
			
			// INVISIBLE rather than GONE keeps the indicator's space, so read and unread rows stay
			// aligned.
			if (note.isRead())
				readedIndicator.setVisibility(View.INVISIBLE);
			else
				readedIndicator.setVisibility(View.VISIBLE);
			
			// CREATE means the user joined; any other action is worded as a follow.
			if (note.getAction().equals(Action.CREATE)) {
				message.setText(note.getUsers().get(0)
						.getFirstName()
						+ " "
						+ activity.getResources().getString(
								R.string.has_joind_to_selletra));
			} else {
				message.setText(note.getUsers().get(0)
						.getFirstName()
						+ " "
						+ activity.getResources().getString(
								R.string.is_following_you));
			}
			noteDate.setText(FormatDateTime.formatDateTime(note
					.getCreatedTime()));

			// The flag arrives as a string parameter; parseBoolean gives true only for "true" in
			// any letter case, so a missing or other value shows the Follow button.
			Boolean isFollowing = Boolean.parseBoolean(note
					.getParameters().get("isFollowing"));

			if (isFollowing != null) {
				if (!isFollowing) {
					// The button is made visible, enabled and given its normal text and colour
					// again each time, because a recycled row may still show the disabled
					// Following state.
					follow.setVisibility(View.VISIBLE);
					follow.setEnabled(true);
					follow.setText(activity.getString(R.string.follow));
					follow.setTextColor(activity.getResources().getColorStateList(android.R.color.primary_text_light));
					follow.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							
							// now make a call to Facebook have Extend write permissions:
							if (Session.getActiveSession() != null && !Session.getActiveSession().getPermissions().contains("publish_stream")) {
								// Asks for the extended write permissions only when the active
								// session lacks some of them. Any exception is swallowed so that
								// the follow request below still goes out.
								try {
									List<String> PERMISSIONS = ConstantData.FacebookPermissions
											.getExtendedFbWritePremissions();
									Session session = Session.getActiveSession();
									if (session != null) {

										List<String> permissions = session.getPermissions();
										if (!isSubsetOf(PERMISSIONS, permissions)) {
											Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
													activity, PERMISSIONS);
											session.requestNewPublishPermissions(newPermissionsRequest);
										}
									}
									
								} catch(Exception e) {}
							}
							
							// The follow request runs in the background with the user id formed by
							// prefixing "F" to the Facebook id; for example, facebookId 123 is
							// sent as F123. Only a 200 response updates the list.
							new AsyncTask<Void, Void, Integer>() {

								protected Integer doInBackground(
										Void... params) {
									SZResponse res = PostConnectionAdapter.executeFollowUser("F"+note
											.getParameters().get("facebookId"));
									return res.getResponseCode();

								}

								protected void onPostExecute(Integer result) {
									if (result != null && result == HttpURLConnection.HTTP_OK) {
										// Marks every note about the same user as followed, so
										// their buttons also switch to Following.
										followAllNotes(note);
									}
									super.onPostExecute(result);
								}
							}.execute();

						}
					});

				} else {
					// Already following: the button stays visible but is disabled and grey.
					follow.setEnabled(false);
					follow.setText(activity.getString(R.string.following));
					follow.setTextColor(Color.GRAY);
				}
			} else {
				follow.setEnabled(false);
				follow.setText(activity.getString(R.string.following));
				follow.setTextColor(Color.GRAY);
			}
			// Reports the note's group as read in the background, sets the local read flag so the
			// indicator hides on redraw, then opens the user's profile.
			noteRow.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					//report notese as readed
					new AsyncTask<Void, Void, Void>() {
						protected Void doInBackground(Void... params) {
							PostConnectionAdapter.executeReadedNotifications(getReadedNotes(note));
							return null;
						}
					}.execute();
					
					note.setRead(true);
					notifyDataSetChanged();
					Intent i = new Intent(context,UserProfileView.class);
					
					// The profile screen gets a minimal SelletraUser built from note parameters,
					// with its picture set to the Facebook Graph square picture for the same
					// Facebook id.
					SelletraUser toSend = new SelletraUser();
					toSend.setUserId("F"+note
							.getParameters().get("facebookId"));
					toSend.setFirstName(note
							.getParameters().get("userName"));
					String pic = "https://graph.facebook.com/{Facebook-Id}/picture?type=square";
					pic = pic.replace("{Facebook-Id}", note
							.getParameters().get("facebookId"));
					toSend.setPictureURL(pic);
					
					i.putExtra("selletra-user", toSend);
					activity.startActivity(i);
					// The slide transition is applied to the parent activity when there is one,
					// otherwise to this activity.
					if (activity.getParent() == null) {
						activity.overridePendingTransition(R.anim.slide_in_left,
								R.anim.slide_out_left);
					} else {
						activity.getParent().overridePendingTransition(R.anim.slide_in_left,
								R.anim.slide_out_left);
					}
				}
			});

		} else if ((note.getType().equals(Type.OFFER) && note.getUsers()
				.size() == 1)
				|| note.getType().equals(Type.STORE)) {
			// Offer notes with exactly one actor and all store notes share the single-action
			// layout; the offer snippet view identifies a recycled view as that layout.
			noteRow = convertView;

			if (noteRow == null) {
				LayoutInflater vi = null;
				vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				noteRow = vi.inflate(
						R.layout.notification_offer_single_action_row, null);
			} else {
				TextView offerSnipet = (TextView) noteRow
						.findViewById(R.id.offer_snipet);
				if (offerSnipet == null) {
					LayoutInflater vi = null;
					vi = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					noteRow = vi.inflate(
							R.layout.notification_offer_single_action_row,
							null);
				}
			}

			ImageView userImage = (ImageView) noteRow
					.findViewById(R.id.user_image);
			ImageView offerImage = (ImageView) noteRow
					.findViewById(R.id.offer_image);
			
			final ImageView readedIndicator = ((ImageView) noteRow
					.findViewById(R.id.readen_indecator));
			
			TextView message = (TextView) noteRow.findViewById(R.id.message);
			TextView noteDate = (TextView) noteRow.findViewById(R.id.note_date);
			TextView offerSnipet = (TextView) noteRow
					.findViewById(R.id.offer_snipet);
			
			if (note.isRead())
				readedIndicator.setVisibility(View.INVISIBLE);
			else
				readedIndicator.setVisibility(View.VISIBLE);
			
			SelletraController.retainingActivity.getImagesDownloader()
					.loadImage(
							note.getUsers().get(0)
									.getPictureURL(),
							userImage,
							ImageWorker.ImageParams.DEFAULT_USER_PROFILE_IMAGE, null);
			
			// No image load is issued when the offerImg parameter is absent, so the view keeps
			// whatever it already displayed.
			String pic = note.getParameters().get("offerImg");
			if (pic != null) {
				SelletraController.retainingActivity.getImagesDownloader()
						.loadImage(pic, offerImage,
								ImageWorker.ImageParams.NOTIFICATIONS_OFFER_IMAGE, null);
			}
			noteDate.setText(FormatDateTime.formatDateTime(note
					.getCreatedTime()));
			// Offer actions build the message and snippet: comments show the comment text, the
			// other actions the offer title. Any other note shows its own message.
			if (note.getAction().equals(Action.SHARE)
					&& note.getType().equals(Type.OFFER)) {

				message.setText(note.getUsers().get(0)
						.getFirstName()
						+ " "
						+ activity.getResources().getString(
								R.string.shared_an_offer));
				offerSnipet.setText(note.getParameters()
						.get("offerTitle"));

			} else if (note.getAction().equals(Action.LIKE)
					&& note.getType().equals(Type.OFFER)) {

				message.setText(note.getUsers().get(0)
						.getFirstName()
						+ " "
						+ activity.getResources().getString(
								R.string.like_an_offer));
				offerSnipet.setText(note.getParameters()
						.get("offerTitle"));

			} else if (note.getAction().equals(Action.COMMENT)
					&& note.getType().equals(Type.OFFER)) {

				message.setText(note.getUsers().get(0)
						.getFirstName()
						+ " "
						+ activity.getResources().getString(
								R.string.comment_on_your_offer));
				offerSnipet.setText(note.getParameters()
						.get("cmntMsg"));

			} else if (note.getAction().equals(Action.CREATE)
					&& note.getType().equals(Type.OFFER)) {

				// Creating an offer reuses the shared-an-offer wording.
				message.setText(note.getUsers().get(0)
						.getFirstName()
						+ " "
						+ activity.getResources().getString(
								R.string.shared_an_offer));
				offerSnipet.setText(note.getParameters()
						.get("offerTitle"));

			} else {
				// Store notes and any other offer actions fall back to the server's message, and
				// the snippet is cleared so text from a recycled row does not linger.
				message.setText(note.getMessage());
				offerSnipet.setText("");
			}
			noteRow.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					//report notese as readed
					new AsyncTask<Void, Void, Void>() {
						protected Void doInBackground(Void... params) {
							PostConnectionAdapter.executeReadedNotifications(getReadedNotes(note));
							return null;
						}
					}.execute();
					
					note.setRead(true);
					notifyDataSetChanged();
					
					// The tapped row turns white at once, before the list redraws.
					v.setBackgroundResource(R.color.white);
					Intent i = new Intent(context, OfferDetailsView.class);
					// The offer screen receives only the offer id, taken from the note's target
					// id.
					i.putExtra("selletra-offer-id", note.getTargetId());
					activity.startActivity(i);
					if (activity.getParent() == null) {
						activity.overridePendingTransition(R.anim.slide_in_left,
								R.anim.slide_out_left);
					} else {
						activity.getParent().overridePendingTransition(R.anim.slide_in_left,
								R.anim.slide_out_left);
					}
				}
			});

		} else if (note.getType().equals(Type.OFFER) && note.getUsers().size() > 1) {

				// Offer notes with several actors use the multi-action layout, which is recognised
				// on recycled views by its actions-count text.
				noteRow= convertView;
				if (noteRow== null) {
					LayoutInflater vi = null;
					vi = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					noteRow = vi.inflate(
							R.layout.notification_offer_multi_actions_row, null);
				}
				else {
					TextView actionsCount = (TextView) noteRow
							.findViewById(R.id.actions_count);
					if (actionsCount == null){
					LayoutInflater vi = null;
					vi = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					noteRow = vi.inflate(
							R.layout.notification_offer_multi_actions_row,
							null);
					}
				}

				final ImageView offerImage = (ImageView) noteRow
						.findViewById(R.id.offer_image);
				
				final ImageView readedIndicator = ((ImageView) noteRow
						.findViewById(R.id.readen_indecator));
				
				final TextView actionsCount = (TextView) noteRow
						.findViewById(R.id.actions_count);
				TextView noteDate = (TextView) noteRow
						.findViewById(R.id.note_date);
				final  LinearLayout usersLayoutData = (LinearLayout) noteRow
						.findViewById(R.id.users_layout_data);
			final	LinearLayout usersNamesLayoutData = (LinearLayout) noteRow
			.findViewById(R.id.users_names_layout_data);
		
				if (note.isRead())
					readedIndicator.setVisibility(View.INVISIBLE);
				else
					readedIndicator.setVisibility(View.VISIBLE);
				
				String pic = note.getParameters().get("offerImg");
				if (pic != null) {
					SelletraController.retainingActivity.getImagesDownloader()
							.loadImage(pic, offerImage,
									ImageWorker.ImageParams.NOTIFICATIONS_OFFER_IMAGE, null);
				}

				noteDate.setText(FormatDateTime.formatDateTime(note
						.getCreatedTime()));
				
				// Type and action are passed lowercased because buildUsersAvatarsAndNames compares
				// the action against lowercased enum names; the user count is also passed as the
				// actions count.
				buildUsersAvatarsAndNames(note.getUsers(),note.getUsers().size(), usersLayoutData, usersNamesLayoutData,note.getType().
						toString().toLowerCase(), note.getAction().toString().toLowerCase(), actionsCount);
				
				noteRow.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						
						//report notese as readed
						new AsyncTask<Void, Void, Void>() {
							protected Void doInBackground(Void... params) {
								PostConnectionAdapter.executeReadedNotifications(getReadedNotes(note));
								return null;
							}
						}.execute();
						
						note.setRead(true);
						notifyDataSetChanged();
						v.setBackgroundResource(R.color.white);
						Intent i = new Intent(context, OfferDetailsView.class);
						i.putExtra("selletra-offer-id", note.getTargetId());
						activity.startActivity(i);
						if (activity.getParent() == null) {
							activity.overridePendingTransition(R.anim.slide_in_left,
									R.anim.slide_out_left);
						} else {
							activity.getParent().overridePendingTransition(R.anim.slide_in_left,
									R.anim.slide_out_left);
						}
						}
				});

			} else {
				// Any note matching none of the branches above gets a null row.
				return null;
			}
			return noteRow;
	}
	

	/**
	 * Both layouts are emptied first so that recycled rows do not accumulate views, then one
	 * avatar per user is added and first names are joined as "Name. " entries. With five or more
	 * users, a "+N" box is appended; otherwise the count text depends on the action.
	 */
	private void buildUsersAvatarsAndNames(ArrayList<SelletraUser> usres,
			int actionsCount, LinearLayout usersLayout,
			LinearLayout namesLayout, String type,
			String action, TextView actionsCountTextView) {
		String name = new String();
		usersLayout.removeAllViewsInLayout();
		namesLayout.removeAllViewsInLayout();
		for (SelletraUser user : usres) {

			ImageView image = new ImageView(activity.getApplicationContext());
			
			// These sizes are raw pixels and are not scaled for screen density.
			TableRow.LayoutParams params = new TableRow.LayoutParams(40, 40);
			params.leftMargin = 3;
			image.setLayoutParams(params);
			// A failed image load for one user is ignored so the remaining avatars still render.
			try {
				SelletraController.retainingActivity.getImagesDownloader()
						.loadImage(user.getPictureURL(), image,
								ImageWorker.ImageParams.DEFAULT_USER_PROFILE_IMAGE, null);
			} catch (Exception e) {
			}
			name = name + user.getFirstName() + ". ";
			usersLayout.addView(image);
		}

		// The caller passes the user count as actionsCount, so five users give a "+5" box and the
		// count text "10 offer": 5 + 5 is added as integers before the type is appended.
		if (actionsCount > 0 && usres.size() >= 5) {
			TextView text = new TextView(activity.getApplicationContext());
			text.setText("+" + actionsCount);
			text.setTextColor(activity.getResources().getColor(R.color.white));
			text.setGravity(Gravity.CENTER);
			text.setBackgroundResource(R.drawable.box);
			TableRow.LayoutParams params = new TableRow.LayoutParams(60, 60);
			params.leftMargin = 3;
			text.setLayoutParams(params);
			usersLayout.addView(text);
			actionsCountTextView.setText(usres.size() + actionsCount + " "
					+ type);
		}
		
		else if (action.equals(Action.SHARE.toString().toLowerCase())){
			actionsCountTextView.setText(usres.size()+ activity.getString(R.string.people)+
					activity.getResources().getString(R.string.shared_an_offer));
		}
		
		else if (action.equals(Action.LIKE.toString().toLowerCase())){
			actionsCountTextView.setText(usres.size()+ activity.getString(R.string.people)+
					activity.getResources().getString(R.string.like_an_offer));
		}
		
		else if (action.equals(Action.COMMENT.toString().toLowerCase())){
			actionsCountTextView.setText(usres.size()+ activity.getString(R.string.people)+
					activity.getResources().getString(R.string.comment_on_your_offer));
		}
		
		TextView text = new TextView(activity.getApplicationContext());
		text.setMaxWidth(250);
		text.setTextSize(10);
		text.setSingleLine();
		// Names longer than 35 characters are cut to their first 32 plus "...", 35 characters in
		// all; a 40-character string ends at character 32 followed by the ellipsis.
		if (name.length()>35){
			name = name.substring(0,32) + "...";
		}
		text.setText(name);
		
		TableRow.LayoutParams params = new TableRow.LayoutParams();
		params.leftMargin = 3;
		text.setLayoutParams(params);
		text.setClickable(false);
		

		namesLayout.addView(text);
	}

	public int getCount() {
		return dataToFill.size();
	}

	/**
	 * Skips placeholder and header entries, then sets isFollowing to "true" on each USER note with
	 * action FOLLOW or CREATE whose facebookId equals the followed note's. equals is called on the
	 * candidate's facebookId, so each such note needs that parameter. One refresh follows the
	 * whole pass.
	 */
	private void followAllNotes(Notification note) {
		for (Notification noteToChange : dataToFill) {
			if (!noteToChange.getTargetId().equals("empty-offer-cell")) {
				if (!noteToChange.getTargetId().equals("headerId")) {
					if ((noteToChange.getAction().equals(Action.FOLLOW)
							&& noteToChange.getType().equals(Type.USER) && (noteToChange
							.getParameters().get("facebookId"))
							.equals(note.getParameters().get(
									"facebookId")))
							|| (noteToChange.getAction().equals(Action.CREATE)
									&& noteToChange.getType()
											.equals(Type.USER) && (noteToChange
									.getParameters().get("facebookId"))
									.equals(note.getParameters().get(
											"facebookId")))) {
						noteToChange.getParameters().put("isFollowing", "true");
					}
				}
			}
		}
		notifyDataSetChanged();
	}

	public Object getItem(int location) {
		return dataToFill.get(location);
	}

	/**
	 * The position doubles as the id, so an id changes whenever the list shifts.
	 */
	public long getItemId(int location) {
		return location;
	}

	public HashMap<String, ArrayList<Notification>> getAggNotes() {
		return aggNotes;
	}

	/**
	 * Must be called before any row is tapped, since every tap handler reads these groups through
	 * getReadedNotes.
	 */
	public void setAggNotes(HashMap<String, ArrayList<Notification>> aggNotes) {
		this.aggNotes = aggNotes;
	}

	/**
	 * Builds the key by concatenating type name, action name and target id; for example, OFFER,
	 * LIKE and target 42 give "OFFERLIKE42". It then collects each grouped note's id into the
	 * read-report request body. A missing group leaves notes null, and the loop throws.
	 */
	private String getReadedNotes(Notification note) {
		String key = new String(note.getType().toString()
				+ note.getAction().toString() + note.getTargetId());
		ArrayList<Notification> notes = aggNotes.get(key);
		ArrayList<String> idsToSend = new ArrayList<String>();
		for (Notification groupedNote : notes) {
			idsToSend.add(groupedNote.getId().toString());
		}
		return GsonRequestsGenerator.buildREadedNotes(idsToSend);
	}
}
