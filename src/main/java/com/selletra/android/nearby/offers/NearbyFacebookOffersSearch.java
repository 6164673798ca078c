/*
 * Searches for unexpired offers near a coordinate by building FQL text and running it through the
 * Facebook "/fql" endpoint with the active session. getNearbyFacebookOffers first runs an offer
 * query whose owner filter covers pages inside a ring of small circles around the point, plus
 * store pages from the app's own server at low levels. It then runs a second query for the pages
 * of the offer owners found and attaches each owner's page to its offer. Pages collected by both
 * steps stay in the pages map across calls on the same instance, and getPagesHashMap exposes that
 * map.
 */
package com.selletra.android.nearby.offers;

import android.os.Bundle;
import android.util.Log;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.parsers.FacebookOffersParser;
import com.selletra.android.parsers.FacebookPagesParser;
import com.selletra.android.parsers.GsonResponseParser;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NearbyFacebookOffersSearch {
	
	/**
	 * Keyed by a page id or by its parent page id. findNearbySZStores and findPlacesByIds fill it,
	 * and nothing here clears it, so entries from earlier searches remain.
	 */
	private HashMap<String, FacebookPage> pages = new HashMap<String, FacebookPage>();

	private int centerRadius = 500; // in meter
	private int firstLevelCenterRadius = 50000; // in meter
	/**
	 * Step between the centre and each ring of search circles; generatePlacesRegionQuery
	 * multiplies it by the level, so higher levels search farther out.
	 */
	private int offCenterDistance = 650; // in meter
	private int offCenterRadius = 500; // in meter
	private int expiryLimitInDays = 3; // in days

	/**
	 * @param offset
	 *            - used for paging.
	 * @param limit
	 *            - used for paging.
	 */
	public ArrayList<FacebookOffer> getNearbyFacebookOffers(String type,
			String keyword, double latitude, double longitude, int level,
			int offset, int limit) {

		ArrayList<FacebookOffer> facebookOffers = _findNearbyOffers(type,
				keyword, latitude, longitude, centerRadius, offCenterDistance,
				offCenterRadius, level, offset, limit);

		if (facebookOffers != null && facebookOffers.size() > 0) {
			
			// A set, so each owner id appears once in the page query even when one owner has
			// several offers.
			HashSet<String> fbIds = new HashSet<String>();
			for (FacebookOffer offer : facebookOffers) {
				fbIds.add(offer.getOwnerId());
			}
			
			findPlacesByIds(fbIds, latitude, longitude, level);
		}

		// attach the owning page to each offer.
		if (facebookOffers != null) {
			for (FacebookOffer facebookOffer : facebookOffers) {
				// pages.get gives null when no page was stored under that owner id, so an offer
				// can be left with a null page.
				facebookOffer.setFrom(pages.get(facebookOffer.getOwnerId()));
			}
			return facebookOffers;
		}
		return null;
	}
	
	public HashMap<String, FacebookPage> getPagesHashMap() {
		return pages; 
	}

	private ArrayList<FacebookOffer> _findNearbyOffers(String type,
			String keyword, double latitude, double longitude, int centerRadius,
			int circlePoint, int circleRadius, int level, int offset, int limit) {
		
		StringBuffer fql = new StringBuffer();
		fql.append("SELECT id, title, owner_id, image_url, ");
		fql.append("created_time, expiration_time, terms, claim_limit ");
		fql.append("FROM offer WHERE owner_id IN (");
		fql.append("SELECT page_id, parent_page FROM page WHERE ");
		fql.append(generatePlacesRegionQuery(keyword, new GeoPoint(latitude,
				longitude), centerRadius, circlePoint, circleRadius, level));
		
		// Store ids from the app's server are added only for levels 1 and 2 and only when there is
		// no keyword; they are joined as 'a','b' inside one IN list.
		if (level <= 2 && keyword == null) {
			List<String> selletraIds = findNearbySZStores(latitude,
					longitude, level);
			if (selletraIds != null && selletraIds.size() > 0) {
				fql.append(" OR page_id IN ('");
				String delimeter = "";
				for (String id : selletraIds) {
					fql.append(delimeter);
					fql.append(id);
					delimeter = "','";
				}
				fql.append("')");
			}
		}

		fql.append(")");
		fql.append(" AND expiration_time > now()");

		// type Expiring
		if (type.equals("Expiring")) {
			// Expiring keeps offers that end within expiryLimitInDays, here 3 * 24 * 3600 = 259200
			// seconds from now, soonest first; any type other than Expiring or Recent gets no
			// ORDER BY.
			fql.append(" AND expiration_time < (now() +");
			// in seconds
			fql.append(expiryLimitInDays * 24 * 3600);
			fql.append(") ORDER BY expiration_time");
		}
		// type Recent
		else if (type.equals("Recent")) {
			fql.append(" ORDER BY created_time DESC");
		}

		// for paging
		fql.append(" LIMIT ");
		// Clamped so the query stays valid: a limit of 0 becomes LIMIT 1 and an offset of -5
		// becomes OFFSET 0.
		fql.append((limit <= 0) ? 1 : limit);
		fql.append(" OFFSET ");
		fql.append((offset < 0) ? 0 : offset);

		
		// The parser's flag is true only for level 2 and above.
		return executeFql(fql.toString(), (level > 1));
	}

	/**
	 * Find nearby Selletra Store pages. Getting active stores ids.
	 * 
	 * @param latitude
	 * @param longitude
	 * @param multiplier
	 * @return List<String>
	 */
	private List<String> findNearbySZStores(double latitude, double longitude,
			int multiplier) {

		// Stays null when the response code is not HTTP_OK or any step throws, and the caller then
		// adds no store clause.
		List<String> ids = null;

		try {
			SZResponse szResponse = GetConnectionAdapter
					.executeSZNearbyPages(
							String.valueOf(latitude),
							String.valueOf(longitude),
							multiplier, 20, ConstantData.RADIUS,
							"");
			if (szResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
				
				ArrayList<FacebookPage> fromGson = GsonResponseParser
						.parseFacebookPlaces(szResponse.getResponseResult());
				
				// Each page is stored under its own id and, when it has a parent, also under the
				// parent id, so offers owned by the parent page still find it.
				for (FacebookPage place : fromGson) {
					this.pages.put(place.getFacebookId(), place);
					if (!place.getParent_id().equals("")) {
						this.pages.put(place.getParent_id(), place);
					}
				}
				
				ids = new ArrayList<String>();
				for (FacebookPage place : fromGson) {
					ids.add(place.getFacebookId());
					if (!place.getParent_id().equals("")) {
						ids.add(place.getParent_id());
					}
				}
			}
		} catch (Exception e) {
			ids = null;
		}

		return ids;
	}
	
	private ArrayList<FacebookOffer> executeFql(String fql, boolean addPlaces) {
		
		String jsonArrayString = "";
		Session session = Session.getActiveSession();
		Bundle params = new Bundle();
		params.putString("q", fql);
		Request request = new Request(session, "/fql", params, HttpMethod.GET);
		// executeAndWait blocks the calling thread until the response arrives.
		Response response = request.executeAndWait();

		try {
			// Takes the "data" array of the JSON body; on any failure the exception is logged and
			// parsing goes on with the initial empty string.
			jsonArrayString = (response.getGraphObject().getInnerJSONObject())
					.getJSONArray("data").toString();
		} catch (Exception e) {
			Log.e("" + NearbyFacebookOffersSearch.class, e.getMessage(), e);
		}
				
		FacebookOffersParser offerParser = new FacebookOffersParser();
		offerParser.parse(jsonArrayString, addPlaces);

		return offerParser.getFacebookOffers();
	}

	// escapes a keyword for use inside a quoted FQL string literal
	private String escapeFqlString(String value) {
		// Backslashes are doubled first so the backslashes added before quotes are not doubled
		// again; it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	// ----------------- Start Region Search
	private StringBuffer generatePlacesRegionQuery(String keyword,
			GeoPoint centerPoint, double centerRadius, double circlePoint,
			double circleRadius, int level) {
		assert (level > 0);

		StringBuffer query = new StringBuffer("(");
		// Ring distance. At level 1 the four cardinal circles sit 650 m from the centre and the
		// diagonal ones sqrt(2) * 650 ≈ 919 m away, at bearings 45, 135, 225 and 315.
		double dis = circlePoint * level;

		// four cardinal directions: N, E, S, W
		query.append("page_id IN (");
		query.append(generatePlaceQuery(keyword, centerPoint, dis,
				(int) circleRadius, 0));
		query.append(") OR page_id IN (");
		query.append(generatePlaceQuery(keyword, centerPoint, dis,
				(int) circleRadius, 90));
		query.append(") OR page_id IN (");
		query.append(generatePlaceQuery(keyword, centerPoint, dis,
				(int) circleRadius, 180));
		query.append(") OR page_id IN (");
		query.append(generatePlaceQuery(keyword, centerPoint, dis,
				(int) circleRadius, 270));
		query.append(")");

		// intercardinal directions: NE, SE, SW, NW
		for (int rad = 45; rad < 360; rad += 90) {
			double hyp = Math.sqrt(2) * dis;
			query.append(" OR page_id IN (");
			query.append(generatePlaceQuery(keyword, centerPoint, hyp,
					(int) circleRadius, rad));
			query.append(")");
			// Runs only from level 2 on. At level 2 with i = 1, innerDis = 650 * sqrt(5) ≈ 1453 m
			// at bearings rad and rad + 45; rad / i is integer division, so at level 3 with i = 2
			// and rad = 45 the bearings are 22 and 67.
			for (int i = level - 1; i > 0; i--) {
				double innerDis = circlePoint * Math.sqrt(level * level + i * i);
				query.append(" OR page_id IN (");
				query.append(generatePlaceQuery(keyword, centerPoint, innerDis,
						(int) circleRadius, rad / i));
				query.append(") OR page_id IN (");
				query.append(generatePlaceQuery(keyword, centerPoint, innerDis,
						(int) circleRadius, (rad / i + 45)));
				query.append(")");
			}
		}
		
		// Level 1 also adds one wide circle of firstLevelCenterRadius around the centre. Its
		// keyword filter is appended after that subquery's closing parenthesis, so it applies to
		// the outer condition.
		if (level == 1) {
			query.append(" OR page_id IN (");
			query.append("SELECT page_id FROM place WHERE distance(latitude, longitude, '");
			query.append(centerPoint.getLatitude());
			query.append("','");
			query.append(centerPoint.getLongitude());
			query.append("') < ");
			query.append(firstLevelCenterRadius);
			query.append(")");

			if (keyword != null) {
				query.append(" AND CONTAINS('");
				query.append(escapeFqlString(keyword.toLowerCase()));
				query.append("')");
			}
		}
		query.append(")");

		return query;
	}

	private StringBuffer generatePlaceQuery(String keyword,
			GeoPoint centerPoint, double distance, int searchRadius,
			double degree) {
		// Each search circle is centred distance meters from the centre along the given bearing in
		// degrees, 0 being north and 90 east.
		GeoPoint newPoint = findPoint(centerPoint, distance, degree);

		StringBuffer strBuff = new StringBuffer();
		strBuff.append("SELECT page_id FROM place WHERE distance(latitude, longitude, '");
		strBuff.append(newPoint.getLatitude());
		strBuff.append("','");
		strBuff.append(newPoint.getLongitude());
		strBuff.append("') < ");
		strBuff.append(searchRadius);

		if (keyword != null) {
			strBuff.append(" AND CONTAINS('");
			strBuff.append(escapeFqlString(keyword.toLowerCase()));
			strBuff.append("')");
		}

		return strBuff;
	}

	private GeoPoint findPoint(GeoPoint center, double d, double bearing) {
		double radians = Math.toRadians(bearing);
		double lat = Math.toRadians(center.getLatitude());
		double lon = Math.toRadians(center.getLongitude());
		// Earth radius in meters; dividing the distance by it gives the angular distance in
		// radians used by the spherical destination formulas.
		double radius = 6378137;
		double latDist = d / radius;

		double dLat = Math.asin(Math.sin(lat) * Math.cos(latDist)
				+ Math.cos(lat) * Math.sin(latDist) * Math.cos(radians));
		// Adding π, taking the remainder by 2π and subtracting π keeps the longitude within one
		// turn, -π to π for a non-negative sum.
		double dLon = ((Math.PI + lon - Math.atan2(Math.sin(radians)
				* Math.sin(latDist) * Math.cos(lat),
				Math.cos(latDist) - Math.sin(lat) * Math.sin(dLat))) % (2 * Math.PI))
				- Math.PI;

		dLat = Math.toDegrees(dLat);
		dLon = Math.toDegrees(dLon);

		return new GeoPoint(dLat, dLon);
	}

	/**
	 * Inner class holding a coordinate in degrees for the region-search helpers.
	 */
	class GeoPoint {
		private double latitude;
		private double longitude;

		public GeoPoint(double latitude, double longitude) {
			super();
			setLatitude(latitude);
			setLongitude(longitude);
		}

		public double getLatitude() {
			return latitude;
		}

		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}

		public String toString() {
			return latitude + "," + longitude;
		}
	}

	// ---------------- End Region Search, Start ID search
	private void findPlacesByIds(Set<String> idList, double latitude,
			double longitude, int level) {
		
		// generate id list.
		StringBuffer idListStrBuff = new StringBuffer("(");
		// Builds ('id1','id2') once; the same text serves both IN lists below.
		String delim = "";
		for (String id : idList) {
			idListStrBuff.append(delim);
			delim = ",";
			idListStrBuff.append("'");
			idListStrBuff.append(id);
			idListStrBuff.append("'");
		}
		idListStrBuff.append(")");
		
		StringBuffer fql = new StringBuffer();
		// Returns the owner pages themselves and, among pages inside the search region, the child
		// pages whose parent is one of the owners.
		fql.append("SELECT page_id, parent_page, name, location,pic_cover");
		fql.append(" FROM page WHERE page_id IN ");
		fql.append(idListStrBuff);
		fql.append("OR (");
		fql.append(generatePlacesRegionQuery(null, new GeoPoint(latitude, longitude),
				centerRadius, offCenterDistance, offCenterRadius, level));
		fql.append(" AND parent_page IN ");
		fql.append(idListStrBuff);
		fql.append(")");

		List<FacebookPage> places = executePagesFql(fql.toString());
		if (places == null || places.size() <= 0) {
			return;
		}
		
		if (pages == null) {
			pages = new HashMap<String, FacebookPage>();
		}

		for (FacebookPage tmpPlace : places) {
			// Pages without a location, or at exactly 0,0, are skipped because they cannot be
			// ranked by distance.
			if (tmpPlace.getLocation() == null
					|| (tmpPlace.getLocation().getLatitude() == 0 && tmpPlace
							.getLocation().getLongitude() == 0)) {
				continue;
			}

			// Keyed by parent id when one exists, so all child pages of one parent compete for a
			// single entry.
			String placesKey = tmpPlace.getFacebookId();
			if (!tmpPlace.getParent_id().equals("")) {
				placesKey = tmpPlace.getParent_id();
			}

			if (pages.containsKey(placesKey)) {
				FacebookPage place = pages.get(placesKey);
				// Keeps whichever page is nearer the search point. The winner inherits the other's
				// type when it has none, and when the stored page wins it still takes the new
				// page's cover picture.
				if (distanceCalc(tmpPlace.getLocation().getLatitude(), tmpPlace
						.getLocation().getLongitude(), latitude, longitude) < distanceCalc(
						place.getLocation().getLatitude(), place.getLocation()
								.getLongitude(), latitude, longitude)) {
					if (tmpPlace.getType().equals("")
							&& !place.getType().equals("")) {
						tmpPlace.setType(place.getType());
					}
					pages.put(placesKey, tmpPlace);
				} else {
					if (place.getType().equals("")
							&& !tmpPlace.getType().equals("")) {
						place.setType(tmpPlace.getType());
					}
					place.setPicCover(tmpPlace.getPicCover());
					pages.put(placesKey, place);
				}
			} else {
				pages.put(placesKey, tmpPlace);
			}
		}
	}
	
	/**
	 * Spherical law of cosines: the arc in degrees times 60 times 1.1515 gives statute miles. The
	 * result is only compared with other results of this method, so only consistency matters.
	 */
	private double distanceCalc(double lat1, double long1, double lat2, double long2) {

		double theta = long1 - long2;
		double dist = Math.sin(Math.toRadians(lat1))
				* Math.sin(Math.toRadians(lat2)) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(theta));
		dist = Math.toDegrees(Math.acos(dist));
		return (60 * dist * 1.1515);
	}
	
	private List<FacebookPage> executePagesFql(String query) {		
		
		Session session = Session.getActiveSession();
		String jsonArrayString = "";
		Bundle params = new Bundle();
		params.putString("q", query);
		Request request = new Request(session, "/fql", params, HttpMethod.GET);
		Response response = request.executeAndWait();

		try {
			// Unlike executeFql, failures here are not logged; the parser just receives the
			// initial empty string.
			jsonArrayString = (response.getGraphObject().getInnerJSONObject()).getJSONArray("data").toString();
		} catch (Exception e) {
		}

		FacebookPagesParser facebookPlacesParser = new FacebookPagesParser();
		facebookPlacesParser.parse(jsonArrayString);

		return facebookPlacesParser.getFacebookPages();
	}

}
