package com.selletra.android.details.posts;

import static com.selletra.android.details.stores.merged.StoreDetailsViewTest.nextStarted;
import static com.selletra.android.details.stores.merged.StoreDetailsViewTest.openStore;
import static com.selletra.android.details.stores.merged.StoreDetailsViewTest.row;
import static com.selletra.android.details.stores.merged.StoreDetailsViewTest.text;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.selletra.android.AppTestBase;
import com.selletra.android.main.R;

public class PostDetailsViewTest extends AppTestBase {

	@Test
	public void aStorePostOpensWithItsTextAndComments() {
		ListView store = openStore("201", false);
		row(store, 1).performClick();
		PostDetailsView post = Robolectric.buildActivity(PostDetailsView.class, nextStarted(PostDetailsView.class)).setup().get();
		ListView list = (ListView) post.findViewById(R.id.facebook_offers_details_list);
		waitFor("the post", () -> list.getAdapter() != null);
		assertEquals("Fresh tiramisu today", text(row(list, 0), R.id.offer_name));
		waitFor("the comments", () -> list.getAdapter().getCount() > 1);
		assertEquals("Looks delicious", text(row(list, 1), R.id.comment_message));
	}
}
