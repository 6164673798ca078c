/*
 * Gson can build it, but it holds no fields, so every parsed item is empty.
 */
package com.selletra.android.data.models;

/**
 * Item of the older /feed shopping wall list (GsonResponseParser.parseFeedItemsData). The live
 * wall uses PinShoppingWallItem; nothing reads a field of this one.
 */
public class ShoppingWallItem {

	public ShoppingWallItem(){
	}
}
