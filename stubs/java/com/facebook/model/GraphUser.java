/*
 * Stand-in for the Facebook Android SDK 3.x: GraphUser, the fields of a Graph user object the app
 * reads ("id", "name", "first_name", "last_name", "link"; others through getProperty).
 */
package com.facebook.model;

/**
 * The SDK's GraphUser also has setters and more fields.
 */
public interface GraphUser extends GraphObject {

	String getId();

	String getName();

	String getFirstName();

	String getLastName();

	String getLink();
}
