/*
 * ImageWorker calls saveDrawable with each drawable it shows, on the main thread.
 */
package com.selletra.android.utils;

import android.graphics.drawable.Drawable;

/**
 * Keeps the drawable the image loader made for it, so the next bind can show it directly.
 */
public interface ProcessedImagesHolder {

	public void saveDrawable(Drawable d);

	public Drawable getDrawable();
}
