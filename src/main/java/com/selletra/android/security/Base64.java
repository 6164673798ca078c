/*
 * Returns standard Base64 text without line breaks, since NO_WRAP suppresses them.
 */
package com.selletra.android.security;

/**
 * Base64 text of bytes, on one line; hands on to android.util.Base64.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
