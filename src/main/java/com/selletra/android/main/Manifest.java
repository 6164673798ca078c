/*
 * Groups the permission name strings as constants under Manifest.permission, so code can refer to
 * them by name.
 */
package com.selletra.android.main;

/** Permission names declared by the application. */
@SuppressWarnings("all")
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.selletra.android.main.permission.C2D_MESSAGE";
	    public static final String MAPS_RECEIVE="com.example.mapdemo.permission.MAPS_RECEIVE";
	}
}
