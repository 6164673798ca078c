/*
 * Routes each HTTP request by its path segments to one handler method, which reads or writes the
 * H2 tables through the connection the ReplacementServer holds and turns the result into
 * Graph-shaped JSON. The caller's uid is looked up from the access token and also stored in
 * Fql.uid, so that me() in FQL sees it. List edges fetch one row more than the limit, so that
 * paged can tell whether to add a next link. Every failure becomes a JSON error object with an
 * HTTP status and a Graph error code.
 */
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Replacement of the Facebook Graph server for tests and local runs: answers the Graph paths the
 * app sends (me, me/friends, me/permissions, /{id} with fields, {id}/picture, search?type=place,
 * {id}/comments GET and POST, me/feed POST, me/apprequests POST, /fql?q= and the legacy
 * ?method=fql.query form) from the H2 tables of seed.sql. The caller is the user of the
 * access_token parameter. Scalars go out as JSON strings.
 */
public class GraphApi implements HttpHandler {

	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	private final ReplacementServer server;

	public GraphApi(ReplacementServer server) {
		this.server = server;
	}

	/** A Graph error answer. */
	static class GraphError extends Exception {
		final int status, code;

		GraphError(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = params(ex);
			String path = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
			path = path.replaceAll("^/+|/+$", "");
			String[] seg = path.isEmpty() ? new String[0] : path.split("/");
			// The picture path is handled before the token check, so it needs no access token, and
			// it answers status 200 with a generated PNG; by default the real Graph picture edge
			// redirects to the stored image instead.
			if (seg.length == 2 && seg[1].equals("picture")) {
				send(ex, 200, "image/png", picture(seg[0]));
				return;
			}
			long uid = caller(p.get("access_token"));
			Fql.uid = uid;
			boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod())
					&& !"GET".equalsIgnoreCase(ex.getRequestHeaders().getFirst("X-HTTP-Method-Override"));
			String id = seg.length == 0 ? null : seg[0].equals("me") ? String.valueOf(uid) : seg[0];
			JsonElement out;
			if (seg.length == 0 && "fql.query".equals(p.get("method")))
				out = fql(p.get("query"));
			else if (seg.length == 1 && id.equals("fql"))
				out = data(fql(p.get("q")));
			else if (seg.length == 1 && id.equals("search"))
				out = search(p);
			else if (seg.length == 1 && !post)
				out = node(id, p.get("fields"), uid);
			else if (seg.length == 2 && seg[1].equals("friends") && !post)
				out = friends(id);
			else if (seg.length == 2 && seg[1].equals("permissions") && !post)
				out = permissions(id);
			else if (seg.length == 2 && seg[1].equals("comments"))
				out = post ? addComment(id, uid, p.get("message")) : comments(id, p);
			else if (seg.length == 2 && seg[1].equals("feed") && post)
				out = feed(uid, p);
			else if (seg.length == 2 && seg[1].equals("apprequests") && post)
				out = appRequest(uid, p);
			else
				throw new GraphError(400, 2500, "Unknown path components: /" + path);
			send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
		} catch (GraphError e) {
			error(ex, e.status, e.code, e.getMessage());
		} catch (SQLException e) {
			error(ex, 500, 1, "An unknown error has occurred: " + e.getMessage());
		} catch (RuntimeException e) {
			error(ex, 500, 1, "An unknown error has occurred: " + e);
		}
	}

	private long caller(String token) throws SQLException, GraphError {
		if (token != null) {
			try (PreparedStatement st = db().prepareStatement("SELECT uid FROM access_token WHERE token = ?")) {
				st.setString(1, token);
				try (ResultSet rs = st.executeQuery()) {
					if (rs.next())
						return rs.getLong(1);
				}
			}
		}
		throw new GraphError(400, 190, token == null ? "An active access token must be used to query information about the current user."
				: "Invalid OAuth access token.");
	}

	/** FQL rows as a JSON array: labels lower-case, a.b nested, JSON columns embedded, scalars as strings. */
	private JsonArray fql(String q) throws GraphError {
		if (q == null)
			throw new GraphError(400, 601, "(#601) Parser error: no query");
		String sql;
		try {
			sql = Fql.toSql(q);
		} catch (IllegalArgumentException e) {
			throw new GraphError(400, 601, "(#601) Parser error: " + e.getMessage());
		}
		try (Statement st = db().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			ResultSetMetaData md = rs.getMetaData();
			JsonArray rows = new JsonArray();
			while (rs.next()) {
				JsonObject row = new JsonObject();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String label = md.getColumnLabel(i).toLowerCase();
					String v = rs.getString(i);
					JsonElement value = v == null ? JsonNull.INSTANCE
							: md.getColumnType(i) == Types.OTHER && "JSON".equalsIgnoreCase(md.getColumnTypeName(i))
									? JsonParser.parseString(v) : new JsonPrimitive(v);
					JsonObject target = row;
					int dot = label.indexOf('.');
					if (dot > 0) {
						String outer = label.substring(0, dot);
						if (!row.has(outer) || !row.get(outer).isJsonObject())
							row.add(outer, new JsonObject());
						target = row.getAsJsonObject(outer);
						label = label.substring(dot + 1);
					}
					target.add(label, value);
				}
				rows.add(row);
			}
			return rows;
		} catch (SQLException e) {
			throw new GraphError(400, 601, "(#601) Parser error: " + e.getMessage().split("\n")[0]);
		}
	}

	private JsonElement node(String id, String fields, long uid) throws SQLException, GraphError {
		JsonObject o = userJson(id, uid);
		if (o == null)
			o = pageJson(id);
		if (o == null)
			throw new GraphError(404, 803, "(#803) Some of the aliases you requested do not exist: " + id);
		return pick(o, fields);
	}

	private JsonObject userJson(String id, long uid) throws SQLException {
		try (PreparedStatement st = db().prepareStatement(
				"SELECT uid, name, first_name, last_name, email, link FROM user WHERE CAST(uid AS VARCHAR) = ?")) {
			st.setString(1, id);
			try (ResultSet rs = st.executeQuery()) {
				if (!rs.next())
					return null;
				JsonObject o = new JsonObject();
				o.addProperty("id", rs.getString("uid"));
				o.addProperty("name", rs.getString("name"));
				o.addProperty("first_name", rs.getString("first_name"));
				o.addProperty("last_name", rs.getString("last_name"));
				if (rs.getLong("uid") == uid)
					o.addProperty("email", rs.getString("email"));
				o.addProperty("link", rs.getString("link"));
				return o;
			}
		}
	}

	private JsonObject pageJson(String id) throws SQLException {
		try (PreparedStatement st = db().prepareStatement("SELECT page_id, parent_page, name, type, fan_count, phone, checkins,"
				+ " description, location, pic_cover FROM page WHERE CAST(page_id AS VARCHAR) = ?")) {
			st.setString(1, id);
			try (ResultSet rs = st.executeQuery()) {
				if (!rs.next())
					return null;
				JsonObject o = new JsonObject();
				o.addProperty("id", rs.getString("page_id"));
				o.addProperty("name", rs.getString("name"));
				o.addProperty("category", rs.getString("type"));
				if (rs.getString("parent_page") != null) {
					JsonObject parent = new JsonObject();
					parent.addProperty("id", rs.getString("parent_page"));
					o.add("parent_page", parent);
				}
				if (rs.getString("location") != null)
					o.add("location", JsonParser.parseString(rs.getString("location")));
				o.addProperty("phone", rs.getString("phone"));
				o.addProperty("checkins", rs.getString("checkins"));
				o.addProperty("likes", rs.getString("fan_count"));
				o.addProperty("fan_count", rs.getString("fan_count"));
				o.addProperty("description", rs.getString("description"));
				JsonObject url = new JsonObject();
				url.addProperty("url", server.graphUrl() + "/" + rs.getString("page_id") + "/picture");
				url.addProperty("is_silhouette", false);
				JsonObject picture = new JsonObject();
				picture.add("data", url);
				o.add("picture", picture);
				if (rs.getString("pic_cover") != null)
					o.add("cover", JsonParser.parseString(rs.getString("pic_cover")));
				return o;
			}
		}
	}

	/** Keeps id and the top-level names of a Graph fields list (parent_page.id, from.fields(...), ...). */
	private static JsonObject pick(JsonObject o, String fields) {
		// Only top-level names are kept, so a nested selection such as from.fields(name) or
		// parent_page.id returns the whole nested value, whereas the real Graph returns just the
		// requested subfields.
		if (fields == null || fields.trim().isEmpty())
			return o;
		Set<String> names = new HashSet<String>();
		int depth = 0, start = 0;
		for (int i = 0; i <= fields.length(); i++) {
			char c = i < fields.length() ? fields.charAt(i) : ',';
			if (c == '(' || c == '{')
				depth++;
			else if (c == ')' || c == '}')
				depth--;
			else if (c == ',' && depth == 0) {
				names.add(fields.substring(start, i).trim().split("[.({]")[0]);
				start = i + 1;
			}
		}
		JsonObject out = new JsonObject();
		for (Map.Entry<String, JsonElement> e : o.entrySet())
			if (e.getKey().equals("id") || names.contains(e.getKey()))
				out.add(e.getKey(), e.getValue());
		return out;
	}

	private JsonElement friends(String id) throws SQLException {
		JsonArray list = new JsonArray();
		try (PreparedStatement st = db().prepareStatement("SELECT u.uid, u.name FROM friend f JOIN user u ON u.uid = f.uid2"
				+ " WHERE CAST(f.uid1 AS VARCHAR) = ? ORDER BY u.name")) {
			st.setString(1, id);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					JsonObject o = new JsonObject();
					o.addProperty("id", rs.getString(1));
					o.addProperty("name", rs.getString(2));
					list.add(o);
				}
			}
		}
		return data(list);
	}

	/** Graph v1.0 shape: {"data":[{"installed":1,"basic_info":1,...}]} */
	private JsonElement permissions(String id) throws SQLException {
		JsonObject o = new JsonObject();
		try (PreparedStatement st = db().prepareStatement("SELECT name FROM permission WHERE CAST(uid AS VARCHAR) = ? ORDER BY name")) {
			st.setString(1, id);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next())
					o.addProperty(rs.getString(1), 1);
			}
		}
		JsonArray list = new JsonArray();
		list.add(o);
		return data(list);
	}

	/** search?type=place: places within distance metres of center whose name holds q, nearest first. */
	private JsonElement search(Map<String, String> p) throws SQLException, GraphError {
		if (!"place".equals(p.get("type")))
			throw new GraphError(400, 100, "(#100) Unsupported search type: " + p.get("type"));
		int limit = number(p, "limit", 25), offset = number(p, "offset", 0);
		List<Object> values = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT page_id FROM place WHERE 1 = 1");
		String q = p.get("q");
		if (q != null && !q.trim().isEmpty()) {
			sql.append(" AND LOCATE(?, LOWER(name)) > 0");
			values.add(q.trim().toLowerCase());
		}
		String order = "page_id";
		String center = p.get("center");
		if (center != null) {
			String[] c = center.split(",");
			double lat, lng;
			try {
				lat = Double.parseDouble(c[0].trim());
				lng = Double.parseDouble(c[1].trim());
			} catch (RuntimeException e) {
				throw new GraphError(400, 100, "(#100) Invalid center: " + center);
			}
			if (p.get("distance") != null) {
				sql.append(" AND distance(latitude, longitude, ?, ?) <= ?");
				values.add(lat);
				values.add(lng);
				values.add(number(p, "distance", 0));
			}
			order = "distance(latitude, longitude, ?, ?), page_id";
			values.add(lat);
			values.add(lng);
		}
		sql.append(" ORDER BY ").append(order).append(" LIMIT ? OFFSET ?");
		values.add(limit + 1);
		values.add(offset);
		JsonArray list = new JsonArray();
		try (PreparedStatement st = db().prepareStatement(sql.toString())) {
			for (int i = 0; i < values.size(); i++)
				st.setObject(i + 1, values.get(i));
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					JsonObject page = pageJson(rs.getString(1));
					if (page != null)
						list.add(pick(page, p.get("fields")));
				}
			}
		}
		return paged(list, limit, offset, "search", p);
	}

	private JsonElement comments(String id, Map<String, String> p) throws SQLException, GraphError {
		int limit = number(p, "limit", 25), offset = number(p, "offset", 0);
		JsonArray list = new JsonArray();
		try (PreparedStatement st = db().prepareStatement("SELECT c.id, c.from_id, u.name, c.message, c.created_time"
				+ " FROM comment c LEFT JOIN user u ON u.uid = c.from_id WHERE c.object_id = ?"
				+ " ORDER BY c.created_time, c.id LIMIT ? OFFSET ?")) {
			st.setString(1, id);
			st.setInt(2, limit + 1);
			st.setInt(3, offset);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					JsonObject o = new JsonObject();
					o.addProperty("id", rs.getString(1));
					JsonObject from = new JsonObject();
					from.addProperty("id", rs.getString(2));
					from.addProperty("name", rs.getString(3));
					o.add("from", from);
					o.addProperty("message", rs.getString(4));
					o.addProperty("created_time", iso(rs.getLong(5)));
					// like_count is always "0" here; the real Graph reports the comment's actual
					// like count.
					o.addProperty("like_count", "0");
					list.add(o);
				}
			}
		}
		return paged(list, limit, offset, id + "/comments", p);
	}

	private JsonElement addComment(String id, long uid, String message) throws SQLException, GraphError {
		if (message == null || message.trim().isEmpty())
			throw new GraphError(400, 100, "(#100) Missing message or attachment");
		String commentId = id + "_" + nextId();
		try (PreparedStatement st = db().prepareStatement("INSERT INTO comment VALUES (?, ?, ?, ?, ?)")) {
			st.setString(1, commentId);
			st.setString(2, id);
			st.setLong(3, uid);
			st.setString(4, message);
			st.setLong(5, Fql.now());
			st.executeUpdate();
		}
		return idObject("id", commentId);
	}

	/** me/feed: a post by the caller, a check-in when place is given; the same message within a day is error 506. */
	private JsonElement feed(long uid, Map<String, String> p) throws SQLException, GraphError {
		String message = p.get("message"), place = p.get("place");
		if ((message == null || message.isEmpty()) && place == null)
			throw new GraphError(400, 100, "(#100) Missing message or attachment");
		long now = Fql.now();
		try (PreparedStatement st = db().prepareStatement(
				"SELECT COUNT(*) FROM stream WHERE source_id = ? AND message = ? AND created_time > ?")) {
			st.setLong(1, uid);
			st.setString(2, message);
			st.setLong(3, now - 86400);
			try (ResultSet rs = st.executeQuery()) {
				rs.next();
				if (rs.getInt(1) > 0)
					throw new GraphError(400, 506, "(#506) Duplicate status message");
			}
		}
		long seq = nextId();
		String postId = uid + "_" + seq;
		String description = null;
		Long pageId = null;
		if (place != null) {
			try (PreparedStatement st = db().prepareStatement("SELECT u.name, p.page_id, p.name FROM user u, page p"
					+ " WHERE u.uid = ? AND CAST(p.page_id AS VARCHAR) = ?")) {
				st.setLong(1, uid);
				st.setString(2, place);
				try (ResultSet rs = st.executeQuery()) {
					if (!rs.next())
						throw new GraphError(400, 100, "(#100) Invalid place: " + place);
					description = rs.getString(1) + " checked in at " + rs.getString(3) + ".";
					pageId = rs.getLong(2);
				}
			}
		}
		try (PreparedStatement st = db().prepareStatement(
				"INSERT INTO stream VALUES (?, ?, NULL, ?, ?, ?, NULL, JSON '{\"count\":\"0\"}')")) {
			st.setString(1, postId);
			st.setLong(2, uid);
			st.setLong(3, now);
			st.setString(4, message);
			st.setString(5, description);
			st.executeUpdate();
		}
		if (pageId != null) {
			try (PreparedStatement st = db().prepareStatement("INSERT INTO checkin VALUES (?, ?, ?, ?, ?, ?, ?)")) {
				st.setLong(1, seq);
				st.setString(2, postId);
				st.setLong(3, uid);
				st.setLong(4, pageId);
				st.setString(5, message);
				st.setString(6, p.get("center"));
				st.setLong(7, now);
				st.executeUpdate();
			}
			try (PreparedStatement st = db().prepareStatement("UPDATE page SET checkins = checkins + 1 WHERE page_id = ?")) {
				st.setLong(1, pageId);
				st.executeUpdate();
			}
		}
		return idObject("id", postId);
	}

	/** me/apprequests (the invite dialog): records the request and its recipients. */
	private JsonElement appRequest(long uid, Map<String, String> p) throws SQLException, GraphError {
		String to = p.get("to");
		if (to == null || to.trim().isEmpty())
			throw new GraphError(400, 100, "(#100) Param to must be a list of user ids");
		List<Long> ids = new ArrayList<Long>();
		try {
			for (String s : to.split(","))
				if (!s.trim().isEmpty() && !ids.contains(Long.valueOf(s.trim())))
					ids.add(Long.valueOf(s.trim()));
		} catch (NumberFormatException e) {
			throw new GraphError(400, 100, "(#100) Param to must be a list of user ids");
		}
		long requestId = nextId();
		try (PreparedStatement st = db().prepareStatement("INSERT INTO app_request VALUES (?, ?, ?, ?)")) {
			st.setLong(1, requestId);
			st.setLong(2, uid);
			st.setString(3, p.get("message"));
			st.setLong(4, Fql.now());
			st.executeUpdate();
		}
		JsonArray recipients = new JsonArray();
		try (PreparedStatement st = db().prepareStatement("INSERT INTO app_request_to VALUES (?, ?)")) {
			for (Long id : ids) {
				st.setLong(1, requestId);
				st.setLong(2, id);
				st.executeUpdate();
				recipients.add(String.valueOf(id));
			}
		}
		JsonObject o = idObject("request", String.valueOf(requestId));
		o.add("to", recipients);
		return o;
	}

	/** {"data":list} with a paging.next link when the query found one row more than limit. */
	private JsonObject paged(JsonArray list, int limit, int offset, String path, Map<String, String> p) {
		boolean more = list.size() > limit;
		if (more)
			list.remove(limit);
		JsonObject o = data(list);
		if (more) {
			Map<String, String> next = new LinkedHashMap<String, String>(p);
			next.put("offset", String.valueOf(offset + limit));
			StringBuilder url = new StringBuilder(server.graphUrl()).append('/').append(path);
			char sep = '?';
			for (Map.Entry<String, String> e : next.entrySet()) {
				url.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
				sep = '&';
			}
			JsonObject paging = new JsonObject();
			paging.addProperty("next", url.toString());
			o.add("paging", paging);
		}
		return o;
	}

	private static JsonObject data(JsonArray list) {
		JsonObject o = new JsonObject();
		o.add("data", list);
		return o;
	}

	private static JsonObject idObject(String key, String value) {
		JsonObject o = new JsonObject();
		o.addProperty(key, value);
		return o;
	}

	private static int number(Map<String, String> p, String name, int otherwise) throws GraphError {
		try {
			return p.get(name) == null ? otherwise : Math.max(0, Integer.parseInt(p.get(name).trim()));
		} catch (NumberFormatException e) {
			throw new GraphError(400, 100, "(#100) Invalid parameter " + name);
		}
	}

	private long nextId() throws SQLException {
		try (Statement st = db().createStatement(); ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR graph_id")) {
			rs.next();
			return rs.getLong(1);
		}
	}

	private static String iso(long seconds) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(seconds * 1000));
	}

	/** A small placeholder PNG: a square in a colour taken from the id, with the id written on it. */
	private static byte[] picture(String id) throws IOException {
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.5f, 0.85f));
		g.fillRect(0, 0, 100, 100);
		try {
			g.setColor(Color.BLACK);
			g.drawString(id, 8, 55);
		} catch (RuntimeException | Error e) {
			// no font on this machine: the plain square stays
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		return png.toByteArray();
	}

	private Connection db() {
		return server.db();
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), p);
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || type.startsWith("application/x-www-form-urlencoded"))
			parse(body, p);
		return p;
	}

	private static void parse(String text, Map<String, String> p) {
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			if (!key.isEmpty())
				p.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
		JsonObject e = new JsonObject();
		e.addProperty("message", message);
		// The type is always OAuthException here, whereas the real Graph also sends other types,
		// such as GraphMethodException, depending on the error.
		e.addProperty("type", "OAuthException");
		e.addProperty("code", code);
		JsonObject o = new JsonObject();
		o.add("error", e);
		send(ex, status, "application/json; charset=UTF-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
