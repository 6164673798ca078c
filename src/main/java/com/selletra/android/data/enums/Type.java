/*
 * Five constants naming kinds of item; adding or reordering them shifts ordinal values.
 */
package com.selletra.android.data.enums;

public enum Type {
	USER, STORE, OFFER, UPGRADE, EXPIRING
}
