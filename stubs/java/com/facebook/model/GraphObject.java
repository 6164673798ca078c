/*
 * Stand-in for the Facebook Android SDK 3.x: GraphObject, a view of a Graph JSON object, with its
 * Factory. The objects the Factory makes are also GraphUsers, so Response.getGraphObjectAs can
 * cast them.
 */
package com.facebook.model;

import org.json.JSONException;
import org.json.JSONObject;

public interface GraphObject {

	JSONObject getInnerJSONObject();

	Object getProperty(String propertyName);

	void setProperty(String propertyName, Object propertyValue);

	final class Factory {

		private Factory() {
		}

		public static GraphObject create() {
			return create(new JSONObject());
		}

		public static GraphObject create(JSONObject json) {
			// The SDK's Factory.create gives a proxy that implements only GraphObject and needs
			// cast() to become a GraphUser. Here the object is already a GraphUser.
			return new JsonGraphUser(json);
		}

		private static final class JsonGraphUser implements GraphUser {
			private final JSONObject json;

			JsonGraphUser(JSONObject json) {
				this.json = json;
			}

			@Override
			public JSONObject getInnerJSONObject() {
				return json;
			}

			@Override
			public Object getProperty(String propertyName) {
				Object value = json.opt(propertyName);
				return value == JSONObject.NULL ? null : value;
			}

			@Override
			public void setProperty(String propertyName, Object propertyValue) {
				try {
					json.put(propertyName, propertyValue);
				} catch (JSONException e) {
					throw new IllegalArgumentException(e);
				}
			}

			private String text(String propertyName) {
				Object value = getProperty(propertyName);
				return value == null ? null : value.toString();
			}

			@Override
			public String getId() {
				return text("id");
			}

			@Override
			public String getName() {
				return text("name");
			}

			@Override
			public String getFirstName() {
				return text("first_name");
			}

			@Override
			public String getLastName() {
				return text("last_name");
			}

			@Override
			public String getLink() {
				return text("link");
			}

			@Override
			public String toString() {
				return "GraphObject{" + json + "}";
			}
		}
	}
}
