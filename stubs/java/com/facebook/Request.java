/*
 * Stand-in for the Facebook Android SDK 3.x: Request, a Graph call over real HTTP to the Graph
 * base URL of the setting "facebook.graph.url" (Java system property), with the session's
 * access token unless the parameters hold one. GET sends {graph}/{path}?{params}; POST sends the
 * params form-encoded; a GET whose query is too long for a request line goes as a POST with the
 * header "X-HTTP-Method-Override: GET". The reply becomes a Response; a failed connection becomes
 * its error. Callbacks of executeAsync run on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Request {

	private static final int LONGEST_GET_QUERY = 8192;

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	public Request(Session session, String graphPath) {
		this(session, graphPath, null, null, null);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this(session, graphPath, parameters, httpMethod, null);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
		this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, null, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null)
					callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, null, new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null)
					callback.onCompleted(users(response), response);
			}
		});
	}

	public static Request newPostRequest(Session session, String graphPath, GraphObject graphObject, Callback callback) {
		Bundle params = new Bundle();
		if (graphObject != null) {
			JSONObject json = graphObject.getInnerJSONObject();
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				params.putString(key, String.valueOf(json.opt(key)));
			}
		}
		return new Request(session, graphPath, params, HttpMethod.POST, callback);
	}

	public static Response executeAndWait(Request request) {
		return request.executeAndWait();
	}

	public final Response executeAndWait() {
		Response response = send();
		if (callback != null)
			callback.onCompleted(response);
		return response;
	}

	/**
	 * Returns nothing in this stub and sends from a plain thread; the SDK's executeAsync returns
	 * the RequestAsyncTask it starts.
	 */
	public final void executeAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Response response = send();
				if (callback != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							callback.onCompleted(response);
						}
					});
				}
			}
		}, "facebook-request").start();
	}

	private static List<GraphUser> users(Response response) {
		JSONArray data = response.getGraphObject() == null ? null
				: response.getGraphObject().getInnerJSONObject().optJSONArray("data");
		if (data == null)
			return null;
		List<GraphUser> users = new ArrayList<GraphUser>();
		for (int i = 0; i < data.length(); i++) {
			JSONObject user = data.optJSONObject(i);
			if (user != null)
				users.add((GraphUser) GraphObject.Factory.create(user));
		}
		return users;
	}

	private String encodedParameters() throws IOException {
		Bundle params = new Bundle(parameters);
		if (!params.containsKey("access_token") && session != null && session.getAccessToken() != null)
			params.putString("access_token", session.getAccessToken());
		StringBuilder query = new StringBuilder();
		for (String key : params.keySet()) {
			Object value = params.get(key);
			if (value == null)
				continue;
			if (query.length() > 0)
				query.append('&');
			query.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
		}
		return query.toString();
	}

	private Response send() {
		HttpURLConnection connection = null;
		try {
			// This stub takes the Graph address from the system property facebook.graph.url and
			// reports a missing property as the Response error; the SDK sends to Facebook's own
			// Graph host.
			String base = System.getProperty("facebook.graph.url");
			if (base == null)
				throw new IOException("the setting facebook.graph.url is not set");
			if (base.endsWith("/"))
				base = base.substring(0, base.length() - 1);
			String path = graphPath == null ? "" : graphPath;
			while (path.startsWith("/"))
				path = path.substring(1);
			String query = encodedParameters();
			boolean post = httpMethod == HttpMethod.POST || query.length() > LONGEST_GET_QUERY;
			String url = base + "/" + path;
			if (!post && query.length() > 0)
				url += (path.contains("?") ? "&" : "?") + query;
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (post) {
				connection.setRequestMethod("POST");
				if (httpMethod != HttpMethod.POST)
					connection.setRequestProperty("X-HTTP-Method-Override", "GET");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;)
					body.write(buffer, 0, n);
				in.close();
			}
			return Response.fromReply(connection, status, body.toString("UTF-8"));
		} catch (Exception e) {
			return new Response(connection, -1, null,
					new FacebookRequestError(-1, e.getClass().getSimpleName(), e.getMessage()));
		}
	}
}
