/*
 * Replacement of the app's backend server for tests and local runs: the app's own API (every call of
 * ServicePath that the app makes), answered from the H2 tables of backend.sql and the Facebook-side seed tables,
 * with the SZSESSION cookie, JSON for the Gson parsers and XML for the SAX parsers.
 */
package stubserver;

import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class BackendApi implements HttpHandler {
	private static final String JSON = "application/json; charset=utf-8";
	private static final String XML = "text/xml; charset=utf-8";
	private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
	private static final SecureRandom random = new SecureRandom();

	private final ReplacementServer server;

	public BackendApi(ReplacementServer server) {
		this.server = server;
	}

	/** One request: method, path below the base URL, query, body and the signed-in user (bare Facebook id). */
	private static class Req {
		String method, path, body, me, cookie;
		String[] seg;
		Map<String, String> query = new HashMap<String, String>();
		String setCookie;
	}

	private static class Reply {
		int code;
		String type, body;

		Reply(int code, String type, String body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	public void handle(HttpExchange ex) throws java.io.IOException {
		Reply r;
		Req q = new Req();
		try {
			q.method = ex.getRequestMethod().toUpperCase();
			String path = ex.getRequestURI().getRawPath();
			path = URLDecoder.decode(path, "UTF-8").trim().replaceFirst("^/\\s+", "/");
			while (path.length() > 1 && path.endsWith("/"))
				path = path.substring(0, path.length() - 1);
			q.path = path;
			q.seg = path.substring(1).split("/");
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null)
				for (String kv : raw.split("&")) {
					int i = kv.indexOf('=');
					if (i > 0)
						q.query.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
					else if (kv.length() > 0)
						q.query.put(kv, "");
				}
			q.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			q.cookie = sessionCookie(ex.getRequestHeaders().get("Cookie"));
			synchronized (server) {
				q.me = currentUser(q.cookie);
				r = route(q);
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = new Reply(500, JSON, json("error", String.valueOf(e)));
		}
		if (q.setCookie != null)
			ex.getResponseHeaders().add("Set-Cookie", q.setCookie);
		byte[] out = r.body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.code, out.length == 0 ? -1 : out.length);
		try (java.io.OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private Reply route(Req q) throws Exception {
		String m = q.method, p = q.path;
		String[] s = q.seg;
		if (m.equals("POST") && p.equals("/auth/facebook"))
			return register(q);
		if (p.equals("/auth/logout"))
			return logout(q);
		if (q.me == null)
			return new Reply(401, JSON, json("error", "unauthorized"));
		String me = q.me;
		if (m.equals("GET") && p.equals("/shopping-wall"))
			return wall(q);
		if (m.equals("GET") && p.equals("/utils/shopping-wall/badge"))
			return ok("{\"badge\":" + wallBadge(me) + "}");
		if (s[0].equals("stores")) {
			if (m.equals("GET") && p.equals("/stores/nearby"))
				return nearbyStores(q);
			if (s.length == 3 && s[1].equals("fb") && m.equals("GET")) {
				JsonObject st = storeJson(s[2], me, null, null, false);
				return st == null ? new Reply(404, JSON, "{}") : ok(st.toString());
			}
			if (s.length == 4 && s[1].equals("fb") && s[3].equals("following")) {
				if (m.equals("POST")) {
					ensureStore(s[2]);
					exec("MERGE INTO sz_store_follow(fb_id, page_id) KEY(fb_id, page_id) VALUES(?, ?)", me, s[2]);
				} else
					exec("DELETE FROM sz_store_follow WHERE fb_id = ? AND page_id = ?", me, s[2]);
				return ok("{}");
			}
		}
		if (s[0].equals("offers") && s.length >= 2) {
			if (s.length == 3 && s[1].equals("fb") && m.equals("GET"))
				return offerDetails(s[2], q, false);
			if (s.length == 2 && m.equals("GET"))
				return offerDetails(s[1], q, true);
			if (s.length == 4 && s[1].equals("fb"))
				return offerAction(s[2], s[3], q);
		}
		if (s[0].equals("users") && s.length >= 2) {
			String uid = norm(s[1]);
			if (s.length == 2 && m.equals("GET"))
				return userDetails(uid, me);
			if (s.length == 3 && m.equals("GET")) {
				if (s[2].equals("followers") || s[2].equals("following"))
					return follows(uid, me, s[2].equals("followers"), q);
				if (s[2].equals("claims") || s[2].equals("offers_liked"))
					return userOffers(uid, me, s[2].equals("claims"), q);
				if (s[2].equals("stores_following"))
					return storesFollowing(uid, me, q);
			}
		}
		if (s[0].equals("followings") && s.length == 2) {
			if (m.equals("POST") && s[1].equals("follow"))
				return followMany(me, q);
			if (m.equals("POST") && s[1].equals("friends"))
				return filterFriends(me, q);
			if (m.equals("POST") && s[1].equals("friends-emails"))
				return filterEmails(me, q);
			String target = norm(s[1]);
			if (m.equals("POST")) {
				if (!isUser(target))
					return new Reply(404, JSON, json("error", "unknown user"));
				follow(me, target, true);
				return ok("{}");
			}
			if (m.equals("DELETE")) {
				exec("DELETE FROM sz_follow WHERE follower = ? AND followee = ?", me, target);
				return ok("{}");
			}
		}
		if (s[0].equals("notifications"))
			return notifications(q);
		if (s[0].equals("setting") && s.length == 2)
			return settings(me, s[1].equals("basic"), q);
		if (s[0].equals("utils"))
			return upload(q);
		return new Reply(404, JSON, json("error", "no such call: " + m + " " + p));
	}

	// ---------------------------------------------------------------- auth and sessions

	private static String sessionCookie(List<String> headers) {
		if (headers == null)
			return null;
		for (String h : headers)
			for (String part : h.split("[;,]")) {
				part = part.trim();
				if (part.startsWith("SZSESSION="))
					return part.substring(10);
			}
		return null;
	}

	/** The cookie's user; none without a session cookie. */
	private String currentUser(String cookie) throws SQLException {
		return str("SELECT fb_id FROM sz_session WHERE id = ?", cookie);
	}

	private Reply register(Req q) throws Exception {
		JsonObject auth = parseObject(q.body);
		String fbId = text(auth, "facebookId"), token = text(auth, "facebookToken");
		String owner = token == null ? null : str("SELECT CAST(uid AS VARCHAR) FROM access_token WHERE token = ?", token);
		if (owner == null || (fbId != null && !fbId.equals(owner)))
			return new Reply(401, JSON, json("error", "invalid access token"));
		fbId = owner;
		String status = str("SELECT status FROM sz_user WHERE fb_id = ?", fbId);
		if (status == null)
			exec("INSERT INTO sz_user(fb_id) VALUES(?)", fbId);
		exec("UPDATE sz_user SET status = 'ACTIVE', token = ?, device_token = ?, os = ?, os_version = ?, app_version = ?, tz_offset = ? WHERE fb_id = ?",
				token, text(auth, "deviceToken"), text(auth, "os"), text(auth, "osVersion"), intOf(auth, "appVersion"),
				intOf(auth, "timezoneOffset"), fbId);
		exec("MERGE INTO sz_setting(fb_id) KEY(fb_id) VALUES(?)", fbId);
		if (!"ACTIVE".equals(status))
			for (Map<String, Object> inv : rows("SELECT inviter FROM sz_invite WHERE invitee = ?", fbId)) {
				String inviter = (String) inv.get("inviter");
				follow(inviter, fbId, false);
				notify(inviter, "USER", "CREATE", "F" + fbId, fbId, null, null);
			}
		String session = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
		exec("INSERT INTO sz_session(id, fb_id, created_at) VALUES(?, ?, ?)", session, fbId, now());
		q.setCookie = "SZSESSION=" + session + "; Path=/";
		if (!auth.has("facebookId"))
			auth.addProperty("facebookId", fbId);
		boolean test = Boolean.TRUE.equals(value("SELECT test_user FROM sz_user WHERE fb_id = ?", fbId));
		auth.addProperty("testUser", test);
		exec("UPDATE sz_user SET auth_json = ? WHERE fb_id = ?", auth.toString(), fbId);
		return ok(auth.toString());
	}

	private Reply logout(Req q) throws SQLException {
		if (q.cookie != null)
			exec("DELETE FROM sz_session WHERE id = ?", q.cookie);
		q.setCookie = "SZSESSION=; Path=/; Max-Age=0";
		return new Reply(204, JSON, "");
	}

	// ---------------------------------------------------------------- stores

	private Reply nearbyStores(Req q) throws SQLException {
		double lat = dbl(q, "lat"), lng = dbl(q, "lng"), radius = dbl(q, "radius");
		double metres = radius <= 100 ? radius * 1609.344 : radius;
		String like = q.query.containsKey("q") ? "%" + q.query.get("q").toLowerCase() + "%" : "%";
		List<Object[]> found = new ArrayList<Object[]>();
		for (Map<String, Object> r : rows("SELECT page_id, latitude, longitude FROM sz_store WHERE latitude IS NOT NULL AND latitude <> 0 AND LOWER(COALESCE(name, '')) LIKE ?", like)) {
			double d = distance(lat, lng, (Double) r.get("latitude"), (Double) r.get("longitude"));
			if (d <= metres)
				found.add(new Object[] { r.get("page_id"), d });
		}
		found.sort((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
		JsonArray out = new JsonArray();
		for (Object[] f : page(found, q))
			out.add(storeJson((String) f[0], q.me, null, null, true));
		return ok(out.toString());
	}

	private Reply storesFollowing(String uid, String me, Req q) throws SQLException {
		JsonArray out = new JsonArray();
		for (Map<String, Object> r : page(rows("SELECT page_id FROM sz_store_follow WHERE fb_id = ? ORDER BY created_at DESC, page_id", uid), q))
			out.add(storeJson((String) r.get("page_id"), me, null, null, true));
		return ok(out.toString());
	}

	/** Store JSON; without a location of its own, the nearest branch's (or any branch's) location. Null if unknown and not forced. */
	private JsonObject storeJson(String pageId, String me, Double lat, Double lng, boolean force) throws SQLException {
		ensureStore(pageId);
		List<Map<String, Object>> rs = rows("SELECT * FROM sz_store WHERE page_id = ?", pageId);
		JsonObject o = new JsonObject();
		o.addProperty("facebookId", pageId);
		if (rs.isEmpty()) {
			if (!force)
				return null;
			o.addProperty("id", "");
			o.addProperty("parentId", "");
			o.addProperty("type", "");
			o.addProperty("categoty", "");
			o.add("location", location(new HashMap<String, Object>()));
			return o;
		}
		Map<String, Object> r = rs.get(0);
		o.addProperty("id", String.valueOf(r.get("id")));
		o.addProperty("parentId", nz(r.get("parent_id")));
		o.addProperty("type", nz(r.get("type")));
		o.addProperty("categoty", nz(r.get("category")));
		o.addProperty("name", nz(r.get("name")));
		o.addProperty("description", nz(r.get("description")));
		o.addProperty("phone", nz(r.get("phone")));
		o.addProperty("website", nz(r.get("website")));
		o.addProperty("published", true);
		Map<String, Object> loc = r;
		if (r.get("latitude") == null || ((Double) r.get("latitude")) == 0) {
			double best = Double.MAX_VALUE;
			for (Map<String, Object> b : rows("SELECT * FROM sz_store WHERE parent_id = ? AND latitude IS NOT NULL AND latitude <> 0 ORDER BY page_id", pageId)) {
				double d = lat == null ? 0 : distance(lat, lng, (Double) b.get("latitude"), (Double) b.get("longitude"));
				if (d < best) {
					best = d;
					loc = b;
				}
			}
		}
		o.add("location", location(loc));
		o.addProperty("likes", r.get("likes") == null ? 0 : (Long) r.get("likes"));
		o.addProperty("checkins", r.get("checkins") == null ? 0 : (Long) r.get("checkins"));
		o.addProperty("isFollowing", me != null && count("SELECT COUNT(*) FROM sz_store_follow WHERE fb_id = ? AND page_id = ?", me, pageId) > 0);
		o.addProperty("followerCount", count("SELECT COUNT(*) FROM sz_store_follow WHERE page_id = ?", pageId));
		o.addProperty("offerCount", count("SELECT COUNT(*) FROM sz_offer WHERE owner_id = ?", pageId));
		return o;
	}

	private static JsonObject location(Map<String, Object> r) {
		JsonObject l = new JsonObject();
		for (String k : new String[] { "street", "city", "state", "country", "zip" })
			l.addProperty(k, nz(r.get(k)));
		l.addProperty("latitude", r.get("latitude") == null ? 0 : (Double) r.get("latitude"));
		l.addProperty("longitude", r.get("longitude") == null ? 0 : (Double) r.get("longitude"));
		return l;
	}

	/** Copies a page of the Facebook-side seed (page, place) into sz_store if it is not there yet. */
	private void ensureStore(String pageId) throws SQLException {
		if (pageId == null || count("SELECT COUNT(*) FROM sz_store WHERE page_id = ?", pageId) > 0 || !pageId.matches("\\d{1,18}"))
			return;
		importStores(server.db(), Long.valueOf(pageId));
	}

	private void upsertStore(JsonObject st) throws SQLException {
		String id = text(st, "facebookId");
		if (id == null)
			return;
		ensureStore(id);
		if (count("SELECT COUNT(*) FROM sz_store WHERE page_id = ?", id) == 0)
			exec("INSERT INTO sz_store(page_id) VALUES(?)", id);
		JsonObject l = st.has("location") && st.get("location").isJsonObject() ? st.getAsJsonObject("location") : new JsonObject();
		Double la = dblOf(l, "latitude"), lo = dblOf(l, "longitude");
		exec("UPDATE sz_store SET parent_id = COALESCE(?, parent_id), name = COALESCE(?, name), type = COALESCE(?, type), category = COALESCE(?, category), "
				+ "description = COALESCE(?, description), phone = COALESCE(?, phone), website = COALESCE(?, website), street = COALESCE(?, street), "
				+ "city = COALESCE(?, city), state = COALESCE(?, state), country = COALESCE(?, country), zip = COALESCE(?, zip), "
				+ "latitude = COALESCE(?, latitude), longitude = COALESCE(?, longitude) WHERE page_id = ?",
				text(st, "parentId"), text(st, "name"), text(st, "type"), text(st, "categoty"), text(st, "description"), text(st, "phone"),
				text(st, "website"), text(l, "street"), text(l, "city"), text(l, "state"), text(l, "country"), text(l, "zip"), la, lo, id);
	}

	// ---------------------------------------------------------------- offers

	private Reply offerDetails(String id, Req q, boolean anyId) throws SQLException {
		ensureOffer(id);
		String fbId = str("SELECT fb_id FROM sz_offer WHERE fb_id = ?", id);
		if (fbId == null && anyId && id.matches("\\d{1,18}"))
			fbId = str("SELECT fb_id FROM sz_offer WHERE id = ?", Long.valueOf(id));
		if (fbId == null)
			return new Reply(404, JSON, "{}");
		if (anyId) {
			Timestamp exp = (Timestamp) value("SELECT expire_time FROM sz_offer WHERE fb_id = ?", fbId);
			if (exp != null && exp.getTime() < System.currentTimeMillis())
				return new Reply(404, JSON, json("error", "expired"));
		}
		Double lat = q.query.containsKey("lat") ? dbl(q, "lat") : null, lng = q.query.containsKey("lng") ? dbl(q, "lng") : null;
		if (lat != null && lat == 0 && lng != null && lng == 0)
			lat = lng = null;
		return ok(offerJson(fbId, q.me, lat, lng).toString());
	}

	private JsonObject offerJson(String fbId, String me, Double lat, Double lng) throws SQLException {
		Map<String, Object> r = rows("SELECT * FROM sz_offer WHERE fb_id = ?", fbId).get(0);
		JsonObject o = new JsonObject();
		String owner = nz(r.get("owner_id"));
		o.addProperty("id", String.valueOf(r.get("id")));
		o.addProperty("facebookId", fbId);
		o.addProperty("ownerFacebookId", owner);
		o.addProperty("ownerId", owner);
		o.addProperty("title", nz(r.get("title")));
		o.addProperty("terms", nz(r.get("terms")));
		o.addProperty("imageUrl", nz(r.get("image_url")));
		o.add("store", storeJson(owner, me, lat, lng, true));
		if (r.get("created_time") != null)
			o.addProperty("createdTime", date((Timestamp) r.get("created_time")));
		if (r.get("expire_time") != null)
			o.addProperty("expireTime", date((Timestamp) r.get("expire_time")));
		o.addProperty("published", true);
		o.addProperty("isLiked", count("SELECT COUNT(*) FROM sz_like WHERE fb_id = ? AND offer_id = ?", me, fbId) > 0);
		o.addProperty("isClaimed", count("SELECT COUNT(*) FROM sz_claim WHERE fb_id = ? AND offer_id = ?", me, fbId) > 0);
		o.addProperty("isShared", count("SELECT COUNT(*) FROM sz_share WHERE fb_id = ? AND offer_id = ?", me, fbId) > 0);
		o.addProperty("isStoreFollowed", count("SELECT COUNT(*) FROM sz_store_follow f WHERE f.fb_id = ? AND (f.page_id = ? OR f.page_id = (SELECT parent_id FROM sz_store WHERE page_id = ?))", me, owner, owner) > 0);
		o.addProperty("isFromFacebook", Boolean.TRUE.equals(value("SELECT from_facebook FROM sz_claim WHERE fb_id = ? AND offer_id = ?", me, fbId)));
		o.addProperty("shareCount", count("SELECT COUNT(*) FROM sz_share WHERE offer_id = ?", fbId));
		o.addProperty("commentCount", count("SELECT COUNT(*) FROM sz_comment WHERE offer_id = ?", fbId));
		o.addProperty("likeCount", count("SELECT COUNT(*) FROM sz_like WHERE offer_id = ?", fbId));
		o.addProperty("claimCount", count("SELECT COUNT(*) FROM sz_claim WHERE offer_id = ?", fbId));
		o.addProperty("claimLimit", r.get("claim_limit") == null ? 0 : (Long) r.get("claim_limit"));
		if (r.get("barcode_value") != null) {
			o.addProperty("barcodeValue", (String) r.get("barcode_value"));
			o.addProperty("barcodeAltText", nz(r.get("barcode_alt_text")));
		}
		return o;
	}

	/** Copies an offer of the Facebook-side seed into sz_offer if it is not there yet. */
	private void ensureOffer(String fbId) throws SQLException {
		if (count("SELECT COUNT(*) FROM sz_offer WHERE fb_id = ?", fbId) == 0 && fbId.matches("\\d{1,18}"))
			importOffers(server.db(), Long.valueOf(fbId));
	}

	private void upsertOffer(String fbId, JsonObject o) throws SQLException {
		if (fbId == null)
			return;
		ensureOffer(fbId);
		JsonObject st = o.has("store") && o.get("store").isJsonObject() ? o.getAsJsonObject("store") : null;
		if (st != null)
			upsertStore(st);
		String owner = text(o, "ownerFacebookId");
		if (owner == null)
			owner = text(o, "ownerId");
		if (owner == null && st != null)
			owner = text(st, "facebookId");
		if (count("SELECT COUNT(*) FROM sz_offer WHERE fb_id = ?", fbId) == 0)
			exec("INSERT INTO sz_offer(fb_id) VALUES(?)", fbId);
		Long limit = o.has("claimLimit") && o.get("claimLimit").getAsLong() > 0 ? o.get("claimLimit").getAsLong() : null;
		exec("UPDATE sz_offer SET owner_id = COALESCE(?, owner_id), title = COALESCE(?, title), terms = COALESCE(?, terms), image_url = COALESCE(?, image_url), "
				+ "created_time = COALESCE(?, created_time), expire_time = COALESCE(?, expire_time), claim_limit = COALESCE(?, claim_limit) WHERE fb_id = ?",
				owner, text(o, "title"), text(o, "terms"), text(o, "imageUrl"), parseDate(text(o, "createdTime")), parseDate(text(o, "expireTime")), limit, fbId);
	}

	private Reply offerAction(String fbId, String action, Req q) throws Exception {
		String me = q.me;
		JsonObject body = parseObject(q.body);
		if (q.method.equals("GET") && action.equals("comments"))
			return comments(fbId, q);
		if (q.method.equals("DELETE") && action.equals("claims")) {
			exec("DELETE FROM sz_claim WHERE fb_id = ? AND offer_id = ?", me, fbId);
			return ok("{}");
		}
		if (!q.method.equals("POST"))
			return new Reply(404, JSON, "{}");
		upsertOffer(fbId, body);
		if (count("SELECT COUNT(*) FROM sz_offer WHERE fb_id = ?", fbId) == 0)
			return new Reply(404, JSON, json("error", "unknown offer"));
		if (action.equals("likes")) {
			if (count("SELECT COUNT(*) FROM sz_like WHERE fb_id = ? AND offer_id = ?", me, fbId) == 0) {
				exec("INSERT INTO sz_like(fb_id, offer_id, created_at) VALUES(?, ?, ?)", me, fbId, now());
				fanOut(me, fbId, "LIKE", null);
			}
		} else if (action.equals("claims")) {
			if (count("SELECT COUNT(*) FROM sz_claim WHERE fb_id = ? AND offer_id = ?", me, fbId) == 0) {
				Long limit = (Long) value("SELECT claim_limit FROM sz_offer WHERE fb_id = ?", fbId);
				if (limit != null && limit > 0 && count("SELECT COUNT(*) FROM sz_claim WHERE offer_id = ?", fbId) >= limit)
					return new Reply(403, JSON, json("error", "claim limit reached"));
				exec("INSERT INTO sz_claim(fb_id, offer_id, created_at) VALUES(?, ?, ?)", me, fbId, now());
			}
		} else if (action.equals("shares")) {
			exec("INSERT INTO sz_share(fb_id, offer_id, message, share_on_facebook, created_at) VALUES(?, ?, ?, ?, ?)", me, fbId,
					nz(text(body, "comment")), body.has("shareOnFacebook") && body.get("shareOnFacebook").getAsBoolean(), now());
			fanOut(me, fbId, "SHARE", null);
		} else if (action.equals("comments")) {
			String text = nz(text(body, "comment"));
			exec("INSERT INTO sz_comment(fb_id, offer_id, message, created_at) VALUES(?, ?, ?, ?)", me, fbId, text, now());
			fanOut(me, fbId, "COMMENT", text);
		} else
			return new Reply(404, JSON, "{}");
		return ok("{}");
	}

	private Reply comments(String fbId, Req q) throws SQLException {
		StringBuilder x = new StringBuilder(XML_HEAD).append("<commentCollection page=\"").append(intq(q, "page", 1)).append("\">");
		for (Map<String, Object> c : page(rows("SELECT * FROM sz_comment WHERE offer_id = ? ORDER BY created_at DESC, id DESC", fbId), q)) {
			x.append("<comment id=\"").append(c.get("id")).append("\" userid=\"F").append(esc(c.get("fb_id"))).append("\" dateCreated=\"")
					.append(date((Timestamp) c.get("created_at"))).append("\" since=\"").append(since((Timestamp) c.get("created_at")))
					.append("\" coupon=\"false\"><commentBody>").append(esc(c.get("message"))).append("</commentBody></comment>");
		}
		return new Reply(200, XML, x.append("</commentCollection>").toString());
	}

	private Reply userOffers(String uid, String me, boolean claims, Req q) throws SQLException {
		String table = claims ? "sz_claim" : "sz_like";
		boolean expiring = q.query.getOrDefault("filter", "").toLowerCase().startsWith("expir");
		List<Map<String, Object>> rs;
		if (expiring) {
			long now = System.currentTimeMillis();
			rs = rows("SELECT a.offer_id FROM " + table + " a JOIN sz_offer o ON o.fb_id = a.offer_id WHERE a.fb_id = ? AND o.expire_time >= ? AND o.expire_time <= ? ORDER BY o.expire_time, a.offer_id",
					uid, new Timestamp(now), new Timestamp(now + 3L * 24 * 3600 * 1000));
		} else
			rs = rows("SELECT offer_id FROM " + table + " WHERE fb_id = ? ORDER BY created_at DESC, offer_id", uid);
		Double lat = q.query.containsKey("lat") ? dbl(q, "lat") : null, lng = q.query.containsKey("lng") ? dbl(q, "lng") : null;
		JsonArray out = new JsonArray();
		for (Map<String, Object> r : page(rs, q))
			out.add(offerJson((String) r.get("offer_id"), me, lat, lng));
		return ok(out.toString());
	}

	// ---------------------------------------------------------------- users and follows

	private boolean isUser(String fbId) throws SQLException {
		return count("SELECT COUNT(*) FROM sz_user WHERE fb_id = ?", fbId) > 0;
	}

	private boolean follows(String a, String b) throws SQLException {
		return count("SELECT COUNT(*) FROM sz_follow WHERE follower = ? AND followee = ?", a, b) > 0;
	}

	/** Adds the edge a -> b (no-op for oneself or an existing edge); a new edge notifies b when asked. */
	private void follow(String a, String b, boolean notify) throws SQLException {
		if (a.equals(b) || follows(a, b))
			return;
		exec("INSERT INTO sz_follow(follower, followee, created_at) VALUES(?, ?, ?)", a, b, now());
		if (notify)
			notify(b, "USER", "FOLLOW", "F" + a, a, null, null);
	}

	private Reply userDetails(String uid, String me) throws SQLException {
		if (!isUser(uid))
			return new Reply(404, XML, XML_HEAD + "<usersCollection/>");
		return new Reply(200, XML, XML_HEAD + "<usersCollection page=\"1\">" + userXml(uid, me, true) + "</usersCollection>");
	}

	private String userXml(String uid, String me, boolean counts) throws SQLException {
		StringBuilder x = new StringBuilder("<user userid=\"F").append(esc(uid)).append('"');
		if (counts) {
			x.append(" numberOfFollowers=\"").append(count("SELECT COUNT(*) FROM sz_follow WHERE followee = ?", uid)).append('"');
			x.append(" numberOfFollowed=\"").append(count("SELECT COUNT(*) FROM sz_follow WHERE follower = ?", uid)).append('"');
			x.append(" storeFollowingCount=\"").append(count("SELECT COUNT(*) FROM sz_store_follow WHERE fb_id = ?", uid)).append('"');
			x.append(" claimCount=\"").append(count("SELECT COUNT(*) FROM sz_claim WHERE fb_id = ?", uid)).append('"');
			x.append(" offerLikeCount=\"").append(count("SELECT COUNT(*) FROM sz_like WHERE fb_id = ?", uid)).append('"');
			x.append(" followingMe=\"").append(follows(uid, me)).append('"');
			x.append(" shareShoplist=\"").append(Boolean.TRUE.equals(value("SELECT share_profile FROM sz_setting WHERE fb_id = ?", uid))).append('"');
		}
		x.append(" followed=\"").append(follows(me, uid)).append('"');
		x.append(" status=\"").append(nz(str("SELECT status FROM sz_user WHERE fb_id = ?", uid))).append("\"/>");
		return x.toString();
	}

	private Reply follows(String uid, String me, boolean followers, Req q) throws SQLException {
		String sql = followers ? "SELECT follower AS u FROM sz_follow WHERE followee = ? ORDER BY created_at DESC, follower"
				: "SELECT followee AS u FROM sz_follow WHERE follower = ? ORDER BY created_at DESC, followee";
		StringBuilder x = new StringBuilder(XML_HEAD).append("<usersCollection page=\"").append(intq(q, "page", 1)).append("\">");
		for (Map<String, Object> r : page(rows(sql, uid), q))
			x.append(userXml((String) r.get("u"), me, false));
		return new Reply(200, XML, x.append("</usersCollection>").toString());
	}

	private Reply followMany(String me, Req q) throws Exception {
		boolean invite = q.query.containsKey("invite");
		for (String id : xmlAttributes(q.body, "user", "userid")) {
			String u = norm(id);
			if (!isUser(u)) {
				if (!invite || !u.matches("\\d+"))
					continue;
				exec("INSERT INTO sz_user(fb_id, status) VALUES(?, 'INVITED')", u);
			}
			if (invite && !"ACTIVE".equals(str("SELECT status FROM sz_user WHERE fb_id = ?", u)))
				exec("MERGE INTO sz_invite(inviter, invitee) KEY(inviter, invitee) VALUES(?, ?)", me, u);
			else
				follow(me, u, true);
		}
		return ok("{}");
	}

	private Reply filterFriends(String me, Req q) throws Exception {
		StringBuilder x = new StringBuilder(XML_HEAD).append("<usersCollection>");
		for (String id : xmlAttributes(q.body, "user", "userid")) {
			String u = norm(id);
			String status = str("SELECT status FROM sz_user WHERE fb_id = ?", u);
			if (status != null)
				x.append("<user userid=\"").append(esc(id)).append("\" status=\"").append(status).append("\" followed=\"").append(follows(me, u)).append("\"/>");
		}
		return new Reply(200, XML, x.append("</usersCollection>").toString());
	}

	private Reply filterEmails(String me, Req q) throws Exception {
		StringBuilder x = new StringBuilder(XML_HEAD).append("<profiles>");
		for (String email : xmlAttributes(q.body, "profile", "email")) {
			String uid = str("SELECT CAST(u.uid AS VARCHAR) FROM user u JOIN sz_user s ON s.fb_id = CAST(u.uid AS VARCHAR) WHERE s.status = 'ACTIVE' AND LOWER(u.email) = ?", email.trim().toLowerCase());
			if (uid == null)
				continue;
			String[] n = name(uid);
			x.append("<profile userId=\"F").append(uid).append("\" email=\"").append(esc(email)).append("\" firstName=\"").append(esc(n[0]))
					.append("\" lastName=\"").append(esc(n[1])).append("\" isFollowed=\"").append(follows(me, uid)).append("\"/>");
		}
		return new Reply(200, XML, x.append("</profiles>").toString());
	}

	/** First and last name: the Facebook-side user table, then names learned from uploads, then "User" and the id. */
	private String[] name(String fbId) throws SQLException {
		List<Map<String, Object>> rs = fbId.matches("\\d{1,18}") ? rows("SELECT first_name, last_name FROM user WHERE uid = ?", Long.valueOf(fbId))
				: new ArrayList<Map<String, Object>>();
		if (rs.isEmpty() || rs.get(0).get("first_name") == null)
			rs = rows("SELECT first_name, last_name FROM sz_person WHERE fb_id = ?", fbId);
		String first = rs.isEmpty() ? null : (String) rs.get(0).get("first_name");
		String last = rs.isEmpty() ? null : (String) rs.get(0).get("last_name");
		return new String[] { first == null || first.isEmpty() ? "User" : first, last == null || last.isEmpty() ? fbId : last };
	}

	// ---------------------------------------------------------------- notifications

	/** Actor's like/share/comment on an offer: notifies the actor's followers and the offer's claimers. */
	private void fanOut(String actor, String offer, String action, String comment) throws SQLException {
		Set<String> to = new LinkedHashSet<String>();
		for (Map<String, Object> r : rows("SELECT follower FROM sz_follow WHERE followee = ?", actor))
			to.add((String) r.get("follower"));
		for (Map<String, Object> r : rows("SELECT fb_id FROM sz_claim WHERE offer_id = ?", offer))
			to.add((String) r.get("fb_id"));
		to.remove(actor);
		for (String u : to)
			notify(u, "OFFER", action, offer, actor, offer, comment);
	}

	private void notify(String to, String type, String action, String target, String actor, String offer, String comment) throws SQLException {
		String first = name(actor)[0];
		String title = null, img = null;
		if (offer != null) {
			title = str("SELECT title FROM sz_offer WHERE fb_id = ?", offer);
			img = str("SELECT image_url FROM sz_offer WHERE fb_id = ?", offer);
		}
		String message = action.equals("FOLLOW") ? first + " is following you"
				: action.equals("CREATE") ? first + " has joined"
						: first + (action.equals("LIKE") ? " liked " : action.equals("SHARE") ? " shared " : " commented on ") + nz(title);
		exec("INSERT INTO sz_notification(fb_id, type, action, target_id, actor_id, user_name, offer_title, offer_img, cmnt_msg, is_following, message, created_at) "
				+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", to, type, action, target, actor, first, title, img, comment,
				type.equals("USER") ? String.valueOf(follows(to, actor)) : null, message, now());
	}

	private Reply notifications(Req q) throws Exception {
		String me = q.me, p = q.path;
		if (q.method.equals("GET") && p.equals("/notifications/badge"))
			return ok("{\"badge\":" + count("SELECT COUNT(*) FROM sz_notification WHERE fb_id = ? AND seen = FALSE", me) + "}");
		if (q.method.equals("POST") && p.equals("/notifications/reset")) {
			exec("UPDATE sz_notification SET seen = TRUE WHERE fb_id = ?", me);
			return new Reply(204, JSON, "");
		}
		if (q.method.equals("POST") && p.equals("/notifications/read")) {
			JsonElement ids = q.body.trim().isEmpty() ? new JsonArray() : JsonParser.parseString(q.body);
			if (ids.isJsonArray())
				for (JsonElement id : ids.getAsJsonArray())
					if (id.getAsString().matches("\\d{1,18}"))
						exec("UPDATE sz_notification SET is_read = TRUE WHERE fb_id = ? AND id = ?", me, Long.valueOf(id.getAsString()));
			return ok("{}");
		}
		if (!q.method.equals("GET") || !p.equals("/notifications"))
			return new Reply(404, JSON, "{}");
		JsonArray data = new JsonArray();
		for (Map<String, Object> n : page(rows("SELECT * FROM sz_notification WHERE fb_id = ? ORDER BY created_at DESC, id DESC", me), q)) {
			JsonObject o = new JsonObject();
			o.addProperty("id", String.valueOf(n.get("id")));
			o.addProperty("type", (String) n.get("type"));
			o.addProperty("action", (String) n.get("action"));
			o.addProperty("targetId", (String) n.get("target_id"));
			JsonObject par = new JsonObject();
			par.addProperty("facebookId", (String) n.get("actor_id"));
			par.addProperty("userName", nz(n.get("user_name")));
			for (String[] k : new String[][] { { "isFollowing", "is_following" }, { "offerTitle", "offer_title" }, { "offerImg", "offer_img" }, { "cmntMsg", "cmnt_msg" } })
				if (n.get(k[1]) != null)
					par.addProperty(k[0], (String) n.get(k[1]));
			o.add("parameters", par);
			o.addProperty("createdTime", date((Timestamp) n.get("created_at")));
			o.addProperty("read", (Boolean) n.get("is_read"));
			o.addProperty("message", nz(n.get("message")));
			data.add(o);
		}
		JsonObject out = new JsonObject();
		out.addProperty("badge", count("SELECT COUNT(*) FROM sz_notification WHERE fb_id = ? AND seen = FALSE", me));
		out.add("data", data);
		return ok(out.toString());
	}

	// ---------------------------------------------------------------- settings

	private Reply settings(String me, boolean basic, Req q) throws SQLException {
		String[][] keys = basic
				? new String[][] { { "pushInteractionOffer", "push_interaction_offer" }, { "pushRegisterFriend", "push_register_friend" },
						{ "pushShareFollowedUser", "push_share_followed_user" }, { "pushFollowMe", "push_follow_me" } }
				: new String[][] { { "shareFacebook", "share_facebook" }, { "shareProfile", "share_profile" }, { "emailAnnouncements", "email_announcements" },
						{ "emailWeekly", "email_weekly" } };
		exec("MERGE INTO sz_setting(fb_id) KEY(fb_id) VALUES(?)", me);
		if (q.method.equals("POST")) {
			JsonObject body = parseObject(q.body);
			for (String[] k : keys)
				if (body.has(k[0]) && body.get(k[0]).isJsonPrimitive())
					exec("UPDATE sz_setting SET " + k[1] + " = ? WHERE fb_id = ?", body.get(k[0]).getAsBoolean(), me);
			return ok("{}");
		}
		Map<String, Object> r = rows("SELECT * FROM sz_setting WHERE fb_id = ?", me).get(0);
		JsonObject o = new JsonObject();
		o.addProperty("userId", "F" + me);
		for (String[] k : keys)
			o.addProperty(k[0], (Boolean) r.get(k[1]));
		return ok(o.toString());
	}

	// ---------------------------------------------------------------- shopping wall

	private static final String WALL_ACTIONS = "SELECT a.offer_id, a.fb_id, a.created_at, 'C' AS kind FROM sz_claim a JOIN sz_follow f ON f.followee = a.fb_id WHERE f.follower = ? "
			+ "UNION ALL SELECT a.offer_id, a.fb_id, a.created_at, 'L' FROM sz_like a JOIN sz_follow f ON f.followee = a.fb_id WHERE f.follower = ? "
			+ "UNION ALL SELECT a.offer_id, a.fb_id, a.created_at, 'S' FROM sz_share a JOIN sz_follow f ON f.followee = a.fb_id WHERE f.follower = ?";

	private long wallBadge(String me) throws SQLException {
		Timestamp seen = (Timestamp) value("SELECT wall_seen_at FROM sz_user WHERE fb_id = ?", me);
		return count("SELECT COUNT(*) FROM (" + WALL_ACTIONS + ") w WHERE w.created_at > ?", me, me, me, seen == null ? new Timestamp(0) : seen);
	}

	private Reply wall(Req q) throws SQLException {
		String me = q.me;
		Timestamp seen = (Timestamp) value("SELECT wall_seen_at FROM sz_user WHERE fb_id = ?", me);
		List<Map<String, Object>> items = page(rows("SELECT w.offer_id, MAX(w.created_at) AS last FROM (" + WALL_ACTIONS
				+ ") w GROUP BY w.offer_id ORDER BY last DESC, w.offer_id", me, me, me), q);
		JsonArray out = new JsonArray();
		for (Map<String, Object> it : items) {
			String offer = (String) it.get("offer_id");
			Map<String, Object> o = rows("SELECT * FROM sz_offer WHERE fb_id = ?", offer).get(0);
			JsonObject w = new JsonObject();
			w.addProperty("offerFbId", offer);
			w.addProperty("offerId", String.valueOf(o.get("id")));
			w.addProperty("offerTitle", nz(o.get("title")));
			w.addProperty("imageUrl", nz(o.get("image_url")));
			w.addProperty("storeFbId", nz(o.get("owner_id")));
			Timestamp last = (Timestamp) it.get("last");
			w.addProperty("creationDate", date(o.get("created_time") == null ? last : (Timestamp) o.get("created_time")));
			if (o.get("expire_time") != null)
				w.addProperty("offerExpirationDate", date((Timestamp) o.get("expire_time")));
			w.addProperty("lastUpdateDate", date(last));
			w.addProperty("read", seen != null && !last.after(seen));
			String[][] kinds = { { "C", "usersClaimedOffer", "followedClaimsCount" }, { "L", "usersLikedOffer", "followedLikesCount" },
					{ "S", "usersSharedOffer", "followedSharesCount" } };
			for (String[] k : kinds) {
				JsonArray users = new JsonArray();
				int extra = 0;
				for (Map<String, Object> a : rows("SELECT w.fb_id, MAX(w.created_at) AS at FROM (" + WALL_ACTIONS
						+ ") w WHERE w.offer_id = ? AND w.kind = ? GROUP BY w.fb_id ORDER BY at DESC, w.fb_id", me, me, me, offer, k[0])) {
					if (users.size() == 4) {
						extra++;
						continue;
					}
					String u = (String) a.get("fb_id");
					String[] n = name(u);
					JsonObject f = new JsonObject();
					f.addProperty("facebookId", u);
					f.addProperty("firstName", n[0]);
					f.addProperty("lastName", n[1]);
					users.add(f);
				}
				w.add(k[1], users);
				w.addProperty(k[2], extra);
			}
			out.add(w);
		}
		if (intq(q, "page", 1) == 1)
			exec("UPDATE sz_user SET wall_seen_at = ? WHERE fb_id = ?", now(), me);
		return ok(out.toString());
	}

	// ---------------------------------------------------------------- uploads (§10)

	private Reply upload(Req q) throws Exception {
		String me = q.me, p = q.path;
		exec("INSERT INTO sz_upload(fb_id, method, path, body, created_at) VALUES(?, ?, ?, ?, ?)", me, q.method, p, q.body, now());
		JsonElement body = q.body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(q.body);
		JsonArray list = body.isJsonArray() ? body.getAsJsonArray() : new JsonArray();
		if (p.equals("/utils/statistics") || p.equals("/utils/search/feed/locations")) {
			JsonObject o = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
			JsonObject geo = o.has("user-geo") && o.get("user-geo").isJsonObject() ? o.getAsJsonObject("user-geo") : o;
			Double lat = dblOf(geo, "lat"), lng = dblOf(geo, "lng");
			if (lat == null)
				lat = dblOf(geo, "latitude");
			if (lng == null)
				lng = dblOf(geo, "longitude");
			if (p.equals("/utils/statistics"))
				exec("INSERT INTO sz_statistics(fb_id, offers_count, lat, lng, created_at) VALUES(?, ?, ?, ?, ?)", me, intOf(o, "offers-count"), lat, lng, now());
			else if (lat != null && lng != null)
				exec("UPDATE sz_user SET lat = ?, lng = ? WHERE fb_id = ?", lat, lng, me);
		} else if (p.equals("/utils/places-offers")) {
			for (JsonElement e : list) {
				String page = text(e.getAsJsonObject(), "facebook_id");
				Timestamp until = parseDate(text(e.getAsJsonObject(), "offerExpiryDate"));
				if (page == null)
					continue;
				exec("INSERT INTO sz_places_offers(fb_id, page_id, offer_expiry, created_at) VALUES(?, ?, ?, ?)", me, page, until, now());
				ensureStore(page);
				if (count("SELECT COUNT(*) FROM sz_store WHERE page_id = ?", page) == 0)
					exec("INSERT INTO sz_store(page_id) VALUES(?)", page);
				exec("UPDATE sz_store SET offers_until = ? WHERE page_id = ?", until, page);
			}
		} else if (p.equals("/utils/facebook/claims") || p.equals("/utils/fb/offers/liked/pages")) {
			for (JsonElement e : list) {
				String id = text(e.getAsJsonObject(), "facebookId");
				upsertOffer(id, e.getAsJsonObject());
				if (id != null && p.equals("/utils/facebook/claims") && count("SELECT COUNT(*) FROM sz_claim WHERE fb_id = ? AND offer_id = ?", me, id) == 0)
					exec("INSERT INTO sz_claim(fb_id, offer_id, created_at, from_facebook) VALUES(?, ?, ?, TRUE)", me, id, now());
			}
		} else if (p.equals("/utils/fb/offers/friends/stream")) {
			for (JsonElement e : list) {
				JsonObject fo = e.getAsJsonObject();
				JsonObject user = fo.has("user") && fo.get("user").isJsonObject() ? fo.getAsJsonObject("user") : new JsonObject();
				String friend = text(user, "facebookId");
				if (friend == null)
					continue;
				friend = norm(friend);
				exec("MERGE INTO sz_person(fb_id, first_name, last_name) KEY(fb_id) VALUES(?, ?, ?)", friend, text(user, "firstName"), text(user, "lastName"));
				if (fo.has("streamOfferMessages") && fo.get("streamOfferMessages").isJsonArray())
					for (JsonElement m : fo.getAsJsonArray("streamOfferMessages")) {
						JsonObject mo = m.getAsJsonObject();
						JsonObject offer = mo.has("offerMessage") && mo.get("offerMessage").isJsonObject() ? mo.getAsJsonObject("offerMessage") : new JsonObject();
						String id = text(offer, "facebookId");
						upsertOffer(id, offer);
						exec("INSERT INTO sz_friend_stream(fb_id, friend_id, offer_id, action_date, created_at) VALUES(?, ?, ?, ?, ?)", me, friend, id,
								parseDate(text(mo, "actionDate")), now());
					}
			}
		} else if (p.equals("/utils/places")) {
			for (JsonElement e : list)
				upsertStore(e.getAsJsonObject());
		} else
			return new Reply(404, JSON, "{}");
		return new Reply(204, JSON, "");
	}

	// ---------------------------------------------------------------- seed import

	/** Copies the Facebook-side seed pages (with their place coordinates) and offers into the backend's catalogue. */
	static void importSeed(Connection db) throws SQLException {
		importStores(db, null);
		importOffers(db, null);
	}

	private static void importStores(Connection db, Long only) throws SQLException {
		String sql = "SELECT p.page_id, p.parent_page, p.name, p.type, p.phone, p.description, p.fan_count, p.checkins, CAST(p.location AS VARCHAR) AS loc, "
				+ "pl.latitude, pl.longitude FROM page p LEFT JOIN place pl ON pl.page_id = p.page_id" + (only == null ? "" : " WHERE p.page_id = ?");
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			if (only != null)
				ps.setLong(1, only);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					JsonObject l = new JsonObject();
					String loc = rs.getString("loc");
					if (loc != null) {
						JsonElement e = JsonParser.parseString(loc);
						if (e.isJsonPrimitive())
							e = JsonParser.parseString(e.getAsString());
						if (e.isJsonObject())
							l = e.getAsJsonObject();
					}
					Double lat = dblOf(l, "latitude"), lng = dblOf(l, "longitude");
					if (lat == null && rs.getObject("latitude") != null) {
						lat = rs.getDouble("latitude");
						lng = rs.getDouble("longitude");
					}
					Object parent = rs.getObject("parent_page");
					exec(db, "INSERT INTO sz_store(page_id, parent_id, name, type, category, phone, description, likes, checkins, street, city, state, country, zip, latitude, longitude) "
							+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", rs.getString("page_id"), parent == null ? null : parent.toString(),
							rs.getString("name"), rs.getString("type"), rs.getString("type"), rs.getString("phone"), rs.getString("description"),
							rs.getLong("fan_count"), rs.getLong("checkins"), text(l, "street"), text(l, "city"), text(l, "state"), text(l, "country"),
							text(l, "zip"), lat, lng);
				}
			}
		}
	}

	private static void importOffers(Connection db, Long only) throws SQLException {
		String sql = "SELECT id, owner_id, title, terms, image_url, created_time, expiration_time, claim_limit FROM offer" + (only == null ? "" : " WHERE id = ?");
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			if (only != null)
				ps.setLong(1, only);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					exec(db, "INSERT INTO sz_offer(fb_id, owner_id, title, terms, image_url, created_time, expire_time, claim_limit) VALUES(?, ?, ?, ?, ?, ?, ?, ?)",
							rs.getString("id"), rs.getString("owner_id"), rs.getString("title"), rs.getString("terms"), rs.getString("image_url"),
							new Timestamp(rs.getLong("created_time") * 1000), rs.getObject("expiration_time") == null ? null : new Timestamp(rs.getLong("expiration_time") * 1000),
							rs.getLong("claim_limit"));
			}
		}
	}

	// ---------------------------------------------------------------- helpers

	private static List<String> xmlAttributes(String xml, String element, String attribute) throws Exception {
		List<String> out = new ArrayList<String>();
		if (xml == null || xml.trim().isEmpty())
			return out;
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
		NodeList nodes = doc.getElementsByTagName(element);
		for (int i = 0; i < nodes.getLength(); i++) {
			String v = ((Element) nodes.item(i)).getAttribute(attribute);
			if (!v.isEmpty())
				out.add(v);
		}
		return out;
	}

	private static <T> List<T> page(List<T> all, Req q) {
		int page = Math.max(1, intq(q, "page", 1)), limit = Math.max(1, intq(q, "limit", 20));
		long from = (long) (page - 1) * limit;
		if (from >= all.size())
			return new ArrayList<T>();
		return all.subList((int) from, (int) Math.min(all.size(), from + limit));
	}

	private static int intq(Req q, String k, int def) {
		try {
			return Integer.parseInt(q.query.get(k).trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static double dbl(Req q, String k) {
		try {
			return Double.parseDouble(q.query.get(k).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double r1 = Math.toRadians(lat1), r2 = Math.toRadians(lat2);
		double dl = r2 - r1, dn = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dl / 2) * Math.sin(dl / 2) + Math.cos(r1) * Math.cos(r2) * Math.sin(dn / 2) * Math.sin(dn / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String norm(String id) {
		id = id.trim();
		return id.startsWith("F") ? id.substring(1) : id;
	}

	private static String nz(Object o) {
		return o == null ? "" : o.toString();
	}

	private static String esc(Object o) {
		return nz(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String json(String key, String value) {
		JsonObject o = new JsonObject();
		o.addProperty(key, value);
		return o.toString();
	}

	private static Reply ok(String body) {
		return new Reply(200, JSON, body);
	}

	private static JsonObject parseObject(String body) {
		try {
			JsonElement e = JsonParser.parseString(body);
			return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
		} catch (Exception e) {
			return new JsonObject();
		}
	}

	/** A non-empty string value of the key, else null. */
	private static String text(JsonObject o, String k) {
		if (o == null || !o.has(k) || !o.get(k).isJsonPrimitive())
			return null;
		String s = o.get(k).getAsString();
		return s.isEmpty() ? null : s;
	}

	private static Integer intOf(JsonObject o, String k) {
		try {
			return o.get(k).getAsInt();
		} catch (Exception e) {
			return null;
		}
	}

	private static Double dblOf(JsonObject o, String k) {
		try {
			return o.get(k).getAsDouble();
		} catch (Exception e) {
			return null;
		}
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	private static String date(Timestamp t) {
		return format().format(new Date(t.getTime()));
	}

	private static Timestamp parseDate(String s) {
		if (s == null)
			return null;
		try {
			return new Timestamp(format().parse(s).getTime());
		} catch (Exception e) {
			return null;
		}
	}

	private static String since(Timestamp t) {
		long min = (System.currentTimeMillis() - t.getTime()) / 60000;
		return min < 60 ? min + " minutes ago" : min < 1440 ? (min / 60) + " hours ago" : (min / 1440) + " days ago";
	}

	/** Now, a millisecond later than the last value handed out, so actions keep their order. */
	private long last;

	private Timestamp now() {
		last = Math.max(System.currentTimeMillis(), last + 1);
		return new Timestamp(last);
	}

	private List<Map<String, Object>> rows(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(server.db(), sql, args); ResultSet rs = ps.executeQuery()) {
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> r = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++)
					r.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
				out.add(r);
			}
			return out;
		}
	}

	private Object value(String sql, Object... args) throws SQLException {
		List<Map<String, Object>> rs = rows(sql, args);
		return rs.isEmpty() ? null : rs.get(0).values().iterator().next();
	}

	private String str(String sql, Object... args) throws SQLException {
		Object v = value(sql, args);
		return v == null ? null : v.toString();
	}

	private long count(String sql, Object... args) throws SQLException {
		return ((Number) value(sql, args)).longValue();
	}

	private int exec(String sql, Object... args) throws SQLException {
		return exec(server.db(), sql, args);
	}

	private static int exec(Connection db, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(db, sql, args)) {
			return ps.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection db, String sql, Object... args) throws SQLException {
		PreparedStatement ps = db.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		return ps;
	}
}
