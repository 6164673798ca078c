/*
 * Drives the offer details screen against the seeded server. Each test signs in and builds the
 * main screen, opens OfferDetailsView with an offer extra or id, and waits until its list holds a
 * given number of rows. It then clicks buttons in freshly built row views and checks both the list
 * text and the server's database rows. Result-based flows (share, comment) are completed by
 * building the child activity and handing its result back with receiveResult.
 */
package com.selletra.android.details.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.facebook.Session;
import com.selletra.android.AppTestBase;
import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.details.stores.merged.StoreDetailsView;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.myprofile.MyProfileView;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.utils.SZSharedPreferences;

public class OfferDetailsViewTest extends AppTestBase {

	@Test
	public void opensAnOfferFromTheNearbyListAndClaimsIt() throws Exception {
		// The nearby list passes only the id. Row 0 is the offer and row 1 a comment, so the
		// screen must have loaded the offer from the server to show these texts.
		OfferDetailsView details = open(nearbyOffer("5007"));
		View cell = row(details, 0, 2);
		assertEquals("Second coffee free", text(cell, R.id.offer_name));
		assertEquals("Morning Brew Coffee Shop", text(cell, R.id.page_location));
		assertEquals("Today only", text(cell, R.id.offer_tirms));
		assertEquals("Best coffee on the block", text(row(details, 1, 2), R.id.comment_message));
		// Tapping the store name opens the store's details with the page id of the offer's owner.
		cell.findViewById(R.id.page_location).performClick();
		Intent store = shadowOf(details).getNextStartedActivity();
		assertEquals(StoreDetailsView.class.getName(), store.getComponent().getClassName());
		assertEquals("202", store.getStringExtra("pageId"));

		View claim = cell.findViewById(R.id.clame_offer);
		claim.performClick();
		// The claim button is disabled once the claim has gone through, which serves as the
		// completion signal.
		waitFor("the claim", () -> !claim.isEnabled());
		assertEquals(1, count("SELECT COUNT(*) FROM sz_claim WHERE offer_id = '5007'"));
		// The row is rebuilt from the adapter to see the state after the claim, since row() always
		// asks for a new view.
		ImageView qr = (ImageView) row(details, 0, 2).findViewById(R.id.qr_image);
		assertEquals(View.VISIBLE, qr.getVisibility());
		assertNotNull(qr.getDrawable());
		assertEquals("fb.com/5007", text(cell, R.id.qr_content));

		String me = SZSharedPreferences.getSelletraUser("selletra-user", null).getUserId();
		List<String> claimed = new ArrayList<String>();
		// Reads the claimed list back through the app's own GET adapter and parser, as the
		// signed-in user, to show the claim persisted on the server.
		for (FacebookOffer offer : SZResponseParser.parseUserClaimedOfferData(
				GetConnectionAdapter.executeUserClaimedOffers(me, "All", 1, 20, 0.0, 0.0, 0)).getData())
			claimed.add(offer.getFacebookId());
		assertTrue(claimed.toString(), claimed.contains("5007"));
	}

	@Test
	public void anExpiredOrUnknownOfferIdShowsTheExpiredPlaceholder() {
		Robolectric.buildActivity(SelletraController.class, signIn()).setup();
		// Covers both a seeded expired offer and an id the server has no record of. Each id
		// doubles as the assertion message.
		for (String id : new String[] { "5003", "999999" }) {
			OfferDetailsView details = Robolectric.buildActivity(OfferDetailsView.class,
					new Intent().putExtra("selletra-offer-id", id)).setup().get();
			assertEquals(id, "Sorry, this Offer was expired", text(row(details, 0, 1), R.id.msg_textView));
		}
	}

	@Test
	public void anOfferTheServerDoesNotKnowGetsItsStoreFromTheServer() {
		// The offer comes with an empty page. The store name shown has to be looked up on the
		// server by the owner id 201.
		FacebookOffer offer = new FacebookOffer();
		offer.setFacebookId("999999");
		offer.setOwnerFacebookId("201");
		offer.setTitle("Lunch special");
		offer.setFrom(new FacebookPage());
		OfferDetailsView details = open(new Intent().putExtra("facebook-offers", offer));
		assertEquals("Bella Napoli Restaurant", text(row(details, 0, 1), R.id.page_location));
	}

