/*
 * Holds static helpers only; LocationFormatter joins address parts into one line.
 */
package com.selletra.android.utils;

import com.selletra.android.data.models.FacebookPageLocation;

/**
 * Text formats of model values.
 */
public class Formatters {

	public static class LocationFormatter {

		/**
		 * One-line address: street, city, state, zip and country, skipping empty parts; "" for no
		 * location.
		 */
		public static String formatAddress(FacebookPageLocation location) {
			StringBuilder address = new StringBuilder();
			if (location == null)
				return "";
			for (String part : new String[] { location.getStreet(), location.getCity(),
					location.getState(), location.getZip(), location.getCountry() }) {
				// Parts are trimmed, blank ones are dropped, and a comma goes only between kept
				// parts: "A", " B", "", "C" gives "A, B, C".
				if (part != null && part.trim().length() > 0) {
					if (address.length() > 0)
						address.append(", ");
					address.append(part.trim());
				}
			}
			return address.toString();
		}
	}
}
