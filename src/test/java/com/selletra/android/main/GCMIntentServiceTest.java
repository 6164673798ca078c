/*
 * Hands push intents straight to GCMIntentService.onHandleIntent, as the receiver would, then
 * inspects the shadow NotificationManager. Each notification is looked up under the number carried
 * in its badge extra. That is why push() gets the number twice: once inside the message and once
 * for the lookup. The tests check the icon, which screen each content intent opens and with which
 * extras, that separate pushes keep separate intents, and that a registration intent stores the
 * device id.
 */
package com.selletra.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.selletra.android.AppTestBase;
import com.selletra.android.details.offers.OfferDetailsView;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.usersprofiles.UserProfileView;

public class GCMIntentServiceTest extends AppTestBase {

	@Test
	public void aCommentPushPostsANotificationThatOpensTheOffer() {
		Notification posted = push(message("4", "COMMENT", "OFFER", "5001"), 4);

		assertEquals(R.drawable.notification_logo, posted.icon);
		// getSavedIntent reads the intent wrapped inside the PendingIntent without sending it.
		Intent open = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(OfferDetailsView.class.getName(), open.getComponent().getClassName());
		assertEquals("5001", open.getStringExtra("selletra-offer-id"));
	}

	@Test
	public void aFollowPushOpensTheFollowersProfileWhichClearsItAndARegistrationSetsTheDeviceToken() {
		Notification posted = push(message("7", "FOLLOW", "USER", null), 7);

		Intent open = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(UserProfileView.class.getName(), open.getComponent().getClassName());
		SelletraUser user = (SelletraUser) open.getSerializableExtra("selletra-user");
		// The user id is the facebookId extra with an F prefix ("100002" becomes "F100002"), and
		// the first name is taken from the userName extra.
		assertEquals("F100002", user.getUserId());
		assertEquals("Bob", user.getFirstName());
		signIn();
		// Opening the profile with this exact intent is what must cancel notification 7.
		Robolectric.buildActivity(UserProfileView.class, open).setup();
		assertNull(shadowOf(manager()).getNotification(7));

		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		registration.putExtra("registration_id", "reg-42");
		// A REGISTRATION action goes through the same onHandleIntent entry point. Its
		// registration_id extra ends up in the static LoginActivity.regId.
		Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(registration);
		assertEquals("reg-42", LoginActivity.regId);
	}

	@Test
	public void anEarlierPushStillOpensItsOfferAndAJoinOpensTheJoinersProfile() throws Exception {
		// Two offers are pushed under different badge numbers. Sending the older intent afterwards
		// must still open its own offer, so the second PendingIntent must not overwrite the first
		// one's extras.
		Notification like = push(message("4", "LIKE", "OFFER", "5001"), 4);
		Notification comment = push(message("5", "COMMENT", "OFFER", "5002"), 5);
		like.contentIntent.send();
		assertEquals("5001", nextStartedActivity("the liked offer").getStringExtra("selletra-offer-id"));
		comment.contentIntent.send();
		assertEquals("5002", nextStartedActivity("the commented offer").getStringExtra("selletra-offer-id"));

		Notification join = push(message("6", "CREATE", "USER", null), 6);
		SelletraUser joiner = (SelletraUser) shadowOf(join.contentIntent).getSavedIntent().getSerializableExtra("selletra-user");
		assertEquals("F100002", joiner.getUserId());
	}

	/**
	 * targetId is null for USER pushes. msg is the sender name followed by the lowercased action.
	 */
	private static Intent message(String badge, String action, String type, String targetId) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("badge", badge);
		push.putExtra("action", action);
		push.putExtra("type", type);
		push.putExtra("targetId", targetId);
		push.putExtra("msg", "Bob " + action.toLowerCase());
		push.putExtra("facebookId", "100002");
		push.putExtra("userName", "Bob");
		return push;
	}

	/** Hands the message to the service as the GCM receiver does, and returns what it posted under the badge. */
	private static Notification push(Intent message, int badge) {
		// A new service is built and created for every message.
		Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(message);
		return shadowOf(manager()).getNotification(badge);
	}

	private static NotificationManager manager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