	@Test
	public void likeFollowAndShareChangeTheServerAndTheScreen() throws Exception {
		OfferDetailsView details = open(nearbyOffer("5004"));
		View cell = row(details, 0, 1);

		View like = cell.findViewById(R.id.like_offer);
		like.performClick();
		waitFor("the like", () -> !like.isEnabled());
		assertEquals(details.getString(R.string.liked), text(cell, R.id.like_offer));
		assertEquals(1, count("SELECT COUNT(*) FROM sz_like WHERE offer_id = '5004'"));

		View follow = cell.findViewById(R.id.follow_store);
		follow.performClick();
		waitFor("the follow", () -> !follow.isEnabled());
		assertEquals(details.getString(R.string.following), text(cell, R.id.follow_store));
		// Following from an offer records the offer's store. In the seed, that is page 220 for
		// offer 5004.
		assertEquals(1, count("SELECT COUNT(*) FROM sz_store_follow WHERE page_id = '220'"));

		cell.findViewById(R.id.share_offer).performClick();
		IntentForResult started = shadowOf(details).getNextStartedActivityForResult();
		// 2020 is the request code the share button uses to start ShareOfferView for a result.
		assertEquals(2020, started.requestCode);
		ShareOfferView share = Robolectric.buildActivity(ShareOfferView.class, started.intent).setup().get();
		((EditText) share.findViewById(R.id.share_message)).setText("Worth every cent");
		// With social sharing on, the share screen posts and then finishes, which the wait below
		// relies on.
		ConstantData.SocialShare = true;
		share.findViewById(R.id.share_offer_btn).performClick();
		waitFor("the share", share::isFinishing);
		assertEquals(1, count("SELECT COUNT(*) FROM sz_share WHERE offer_id = '5004' AND message = 'Worth every cent'"));

		// Handing the share screen's result back to the details screen is what turns the button
		// into the disabled "shared" state.
		shadowOf(details).receiveResult(started.intent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
		View shared = row(details, 0, 1).findViewById(R.id.share_offer);
		assertEquals(details.getString(R.string.shared), ((TextView) shared).getText().toString());
		assertFalse(shared.isEnabled());
	}

	@Test
	public void likeShareAndCommentWorkWithNoSocialSession() throws Exception {
		OfferDetailsView details = open(nearbyOffer("5004"));
		View cell = row(details, 0, 1);
		// The session is cleared after the screen has loaded, so only the actions themselves run
		// without one.
		Session.setActiveSession(null);
		View like = cell.findViewById(R.id.like_offer);
		like.performClick();
		waitFor("the like", () -> !like.isEnabled());
		assertEquals(1, count("SELECT COUNT(*) FROM sz_like WHERE offer_id = '5004'"));
		cell.findViewById(R.id.share_offer).performClick();
		assertEquals(2020, shadowOf(details).getNextStartedActivityForResult().requestCode);
		AddNewComment add = Robolectric.buildActivity(AddNewComment.class, nearbyOffer("5004")).setup().get();
		((EditText) add.findViewById(R.id.comment_message)).setText("Lovely haircut");
		add.findViewById(R.id.Save_comment_btn).performClick();
		waitFor("the comment", add::isFinishing);
	}

	@Test
	public void aCommentNeedsFourCharactersAndAppearsFirstOnReturn() throws Exception {
		OfferDetailsView details = open(nearbyOffer("5001"));
		View comment = row(details, 0, 3).findViewById(R.id.comment_on_post);

		// with social sharing off, a comment leads to the privacy settings dialog
		ConstantData.SocialShare = false;
		comment.performClick();
		Dialog privacy = ShadowDialog.getLatestDialog();
		assertTrue(privacy.isShowing());
		privacy.findViewById(R.id.cancel).performClick();
		assertFalse(privacy.isShowing());

		ConstantData.SocialShare = true;
		// The comment flow checks the granted permission list, which arrives asynchronously after
		// sign-in, so the test waits for publish_stream before tapping.
		waitFor("the granted permissions", () -> ConstantData.FacebookPermissions.getGrantedFacebookPermissions() != null
				&& ConstantData.FacebookPermissions.getGrantedFacebookPermissions().contains("publish_stream"));
		comment.performClick();
		IntentForResult started = shadowOf(details).getNextStartedActivityForResult();
		// 1010 is the request code for adding a comment, distinct from the share code 2020.
		assertEquals(1010, started.requestCode);
		AddNewComment add = Robolectric.buildActivity(AddNewComment.class, started.intent).setup().get();
		EditText message = (EditText) add.findViewById(R.id.comment_message);
		View save = add.findViewById(R.id.Save_comment_btn);

		// "Yum" has three characters, one short of the four required, so the save shows a toast
		// and the screen stays open.
		message.setText("Yum");
		save.performClick();
		assertEquals("Comment too short", text(ShadowToast.getLatestToast().getView(), R.id.textView1));
		assertFalse(add.isFinishing());

		message.setText("Lovely tiramisu");
		save.performClick(); // the first tap asks for publish permissions, as the screen does
		save.performClick();
		waitFor("the comment", add::isFinishing);
		assertEquals(1, count("SELECT COUNT(*) FROM sz_comment WHERE offer_id = '5001'"));
		assertEquals(1, count("SELECT COUNT(*) FROM comment WHERE object_id = '5001' AND message = 'Lovely tiramisu'"));

		shadowOf(details).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		// After the result, the list holds four rows: the offer, the new comment first, and the
		// seeded ones below it.
		View first = row(details, 1, 4);
		assertEquals("Lovely tiramisu", text(first, R.id.comment_message));
		assertFalse(text(first, R.id.comment_date).isEmpty());
		assertEquals("Great deal!", text(row(details, 2, 4), R.id.comment_message));
		// Tapping the commenter's name opens the user's profile.
		first.findViewById(R.id.comment_user_name).performClick();
		assertEquals(MyProfileView.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
	}

	private static OfferDetailsView open(Intent intent) {
		// Signing in and setting up the main screen first gives the details screen a signed-in
		// user and the main screen's shared state.
		Robolectric.buildActivity(SelletraController.class, signIn()).setup();
		return Robolectric.buildActivity(OfferDetailsView.class, intent).setup().get();
	}

	/** The extra of the nearby list: the offer as the list knows it. */
	private static Intent nearbyOffer(String id) {
		FacebookOffer offer = new FacebookOffer();
		offer.setFacebookId(id);
		return new Intent().putExtra("facebook-offers", offer);
	}

	/** The view of the list's row at position, once the list holds rows rows. */
	private static View row(OfferDetailsView details, int position, int rows) {
		ListView list = (ListView) details.findViewById(R.id.facebook_offers_details_list);
		waitFor(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() >= rows);
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the first column of the first row, so the query must return at least one row.
	 */
	private static int count(String sql) throws Exception {
		try (PreparedStatement st = server.db().prepareStatement(sql); ResultSet rs = st.executeQuery()) {
			rs.next();
			return rs.getInt(1);
		}
	}
}
