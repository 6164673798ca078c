package com.selletra.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.junit.Test;

import com.selletra.android.AppTestBase;
import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.connection.PostConnectionAdapter;
import com.selletra.android.details.offers.OfferDetailsView;
import com.selletra.android.listadapter.NotificationsAdapter;
import com.selletra.android.main.R;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.usersprofiles.SelletraUser;

public class NotificationsViewTest extends AppTestBase {

	@Test
	public void listsTheFollowAndTheGroupedOfferActionsNewestFirstAndResetsTheBadge() throws Exception {
		callAs("token-alice", "POST", "/offers/fb/5001/claims", "{}");
		callAs("token-bob", "POST", "/followings/F100001", "");
		callAs("token-bob", "POST", "/offers/fb/5001/likes", "{}");
		callAs("token-carol", "POST", "/offers/fb/5001/likes", "{}");
		callAs("token-bob", "POST", "/offers/fb/5001/comments", "{\"comment\":\"Great deal\"}");

		ListView list = notifications();

		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Bob commented on an offer", text(row(list, 0), R.id.message));
		assertEquals("2 people liked an offer", text(row(list, 1), R.id.actions_count));
		assertEquals("Bob is following you", text(row(list, 2), R.id.message));
		waitFor("the badge reset", () -> count("SELECT COUNT(*) FROM sz_notification WHERE fb_id = '100001' AND seen = FALSE") == 0);
	}

	@Test
	public void showsNoNotificationYetThenOnRefreshFollowsBackAndOpensTheOfferItMarksRead() throws Exception {
		ListView list = notifications();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("No notifications yet", text(row(list, 0), R.id.msg_textView));

		callAs("token-alice", "POST", "/offers/fb/5001/claims", "{}");
		callAs("token-bob", "POST", "/followings/F100001", "");
		callAs("token-bob", "POST", "/offers/fb/5001/likes", "{}");
		callAs("token-carol", "POST", "/offers/fb/5001/likes", "{}");
		((android.app.Activity) list.getContext()).findViewById(R.id.refresh).performClick();
		waitFor("the refreshed list", () -> list.getAdapter().getCount() == 2);

		View follow = row(list, 1).findViewById(R.id.follow_btn);
		assertTrue(follow.isShown());
		follow.performClick();
		waitFor("the follow", () -> count("SELECT COUNT(*) FROM sz_follow WHERE follower = '100001' AND followee = '100002'") == 1);
		waitFor("the followed row", () -> !row(list, 1).findViewById(R.id.follow_btn).isEnabled());
		ArrayList<SelletraUser> followings = SZResponseParser.parseUserSZProfiles(GetConnectionAdapter.executeFollowing("F100001", 1, 10)).getData();
		assertEquals("F100002", followings.get(0).getUserId());

		row(list, 0).performClick();
		Intent offer = nextStartedActivity("the offer");
		assertEquals(OfferDetailsView.class.getName(), offer.getComponent().getClassName());
		assertEquals("5001", offer.getStringExtra("selletra-offer-id"));
		waitFor("both likes read", () -> count("SELECT COUNT(*) FROM sz_notification WHERE fb_id = '100001' AND action = 'LIKE' AND is_read") == 2);
		assertEquals(0, count("SELECT COUNT(*) FROM sz_notification WHERE fb_id = '100001' AND action = 'FOLLOW' AND is_read"));
	}

	@Test
	public void theBadgeResetAnsweredWithNoContentGivesItsStatus() throws Exception {
		signIn();
		assertEquals(204, PostConnectionAdapter.executeResetNotifications().getResponseCode());
	}

	private static ListView notifications() {
		ListView list = (ListView) openTab(R.id.notification_btn).findViewById(R.id.notifications_list);
		waitFor("the notifications", () -> list.getAdapter() instanceof NotificationsAdapter);
		return list;
	}

	/** The list's row at a position, laid out as the screen shows it. */
	private static View row(ListView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.getChildAt(position);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int count(String sql) {
		try (PreparedStatement st = server.db().prepareStatement(sql); ResultSet rs = st.executeQuery()) {
			rs.next();
			return rs.getInt(1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
