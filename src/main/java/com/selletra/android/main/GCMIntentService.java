/*
 * Turns each incoming push message into a status-bar notification that opens either a user profile
 * or an offer screen. The base service calls onMessage with the message extras. The action and
 * type extras pick the title and the target screen. The badge extra becomes both the notification
 * id and an extra on the opened screen, and the facebookId extra builds the sender's picture
 * address. onRegistered hands the new registration id to LoginActivity through its static regId
 * field, which the login flow later sends to the server.
 */
package com.selletra.android.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gcm.GCMBaseIntentService;
import com.selletra.android.data.enums.Action;
import com.selletra.android.data.enums.Type;
import com.selletra.android.details.offers.OfferDetailsView;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.usersprofiles.UserProfileView;

/**
 * IntentService responsible for handling GCM messages.
 */
@SuppressWarnings("deprecation")
public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Counts the notifications posted by this service instance. It starts at 0 for every new
	 * instance.
	 */
	private int notificationCounter = 0;

	/**
	 * The platform needs this public no-argument constructor to create the service; it passes the
	 * sender id on to the base class.
	 */
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	protected GCMIntentService(String senderId) {
		super(senderId);
	}

	/**
	 * Reassigned from the system service on every message before it is used.
	 */
	public static NotificationManager mNotificationManager = null;

	@Override
	protected void onError(Context context, String errorId) {
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// The badge extra must hold a decimal integer; a missing or non-numeric value makes
		// parseInt throw before any notification is built. The same number later becomes the
		// notification id, so a message with the badge of a notification still shown replaces it.
		int padge = Integer.parseInt(intent.getStringExtra("badge"));
		String action = intent.getStringExtra("action");
		String targetId = intent.getStringExtra("targetId");
		String message = intent.getStringExtra("msg");
		String type = intent.getStringExtra("type");
		String facebookId = intent.getStringExtra("facebookId");
		String userName = intent.getStringExtra("userName");

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.notification_logo;
		CharSequence tickerText = message;
		long when = System.currentTimeMillis();
		CharSequence contentTitle = "";
		Intent notificationIntent = null;
		String pic = "https://graph.facebook.com/{Facebook-Id}/picture?type=square";
		// The placeholder is swapped for the sender's Facebook id, giving the square picture
		// address used for the profile screen.
		pic = pic.replace("{Facebook-Id}", facebookId);

		// Branches are checked in order and match on both action and type. The expiring case
		// matches on type alone, so it is reached only when no earlier pair matched. A message
		// that matches no branch leaves notificationIntent null and contentTitle empty.
		if (action.equals(Action.FOLLOW.toString())
				&& type.equals(Type.USER.toString())) {
			// Follow user
			contentTitle = userName + " Is following you";
			notificationIntent = new Intent(this, UserProfileView.class);
			SelletraUser user = new SelletraUser();
			// The user id is stored as the letter F followed by the Facebook id; Registeration
			// strips that first character again with substring(1).
			user.setUserId("F" + facebookId);
			user.setPictureURL(pic);
			user.setFirstName(userName);
			notificationIntent.putExtra("selletra-user", user);
			notificationIntent.putExtra("selletra-padge-id", padge);
		} else if (action.equals(Action.CREATE.toString())
				&& type.equals(Type.USER.toString())) {
			// join user
			contentTitle = userName + " Has joined SelleTra";
			notificationIntent = new Intent(this, UserProfileView.class);
			SelletraUser user = new SelletraUser();
			user.setUserId("F" + facebookId);
			user.setPictureURL(pic);
			user.setFirstName(userName);
			notificationIntent.putExtra("selletra-user", user);
			notificationIntent.putExtra("selletra-padge-id", padge);
		} else if (action.equals(Action.LIKE.toString())
				&& type.equals(Type.OFFER.toString())) {
			// like offer
			contentTitle = userName + " Likes an offer";
			notificationIntent = new Intent(this, OfferDetailsView.class);
			notificationIntent.putExtra("selletra-offer-id", targetId);
			notificationIntent.putExtra("selletra-padge-id", padge);
		} else if (action.equals(Action.COMMENT.toString())
				&& type.equals(Type.OFFER.toString())) {
			// comment on offer
			contentTitle = userName + " Commented on your offer";
			notificationIntent = new Intent(this, OfferDetailsView.class);
			notificationIntent.putExtra("selletra-offer-id", targetId);
			notificationIntent.putExtra("selletra-padge-id", padge);
		}else if (action.equals(Action.SHARE.toString())
				&& type.equals(Type.OFFER.toString())) {
			// share offer
			contentTitle = userName + " Share an Offer";
			notificationIntent = new Intent(this, OfferDetailsView.class);
			notificationIntent.putExtra("selletra-offer-id", targetId);
			notificationIntent.putExtra("selletra-padge-id", padge);
			// A unique data URI and action make this intent differ from earlier ones under
			// Intent.filterEquals, so the PendingIntent does not match an existing entry.
			notificationIntent.setData(Uri.parse("custom://" + System.currentTimeMillis()));
			notificationIntent.setAction("actionstring" + System.currentTimeMillis());
		}
		else if (type.equals(Type.EXPIRING.toString())) {
			// Expiring offer
			contentTitle = userName + " Offer about to expiring";
			notificationIntent = new Intent(this, OfferDetailsView.class);
			notificationIntent.putExtra("selletra-offer-id", targetId);
			notificationIntent.putExtra("selletra-padge-id", padge);
			notificationIntent.setData(Uri.parse("custom://" + System.currentTimeMillis()));
			notificationIntent.setAction("actionstring" + System.currentTimeMillis());
		}

		// Any exception while building or posting the notification is caught and ignored, so that
		// message produces no notification.
		try {

			Notification notification = new Notification(icon, tickerText,
					when);
			CharSequence contentText = message;
			// The request code is the notification id, so each shown notification keeps its own
			// intent; one that replaces a notification of the same id updates its extras.
			PendingIntent contentIntent = PendingIntent.getActivity(this,
					padge, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// setLatestEventInfo attaches the title, text and tap action; it is a deprecated API,
			// which the class-level warning suppression covers.
			notification.setLatestEventInfo(this, contentTitle, contentText,
					contentIntent);
			mNotificationManager.notify(padge, notification);
			notificationCounter++;
		} catch (Exception e) {

		}

	}

	@Override
	protected void onRegistered(Context context, String regId) {
		// Registeration reads this static field as the device token.
		LoginActivity.regId = regId;

	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {

	}

}
