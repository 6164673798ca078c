/*
 * Drives the store details screen under Robolectric against the test server's database. openStore
 * signs in through the main activity, opens a store by page id and returns its contents list once
 * it holds more than one row. Tests then inflate rows straight from the adapter with row and text,
 * click buttons inside them, poll with waitFor for the asynchronous result, and confirm it both on
 * screen and in the database through follows. The check-in test goes on to the check-in activity
 * whose intent nextStarted captures, and builds that activity twice from the same intent.
 */
package com.selletra.android.details.stores.merged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.selletra.android.AppTestBase;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.listadapter.StoreOffersPostsAdapter;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;

public class StoreDetailsViewTest extends AppTestBase {

	@Test
	public void showsTheStoreWithItsUnexpiredOffersAndFollowsIt() throws Exception {
		// openStore returns only once the adapter has at least two rows, so row 0 here is the
		// store info row and row 1 is already an offer row.
		ListView list = openStore("201", true);
		View info = row(list, 0);
		assertEquals("Bella Napoli Restaurant", text(info, R.id.str_det_store_name));
		assertEquals("Wood-fired pizza and pasta", text(info, R.id.str_det_decription_vw));
		ImageView map = (ImageView) info.findViewById(R.id.str_det_static_map_img);
		waitFor("the static map", () -> map.getDrawable() instanceof BitmapDrawable);
		// A count of 2 is the info row plus a single offer row.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Free dessert with any main course", text(row(list, 1), R.id.str_det_offer_summary_offer_title));

		// row inflates a new view on every call, so the button is fetched again after each state
		// change and its label is read from a freshly built row.
		row(list, 0).findViewById(R.id.str_det_follow_str_btn).performClick();
		// The follow completes asynchronously, so the wait polls the adapter's page model rather
		// than the button that was clicked.
		waitFor("the follow", () -> page(list).isFollowing());
		assertEquals("Following", text(row(list, 0), R.id.str_det_follow_str_btn));
		assertTrue(follows("201"));
	}

	@Test
	public void togglesToPostsShowsParentOffersAndUnfollowsAfterConfirming() throws Exception {
		ListView list = openStore("201", true);
		StoreDetailsView store = (StoreDetailsView) list.getContext();
		// After the toggle, row 1 must carry the post title view, which an offer row lacks; that
		// is how the wait tells the posts list from the offers list.
		store.findViewById(R.id.str_det_show_posts_btn).performClick();
		waitFor("the posts", () -> list.getAdapter().getCount() > 1 && row(list, 1).findViewById(R.id.str_det_post_summary_offer_title) != null);
		assertEquals("Fresh tiramisu today", text(row(list, 1), R.id.str_det_post_summary_offer_title));

		row(list, 0).findViewById(R.id.str_det_follow_str_btn).performClick();
		waitFor("the follow", () -> page(list).isFollowing());
		// A click on an already followed store does not unfollow at once: it opens a confirmation
		// dialog, and the follow stays in the database until the positive button is pressed.
		row(list, 0).findViewById(R.id.str_det_follow_str_btn).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(follows("201"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the unfollow", () -> !page(list).isFollowing());
		assertEquals("Follow", text(row(list, 0), R.id.str_det_follow_str_btn));
		assertFalse(follows("201"));

		// A second openStore in the same test signs in again and builds a new activity and list
		// for another page id; only its name row and first offer row are checked.
		ListView branch = openStore("211", true);
		assertEquals("Urban Threads SoHo", text(row(branch, 0), R.id.str_det_store_name));
		assertEquals("20% off all jeans", text(row(branch, 1), R.id.str_det_offer_summary_offer_title));
	}

	@Test
	public void checksInOnceAndShowsTheDuplicateDialogTheSecondTime() throws Exception {
		ListView list = openStore("201", true);
		row(list, 0).findViewById(R.id.str_det_check_in_btn).performClick();
		// The same captured intent is reused below to build two separate check-in activities, so
		// both post for the same store.
		Intent checkIn = nextStarted(StoreCheckInView.class);

		StoreCheckInView first = Robolectric.buildActivity(StoreCheckInView.class, checkIn).setup().get();
		((EditText) first.findViewById(R.id.str_chkn_user_input_msg)).setText("Pizza with friends ");
		// The message typed just above ends in a space, while the query below matches it without
		// one, so the test expects the saved message trimmed and exactly one such row.
		first.findViewById(R.id.str_chkn_header_chekin_btn).performClick();
		waitFor("the check-in", () -> first.isFinishing());
		try (ResultSet rs = server.db().createStatement().executeQuery(
				"SELECT COUNT(*) FROM checkin WHERE author_uid = 100001 AND page_id = 201 AND message = 'Pizza with friends'")) {
			rs.next();
			assertEquals(1, rs.getInt(1));
		}

		// The second check-in uses the same store and the same text, and the test expects it to be
		// refused with the duplicate dialog, after which the screen closes once OK is pressed.
		StoreCheckInView second = Robolectric.buildActivity(StoreCheckInView.class, checkIn).setup().get();
		((EditText) second.findViewById(R.id.str_chkn_user_input_msg)).setText("Pizza with friends");
		second.findViewById(R.id.str_chkn_header_chekin_btn).performClick();
		// The refusal arrives asynchronously, so the latest dialog is polled until it exists and
		// is showing.
		waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(second.getString(R.string.str_chkn_error_duplicate_checkin_dialog_msg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the check-in screen to close", () -> second.isFinishing());
	}

	/**
	 * Building the main activity with the signIn intent comes first, so the store screen starts
	 * signed in; showOffers is passed through unchanged as an intent extra.
	 */
	public static ListView openStore(String pageId, boolean showOffers) {
		Robolectric.buildActivity(SelletraController.class, signIn()).setup();
		Intent intent = new Intent().putExtra("pageId", pageId).putExtra("showOffers", showOffers);
		StoreDetailsView store = Robolectric.buildActivity(StoreDetailsView.class, intent).setup().get();
		ListView list = (ListView) store.findViewById(R.id.str_det_contents_list);
		// A store whose list never gets past the info row makes this wait fail, so callers must
		// pick pages with at least one offer or post.
		waitFor("the offers", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		return list;
	}

	/**
	 * Casts the list's adapter, so it only works while the list holds a StoreOffersPostsAdapter.
	 */
	public static FacebookPage page(ListView list) {
		return ((StoreOffersPostsAdapter) list.getAdapter()).getStoreFacebookPage();
	}

	/**
	 * Passing a null convertView makes the adapter inflate a new, detached view each time, built
	 * from the adapter's current state.
	 */
	public static View row(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		return adapter.getView(position, null, list);
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Counts follow rows for the fixed signed-in id 100001; any SQL failure is rethrown unchecked
	 * so the helper can be used inside plain assertions.
	 */
	private static boolean follows(String pageId) {
		try (PreparedStatement st = server.db().prepareStatement("SELECT COUNT(*) FROM sz_store_follow WHERE fb_id = '100001' AND page_id = ?")) {
			st.setString(1, pageId);
			ResultSet rs = st.executeQuery();
			rs.next();
			return rs.getInt(1) > 0;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each poll pops the next started intent, so intents for other activities are taken and
	 * dropped until one names the wanted class; the one-element array lets the lambda hand its
	 * result back.
	 */
	public static Intent nextStarted(Class<?> activity) {
		Intent[] next = new Intent[1];
		waitFor(activity.getSimpleName(), () -> {
			next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return next[0] != null && activity.getName().equals(next[0].getComponent().getClassName());
		});
		return next[0];
	}
}
