/*
 * Stand-in for the Facebook Android SDK 3.x: Response, the outcome of a Graph request. A JSON
 * object reply is the GraphObject; a top-level JSON array (the legacy fql.query reply) is
 * wrapped as {"data":[...]}, which is how the app reads lists; a reply {"error":{...}} or an HTTP
 * error status is the error, and then getGraphObject() is null.
 */
package com.facebook;

import com.facebook.model.GraphObject;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Response {

	private final HttpURLConnection connection;
	private final int status;
	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(HttpURLConnection connection, int status, GraphObject graphObject, FacebookRequestError error) {
		this.connection = connection;
		this.status = status;
		this.graphObject = graphObject;
		this.error = error;
	}

	static Response fromReply(HttpURLConnection connection, int status, String body) throws JSONException {
		String text = body.trim();
		JSONObject json = null;
		try {
			if (text.startsWith("["))
				json = new JSONObject().put("data", new JSONArray(text));
			else if (text.startsWith("{"))
				json = new JSONObject(text);
		} catch (JSONException e) {
			json = null;
		}
		JSONObject error = json == null ? null : json.optJSONObject("error");
		if (error != null)
			return new Response(connection, status, null, new FacebookRequestError(error.optInt("code", -1),
					error.optString("type", null), error.optString("message", null)));
		if (status >= 400)
			return new Response(connection, status, null, new FacebookRequestError(-1, "HTTP " + status, text));
		if (json == null)
			json = new JSONObject().put("FACEBOOK_NON_JSON_RESULT", text);
		return new Response(connection, status, GraphObject.Factory.create(json), null);
	}

	public final GraphObject getGraphObject() {
		return graphObject;
	}

	/**
	 * This stub casts the object it holds, so a type the object doesn't implement throws
	 * ClassCastException; the SDK wraps the same JSON as the requested type.
	 */
	public final <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
		return graphObject == null ? null : graphObjectClass.cast(graphObject);
	}

	public final FacebookRequestError getError() {
		return error;
	}

	public final HttpURLConnection getConnection() {
		return connection;
	}

	@Override
	public String toString() {
		return "{Response: responseCode: " + status + ", graphObject: " + graphObject + ", error: " + error + "}";
	}
}
