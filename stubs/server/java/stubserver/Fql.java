/*
 * Maps FQL text onto a single H2 SELECT and supplies the Java functions such a query calls, with
 * the caller's uid held in a static field that the request handler sets before each query. toSql
 * hides quoted literals behind numbered marks, rewrites now(), trailing IN-list commas,
 * one-argument contains(), JSON field paths and two-column IN subqueries, and then puts the
 * literals back as SQL strings.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Replacement of the Facebook Graph server for tests and local runs: FQL on H2. Holds the functions
 * seed.sql registers as aliases (me(), fql_now(), distance(), strpos(), strlen(), contains(),
 * fql_json()) and turns an FQL text into one H2 SELECT (now(), "..." literals, \' escapes,
 * col.field on JSON columns, the two-column IN subquery, a trailing comma in an IN list,
 * one-argument CONTAINS()).
 */
public class Fql {

	/** uid of the caller of the running request (requests run one at a time). */
	static volatile long uid;

	private static final char MARK = '\uE000';
	private static final Pattern LITERAL_MARK = Pattern.compile(MARK + "(\\d+)" + MARK);
	private static final Pattern NOW = Pattern.compile("(?i)\\bnow\\s*\\(\\s*\\)");
	private static final Pattern TRAILING_COMMA = Pattern.compile(",\\s*\\)");
	private static final Pattern CONTAINS_ONE = Pattern.compile("(?i)\\bcontains\\s*\\(\\s*(" + MARK + "\\d+" + MARK + ")\\s*\\)");
	private static final Pattern JSON_PATH = Pattern.compile("(?i)\\b(attachment|likes|location|pic_cover)\\.(\\w+)\\b");
	private static final Pattern FROM = Pattern.compile("(?i)\\bFROM\\b");
	private static final Pattern IN_TWO = Pattern.compile("(?i)\\bIN\\s*\\(\\s*SELECT\\s+(\\w+)\\s*,\\s*(\\w+)\\s+FROM\\b");

	public static long me() {
		return uid;
	}

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** Metres between two points (haversine). */
	public static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	public static int strpos(String haystack, String needle) {
		return haystack == null || needle == null ? -1 : haystack.indexOf(needle);
	}

	public static int strlen(String s) {
		return s == null ? 0 : s.length();
	}

	public static boolean contains(String haystack, String keyword) {
		return haystack != null && keyword != null && haystack.toLowerCase().contains(keyword.toLowerCase());
	}

	/** One key of a JSON object text: scalars as text, objects/arrays as JSON text, else NULL. */
	public static String json(String json, String key) {
		if (json == null)
			return null;
		JsonElement e = JsonParser.parseString(json);
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString())
			e = JsonParser.parseString(e.getAsString());
		if (!e.isJsonObject())
			return null;
		JsonElement v = ((JsonObject) e).get(key);
		if (v == null || v.isJsonNull())
			return null;
		return v.isJsonPrimitive() ? v.getAsString() : v.toString();
	}

	/** The H2 SELECT for an FQL text; IllegalArgumentException when it is not one FQL SELECT. */
	static String toSql(String fql) {
		// Any SELECT that H2 can run is accepted here, whereas real FQL rejected a query whose
		// WHERE clause did not filter on an indexable column of its table.
		if (fql == null || fql.trim().isEmpty())
			throw new IllegalArgumentException("Empty query");
		List<String> literals = new ArrayList<String>();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < fql.length(); i++) {
			char c = fql.charAt(i);
			if (c != '\'' && c != '"') {
				if (c == MARK)
					throw new IllegalArgumentException("Bad character");
				s.append(c);
				continue;
			}
			StringBuilder lit = new StringBuilder();
			int j = i + 1;
			for (;; j++) {
				if (j >= fql.length())
					throw new IllegalArgumentException("Unterminated string literal");
				char d = fql.charAt(j);
				if (d == '\\' && j + 1 < fql.length()) {
					lit.append(fql.charAt(++j));
				} else if (d == c && j + 1 < fql.length() && fql.charAt(j + 1) == c) {
					lit.append(c);
					j++;
				} else if (d == c) {
					break;
				} else {
					lit.append(d);
				}
			}
			i = j;
			s.append(MARK).append(literals.size()).append(MARK);
			literals.add("'" + lit.toString().replace("'", "''") + "'");
		}
		String q = s.toString().trim();
		if (q.indexOf(';') >= 0 || !q.regionMatches(true, 0, "SELECT", 0, 6))
			throw new IllegalArgumentException("Only one SELECT is accepted");
		q = NOW.matcher(q).replaceAll("fql_now()");
		q = TRAILING_COMMA.matcher(q).replaceAll(")");
		q = CONTAINS_ONE.matcher(q).replaceAll("contains(name, $1)");
		q = jsonPaths(q);
		q = twoColumnIn(q);
		Matcher m = LITERAL_MARK.matcher(q);
		StringBuffer out = new StringBuffer();
		while (m.find())
			m.appendReplacement(out, Matcher.quoteReplacement(literals.get(Integer.parseInt(m.group(1)))));
		m.appendTail(out);
		return out.toString();
	}

	/** col.field -> fql_json(col,'field'), named "col.field" in the select list. */
	private static String jsonPaths(String q) {
		Matcher from = FROM.matcher(q);
		int selectEnd = from.find() ? from.start() : q.length();
		Matcher m = JSON_PATH.matcher(q);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String call = "fql_json(" + m.group(1) + ", '" + m.group(2) + "')";
			if (m.start() < selectEnd)
				call += " AS \"" + m.group(1).toLowerCase() + "." + m.group(2).toLowerCase() + "\"";
			m.appendReplacement(out, Matcher.quoteReplacement(call));
		}
		m.appendTail(out);
		return out.toString();
	}

	/** x IN (SELECT a, b FROM t) -> x IN (SELECT a FROM t UNION SELECT b FROM t) */
	private static String twoColumnIn(String q) {
		Matcher m;
		while ((m = IN_TWO.matcher(q)).find()) {
			int open = q.indexOf('(', m.start());
			int close = closing(q, open);
			String tail = q.substring(m.end(), close);
			q = q.substring(0, m.start()) + "IN (SELECT " + m.group(1) + " FROM" + tail + " UNION SELECT " + m.group(2)
					+ " FROM" + tail + q.substring(close);
		}
		return q;
	}

	private static int closing(String q, int open) {
		int depth = 0;
		for (int i = open; i < q.length(); i++) {
			if (q.charAt(i) == '(')
				depth++;
			else if (q.charAt(i) == ')' && --depth == 0)
				return i;
		}
		throw new IllegalArgumentException("Unbalanced parentheses");
	}
}
