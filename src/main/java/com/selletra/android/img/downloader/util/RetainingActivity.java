/*
 * Declares methods to set, get and restore one retained object and to supply an ImagesDownloader.
 */
package com.selletra.android.img.downloader.util;

public interface RetainingActivity {
	public void restoreRetainedObject();
	public void setRetainedObject(Object retainedObject);
	public Object getRetainedObject();
	public ImagesDownloader getImagesDownloader();
}
