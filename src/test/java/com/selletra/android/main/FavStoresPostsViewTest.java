/*
 * Drives the favourite-stores feed tab against the test server and reads row texts straight from
 * the list adapter. feed() opens the tab through the main screen. loaded() takes an activity that
 * was built directly. Both wait until the list has an adapter and the search spinner is no longer
 * visible. row() and texts() inflate every row fresh with getView(i, null, list), so no on-screen
 * layout or scrolling is needed. The tests check which stores' posts appear, the single message
 * row of an empty feed, the two tap targets in a row, and what the screen does when opened alone
 * or with no stored user.
 */
package com.selletra.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.selletra.android.AppTestBase;
import com.selletra.android.details.posts.PostDetailsView;
import com.selletra.android.details.stores.merged.StoreDetailsView;
import com.selletra.android.utils.SZSharedPreferences;

public class FavStoresPostsViewTest extends AppTestBase {

	@Test
	public void listsTheWeeksPostsOfLikedStoresAndOpensThem() {
		ListView list = feed();
		List<String> titles = texts(list, R.id.offer_name);
		assertTrue(titles.toString(), titles.contains("Fresh tiramisu today"));
		assertTrue(titles.toString(), titles.contains("New autumn denim is in"));
		assertTrue(titles.toString(), titles.contains("Our new colour bar"));
		// The assertion messages give the two separate reasons a title must be missing: one post
		// is too old, the other belongs to a store the user neither likes nor follows.
		assertFalse("older than a week", titles.contains("Pizza night"));
		assertFalse("store neither liked nor followed", titles.contains("Jeans week starts now"));

		// The title and the store name in one row are separate tap targets. The title starts the
		// post screen. The store name starts the store screen and passes the store's page id as a
		// string extra.
		row(list, "Fresh tiramisu today").findViewById(R.id.offer_name).performClick();
		Intent post = nextStartedActivity("the post");
		assertEquals(PostDetailsView.class.getName(), post.getComponent().getClassName());
		row(list, "Fresh tiramisu today").findViewById(R.id.page_name).performClick();
		Intent store = nextStartedActivity("the store");
		assertEquals(StoreDetailsView.class.getName(), store.getComponent().getClassName());
		assertEquals("201", store.getStringExtra("pageId"));
	}

	@Test
	public void aFollowedStoreJoinsTheFeed() throws Exception {
		// Following store 210 through the server API, as the signed-in token, is enough for its
		// post to show on the next feed load.
		callAs(TOKEN, "POST", "/stores/fb/210/following", null);
		assertTrue(texts(feed(), R.id.offer_name).contains("Jeans week starts now"));
	}

	@Test
	public void withNoStoresTheFeedSaysNoPostsToday() {
		// Switching the token property before the tab opens makes the feed load for a different
		// account, one that is expected to have no stores.
		System.setProperty("facebook.access.token", "token-carol");
		ListView empty = feed();
		// An empty feed does not mean an empty adapter. The adapter holds exactly one row, and
		// that row carries the no-posts message in msg_textView instead of a post title.
		assertEquals(1, empty.getAdapter().getCount());
		assertEquals(empty.getContext().getString(R.string.no_posts_today), texts(empty, R.id.msg_textView).get(0));
	}

	@Test
	public void onItsOwnBackFinishesItAndWithNoStoredUserNothingLoads() {
		Robolectric.buildActivity(SelletraController.class, signIn()).setup();
		FavStoresPostsView alone = Robolectric.buildActivity(FavStoresPostsView.class).setup().get();
		loaded(alone);
		// The activity is built on its own rather than as a tab, so back finishes it directly.
		alone.onBackPressed();
		assertTrue(alone.isFinishing());

		// The stored user is cleared and the static feed task is nulled, then the screen is built
		// again. The field is still null afterwards, which shows that creating the screen with no
		// user starts no load.
		SZSharedPreferences.putSelletraUser("selletra-user", null);
		FavStoresPostsView.getLikedPagesFeed = null;
		Robolectric.buildActivity(FavStoresPostsView.class).setup();
		assertNull(FavStoresPostsView.getLikedPagesFeed);
	}

	/**
	 * Uses the same wait condition as feed(), but for an activity built directly instead of one
	 * opened as a tab.
	 */
	private static ListView loaded(FavStoresPostsView view) {
		ListView list = (ListView) view.findViewById(R.id.facebook_posts_list);
		waitFor("the feed", () -> list.getAdapter() != null
				&& view.findViewById(R.id.extending_search_spinner).getVisibility() != View.VISIBLE);
		return list;
	}

	private static ListView feed() {
		FavStoresPostsView view = (FavStoresPostsView) openTab(R.id.fave_stores_btn);
		ListView list = (ListView) view.findViewById(R.id.facebook_posts_list);
		waitFor("the feed", () -> list.getAdapter() != null
				&& view.findViewById(R.id.extending_search_spinner).getVisibility() != android.view.View.VISIBLE);
		return list;
	}

	private static android.view.View row(ListView list, String title) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			android.view.View row = adapter.getView(i, null, list);
			if (title.equals(((TextView) row.findViewById(R.id.offer_name)).getText().toString()))
				return row;
		}
		// The test fails with the missing title in the message rather than returning null to the
		// caller.
		throw new AssertionError("no row " + title);
	}

	private static List<String> texts(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
			// Rows without the requested view are skipped instead of failing. For example, the
			// empty-feed message row has no offer_name.
			if (text != null)
				texts.add(text.getText().toString());
		}
		return texts;
	}
}
