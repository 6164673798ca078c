/*
 * Makes a new SimpleDateFormat on each call, since one instance can't be shared across threads;
 * the default locale and time zone apply.
 */
package com.selletra.android.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Display text of a date and time, e.g. "May 2, 2024 10:00 AM"; "" for no date.
 */
public class FormatDateTime {

	public static String formatDateTime(Date date) {
		if (date == null)
			return "";
		return new SimpleDateFormat("MMM d, yyyy h:mm a").format(date);
	}
}
