/*
 * Tests the invite tab's contacts list against Contacts, a fake ContentProvider registered under
 * the ContactsContract authority. Contact data lives in a static list that is cleared before each
 * test, filled with add, and served by query for the contact list, phone, e-mail and name lookups.
 * openContacts registers the provider, opens the invite tab and builds ContactListView from the
 * intent that tab started. rows flattens every adapter row into a string so whole layouts can be
 * compared, and FacebookFriendsViewTest.count checks follows in the database.
 */
package com.selletra.android.followinvite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.facebook.Session;
import com.selletra.android.AppTestBase;
import com.selletra.android.main.R;

public class ContactListViewTest extends AppTestBase {

	/**
	 * rows is static and shared by every test in the run, so clearing it here keeps one test's
	 * contacts out of the next.
	 */
	@Before
	public void noContacts() {
		Contacts.rows.clear();
	}

	@Test
	public void listsContactsFollowsAppUsersAndInvitesOthersByEmail() throws Exception {
		// The request with another user's token comes before the list opens; afterwards the
		// contact with that user's e-mail is expected in the app-users section with a Follow
		// button, while the others fall under letter headers.
		callAs("token-bob", "GET", "/notifications/badge", null);
		// Two rows with the same contact id make one contact that has both a phone and an e-mail.
		Contacts.add("1", "Zed", "Young", Phone.CONTENT_ITEM_TYPE, "555-0101");
		Contacts.add("1", "Zed", "Young", Email.CONTENT_ITEM_TYPE, "zed@example.com");
		Contacts.add("2", "Bob", "Stone", Email.CONTENT_ITEM_TYPE, "bob@example.com");
		Contacts.add("3", "Anna", "Green", Email.CONTENT_ITEM_TYPE, "anna@example.com");
		Activity contacts = openContacts();
		ListView list = (ListView) contacts.findViewById(R.id.contactsList);
		waitFor("the contacts", () -> list.getAdapter() != null);
		// Invite contacts are grouped under the first letter of the given name, A before Z, after
		// the app-users section.
		assertEquals(List.of("[Friends on Selletra]", "Bob Stone|Follow", "[A (Invite to Selletra)]", "Anna Green",
				"[Z (Invite to Selletra)]", "Zed Young"), rows(list));

		contacts.findViewById(R.id.contacts_search_text).performClick();
		Activity search = Robolectric.buildActivity(AllContactsSearch.class, nextStartedActivity("the contacts search")).setup().get();
		((EditText) search.findViewById(R.id.contacts_search_text)).setText("o");
		// Filtering by "o" drops only the contact whose name has no o; note that this screen's
		// letter header has no space before the parenthesis.
		assertEquals(List.of("[Friends on Selletra]", "Bob Stone|Follow", "[Z(Invite to Selletra)]", "Zed Young"),
				rows((ListView) search.findViewById(R.id.contactsList)));

		// Row 1 is the first app user; the follow is checked at once, with no wait.
		list.getAdapter().getView(1, null, list).findViewById(R.id.action_on_friend).performClick();
		assertEquals(1, FacebookFriendsViewTest.count("SELECT COUNT(*) FROM sz_follow WHERE follower = '100001' AND followee = '100002'"));

		// Row 5 is the last contact row; clicking the row itself, not a button, opens the contact
		// info screen.
		list.getAdapter().getView(5, null, list).performClick();
		Intent infoIntent = nextStartedActivity("the contact info");
		assertEquals(ContactInfo.class.getName(), infoIntent.getComponent().getClassName());
		Activity info = Robolectric.buildActivity(ContactInfo.class, infoIntent).setup().get();
		ViewGroup emails = (ViewGroup) info.findViewById(R.id.emails_relativeLayout);
		ViewGroup phones = (ViewGroup) info.findViewById(R.id.phones_relativeLayout);
		// The first phone button is child 1 of its layout, and the first e-mail button is child 1
		// of its own.
		assertEquals("555-0101", ((Button) phones.getChildAt(1)).getText().toString());
		emails.getChildAt(1).performClick();
		// The e-mail button starts a chooser, and the mail intent it wraps sits in EXTRA_INTENT.
		Intent chooser = nextStartedActivity("the e-mail chooser");
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "zed@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Join me on Selletra", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// With activity checks on, a start with nothing to resolve it fails instead of being
		// recorded, and the screen is expected to answer with a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes sms links
		phones.getChildAt(1).performClick();
		assertEquals("There are no SMS apps installed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void followsAndFollowsAllWithNoSocialSession() throws Exception {
		callAs("token-bob", "GET", "/notifications/badge", null);
		callAs("token-carol", "GET", "/notifications/badge", null);
		Contacts.add("2", "Bob", "Stone", Email.CONTENT_ITEM_TYPE, "bob@example.com");
		Contacts.add("3", "Carol", "White", Email.CONTENT_ITEM_TYPE, "carol@example.com");
		ListView list = (ListView) openContacts().findViewById(R.id.contactsList);
		waitFor("the contacts", () -> list.getAdapter() != null);
		// The social session is cleared only after the list has loaded, so both the single follow
		// and the header's follow-all run without it.
		Session.setActiveSession(null);
		list.getAdapter().getView(1, null, list).findViewById(R.id.action_on_friend).performClick();
		waitFor("the follow", () -> FacebookFriendsViewTest.count("SELECT COUNT(*) FROM sz_follow WHERE follower = '100001'") == 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.header_button).performClick();
		// A count of 2 means follow-all covered both app users, the one already followed and the
		// other.
		waitFor("the follows", () -> FacebookFriendsViewTest.count("SELECT COUNT(*) FROM sz_follow WHERE follower = '100001' AND followee IN ('100002', '100003')") == 2);
	}

	@Test
	public void sortsContactsWithoutEmailsUnderTheirHeaders() {
		// Contacts that have only phones still get letter headers, and with no matching app user
		// there is no app-users section.
		Contacts.add("1", "Walter", "Young", Phone.CONTENT_ITEM_TYPE, "555-0101");
		Contacts.add("2", "Ann", "Lee", Phone.CONTENT_ITEM_TYPE, "555-0102");
		ListView list = (ListView) openContacts().findViewById(R.id.contactsList);
		waitFor("the contacts", () -> list.getAdapter() != null);
		assertEquals(List.of("[A (Invite to Selletra)]", "Ann Lee", "[W (Invite to Selletra)]", "Walter Young"), rows(list));
	}

	@Test
	public void showsNoContactsText() {
		// With no rows every cursor is empty, and the adapter shows one message row instead of a
		// list.
		ListView list = (ListView) openContacts().findViewById(R.id.contactsList);
		waitFor("the empty list", () -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("You have no contacts",
				((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.msg_textView)).getText().toString());
	}

	private static Activity openContacts() {
		// Registers a Contacts instance under the contacts authority, so the screen's
		// ContentResolver queries reach Contacts.query.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		openTab(R.id.invite_btn).findViewById(R.id.contactList).performClick();
		return Robolectric.buildActivity(ContactListView.class, nextStartedActivity("the contacts screen")).setup().get();
	}

	/** Each row as "[header]", "name|action button" or "name". */
	private static List<String> rows(ListView list) {
		// A row is a header when it has a table_header_title view; other rows give friend_name,
		// with the action button's text appended when that button exists.
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView header = (TextView) row.findViewById(R.id.table_header_title);
			TextView action = (TextView) row.findViewById(R.id.action_on_friend);
			rows.add(header != null ? "[" + header.getText() + "]"
					: ((TextView) row.findViewById(R.id.friend_name)).getText() + (action != null ? "|" + action.getText() : ""));
		}
		return rows;
	}

	/**
	 * The device's contacts for ContactListView's queries: contacts, their structured name, and
	 * their phones and e-mails by contact id. Rows: contact id, given name, family name, kind,
	 * value. Each contact's raw contact has an id of its own, the contact id + 100, as raw contact
	 * and contact ids come from separate counters on a device.
	 */
	public static class Contacts extends ContentProvider {
		/**
		 * Static because the provider instance is created by Robolectric, not by the tests that
		 * fill it; each entry is contact id, given name, family name, kind, value.
		 */
		static final List<String[]> rows = new ArrayList<String[]>();

		/**
		 * Calling add again with the same id adds another data row to that contact rather than a
		 * new contact.
		 */
		static void add(String id, String given, String family, String kind, String value) {
			rows.add(new String[] { id, given, family, kind, value });
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The contacts query returns one row per distinct id in first-added order, kept by the
			// LinkedHashSet, with HAS_PHONE_NUMBER 1 when any phone row exists for that id.
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER });
				Set<String> ids = new LinkedHashSet<String>();
				for (String[] r : rows)
					ids.add(r[0]);
				for (String id : ids)
					c.addRow(new Object[] { id, has(id, Phone.CONTENT_ITEM_TYPE) ? 1 : 0 });
				return c;
			}
			// Phone and e-mail URIs fix the kind; any other lookup is a data query whose second
			// argument carries the kind, such as the structured-name type.
			String kind = uri.equals(Phone.CONTENT_URI) ? Phone.CONTENT_ITEM_TYPE : uri.equals(Email.CONTENT_URI) ? Email.CONTENT_ITEM_TYPE : args[1];
			// A raw contact id maps back by subtracting 100, so an argument of "101" selects
			// contact "1"; otherwise the first argument already is the contact id.
			String id = selection.startsWith(ContactsContract.Data.RAW_CONTACT_ID) ? String.valueOf(Integer.parseInt(args[0]) - 100) : args[0];
			// Phone.NUMBER is the same data1 column as Email.ADDRESS, so one cursor shape answers
			// name, phone and e-mail lookups.
			MatrixCursor c = new MatrixCursor(new String[] { StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME, Phone.NUMBER });
			// A structured-name lookup matches every row of the contact, so a contact with two
			// data rows yields two identical name rows.
			for (String[] r : rows)
				if (r[0].equals(id) && (r[3].equals(kind) || kind.equals(StructuredName.CONTENT_ITEM_TYPE)))
					c.addRow(new Object[] { r[2], r[1], r[4] });
			return c;
		}

		/**
		 * A linear scan over all rows; true as soon as the contact has one row of the given kind.
		 */
		private static boolean has(String id, String kind) {
			for (String[] r : rows)
				if (r[0].equals(id) && r[3].equals(kind))
					return true;
			return false;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
