/*
 * distanceCalc applies the haversine formula on a sphere with a radius of 6371 km.
 * getDistanceString picks the unit system once per call, then gives the small-unit text, the
 * over-limit text or one decimal.
 */
package com.selletra.android.utils;

import android.content.Context;

import com.selletra.android.main.R;

/**
 * Great-circle distance between two points, in kilometres, and its display text. The text is in
 * miles/feet when R.string.distance_unit reads as R.string.distance_kilo_unit_us (e.g. both "mi"),
 * else in kilometres/metres: "350 m", "2.4 km", and distance_kilo_over_xx past 100 units.
 */
public class DistanceCalculation {

	private static final double EARTH_RADIUS_KM = 6371.0;
	private static final double KM_PER_MILE = 1.609344;
	private static final double MAX_UNITS = 100;

	/**
	 * For one degree of latitude along a meridian, a = sin²(0.008727) = 0.0000762, the angle is
	 * 0.017453 rad, and 6371 * 0.017453 = 111.2 km.
	 */
	public static double distanceCalc(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	public static String getDistanceString(double distance, Context context) {
		boolean us = context.getString(R.string.distance_unit).equals(
				context.getString(R.string.distance_kilo_unit_us));
		if (us) {
			// The limit of 100 counts in the display unit: 150 km is 93.2 miles, shown as 93.2
			// here but as the over text in kilometres.
			double miles = distance / KM_PER_MILE;
			// Below a tenth of a mile the text is in feet: 0.1 km is 0.0621 mi, and 0.0621 * 5280
			// = 328 ft.
			if (miles < 0.1)
				return Math.round(miles * 5280) + " " + context.getString(R.string.distance_basic_unit_us);
			if (miles > MAX_UNITS)
				return context.getString(R.string.distance_kilo_over_xx_us);
			return String.format("%.1f", miles) + " " + context.getString(R.string.distance_kilo_unit_us);
		}
		if (distance < 1)
			return Math.round(distance * 1000) + " " + context.getString(R.string.distance_basic_unit);
		if (distance > MAX_UNITS)
			return context.getString(R.string.distance_kilo_over_xx);
		return String.format("%.1f", distance) + " " + context.getString(R.string.distance_kilo_unit);
	}
}
