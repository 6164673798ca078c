/*
 * Tests the nearby places screen with Robolectric. Before each test the GPS provider is enabled
 * with a last known location at the seed point, the user signs in, the main controller starts and
 * a location update is then simulated. openPlaces builds the places activity and waits until its
 * list shows a store row after the leading map row. ids reads the page ids the adapter holds, and
 * map reaches the GoogleMap inside the mapview fragment so markers can be checked.
 */
package com.selletra.android.nearby.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.selletra.android.AppTestBase;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.details.stores.merged.StoreDetailsView;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.utils.SZLoader;

public class NearbyFacebookPlacesViewTest extends AppTestBase {

	private NearbyFacebookPlacesView places;
	private ListView list;

	/** The device is at the seed point; the user signs in and the main screen starts. */
	@Before
	public void atTheSeedPoint() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.7128);
		here.setLongitude(-74.0060);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The last known location is set before the controller starts so that startup code asking
		// for it gets the seed point.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Robolectric.buildActivity(SelletraController.class, signIn()).setup();
		// The simulated update comes after setup because it only reaches listeners that were
		// registered while the screen started.
		shadowOf(lm).simulateLocation(here);
	}

	private void openPlaces() {
		places = Robolectric.buildActivity(NearbyFacebookPlacesView.class).setup().get();
		list = (ListView) places.findViewById(R.id.nearby_facebook_page_list);
		// Child 0 is the map row, so more than one child means at least one store row has been
		// laid out.
		waitFor("the places", () -> list.getAdapter() != null && list.getChildCount() > 1);
	}

	private static List<String> ids(ListAdapter adapter) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			ids.add(((FacebookPage) adapter.getItem(i)).getFacebookId());
		return ids;
	}

	private GoogleMap map() {
		return ((SupportMapFragment) places.getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();
	}

	@Test
	public void listsTheNearbyStoresAfterTheMapWithOneMarkerEach() {
		openPlaces();
		// The first item is a placeholder page with id "map-cell-id" whose row holds the map; the
		// five stores follow it in order.
		assertEquals(Arrays.asList("map-cell-id", "201", "202", "211", "220", "230"), ids(list.getAdapter()));
		assertNotNull(list.getChildAt(0).findViewById(R.id.mapview));
		assertEquals("Bella Napoli Restaurant", ((TextView) list.getChildAt(1).findViewById(R.id.page_name)).getText().toString());
		// Five markers match the five stores; the placeholder map item gets no marker.
		assertEquals(5, map().getMarkers().size());
	}

	@Test
	public void aStoreRowAndAMarkerInfoWindowOpenTheStore() {
		openPlaces();
		// Child 2 is the second store, 202, because child 0 is the map row.
		list.getChildAt(2).performClick();
		Intent row = nextStartedActivity("the store of the row");
		assertEquals(StoreDetailsView.class.getName(), row.getComponent().getClassName());
		assertEquals("202", row.getStringExtra("pageId"));
		assertTrue(row.getBooleanExtra("showOffers", false));

		Marker salon = null;
		for (Marker m : map().getMarkers())
			if (m.getTitle().equals("Glow Hair Salon"))
				salon = m;
		// Clicking the info window of the marker titled "Glow Hair Salon" must open the store of
		// that marker, page 220.
		map().clickInfoWindow(salon);
		Intent marker = nextStartedActivity("the store of the marker");
		assertEquals(StoreDetailsView.class.getName(), marker.getComponent().getClassName());
		assertEquals("220", marker.getStringExtra("pageId"));
	}

	@Test
	public void aRecycledRowShowsTheDistanceOfItsStoreAndBackFinishesTheScreenOnItsOwn() {
		openPlaces();
		ListAdapter adapter = list.getAdapter();
		((FacebookPage) adapter.getItem(1)).setLocation(null);
		View row = adapter.getView(1, null, list);
		// The row built for a store with no location is rebound to the next store, whose distance
		// view must show again.
		adapter.getView(2, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.destance).getVisibility());
		places.onBackPressed();
		assertTrue(places.isFinishing());
	}

	@Test
	public void searchListsPlacesByANamePartAndIgnoresEmptyText() {
		openPlaces();
		places.findViewById(R.id.search).performClick();
		Intent intent = nextStartedActivity("the search screen");
		assertEquals(NearbyFacebookPlacesSearchView.class.getName(), intent.getComponent().getClassName());
		NearbyFacebookPlacesSearchView search = Robolectric.buildActivity(NearbyFacebookPlacesSearchView.class, intent).setup().get();
		EditText text = (EditText) search.findViewById(R.id.stores_search_text);
		ListView found = (ListView) search.findViewById(R.id.nearby_stores_search_list);

		// Text of only spaces starts no search: no loader dialog appears and the result list gets
		// no adapter.
		text.setText("   ");
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertFalse(SZLoader.isDialogInView());
		assertNull(found.getAdapter());

		// A name part matching only one page lists that page, 201, alone.
		text.setText("restaurant");
		text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		waitFor("the found places", () -> found.getAdapter() != null);
		assertEquals(Arrays.asList("201"), ids(found.getAdapter()));
	}
}
