/*
 * Subclasses supply only processBitmap. loadImage checks the cache and then starts a
 * BitmapWorkerTask: its doInBackground downloads, optionally circles and caches the bitmap, and
 * its onPostExecute shows it if the view still waits for the same key. Without addImageCache
 * nothing is cached, so every call loads again. pendingViews links the main-thread steps.
 */
package com.selletra.android.img.downloader.util;

import java.util.Map;
import java.util.WeakHashMap;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.ProcessedImagesHolder;

/**
 * Loads an image from its URL into an ImageView off the main thread: the loading image shows
 * meanwhile, decoded bitmaps are kept in the ImageCache, and a view recycled for another URL
 * before its load ends keeps the newer one. A URL that can't be loaded leaves the loading image.
 */
public abstract class ImageWorker {

	/** Style of an image: CIRCLED_USER_PROFILE_IMAGE is cut to a circle, the others are shown as loaded. */
	public static enum ImageParams {
		CIRCLED_USER_PROFILE_IMAGE, DEFAULT_FACEBOOK_PAGE, DEFAULT_FACEBOOK_POST_IMAGE, DEFAULT_OFFER_IMAGE,
		DEFAULT_STATIC_MAP_IMAGE, DEFAULT_USER_PROFILE_IMAGE, INFO_FACEBOOK_PAGE, NOTIFICATIONS_ACTOR_IMAGE,
		NOTIFICATIONS_OFFER_IMAGE, SHOPPING_WALL_OFFER_IMAGE
	}

	protected Context context;
	private ImageCache imageCache;
	private int loadingImage;
	/** The key each ImageView waits for (main thread only). */
	private Map<ImageView, String> pendingViews = new WeakHashMap<ImageView, String>();

	protected ImageWorker(Context context) {
		this.context = context;
	}

	/**
	 * Downloads and decodes the image of the URL on a worker thread; null when it can't.
	 */
	protected abstract Bitmap processBitmap(String url);

	public void setLoadingImage(int resId) {
		loadingImage = resId;
	}

	/**
	 * Uses the ImageCache the activity retained from before a configuration change, or makes one
	 * from the params and has the activity retain it.
	 */
	public void addImageCache(Activity activity, ImageCache.ImageCacheParams cacheParams) {
		if (activity instanceof RetainingActivity) {
			RetainingActivity retainingActivity = (RetainingActivity) activity;
			if (retainingActivity.getRetainedObject() instanceof ImageCache) {
				imageCache = (ImageCache) retainingActivity.getRetainedObject();
				return;
			}
			imageCache = new ImageCache(cacheParams);
			retainingActivity.setRetainedObject(imageCache);
		} else
			imageCache = new ImageCache(cacheParams);
	}

	public void loadImage(String url, ImageView imageView, ImageParams params, ProcessedImagesHolder holder) {
		// The key is the style name, a colon and the URL, so the circled and plain versions of one
		// picture are cached apart.
		String key = params + ":" + url;
		Bitmap bitmap = imageCache != null ? imageCache.getBitmapFromMemCache(key) : null;
		if (bitmap != null) {
			// A cache hit drops the view's claim on any earlier load, so an older, slower task can
			// no longer replace this image.
			pendingViews.remove(imageView);
			showBitmap(imageView, bitmap, holder);
			return;
		}
		// The loading image covers whatever the recycled view showed before, both for an empty URL
		// and while a download runs.
		imageView.setImageResource(loadingImage);
		if (url == null || url.length() == 0) {
			// With nothing to load, dropping the claim stops a pending task from filling this view
			// later.
			pendingViews.remove(imageView);
			return;
		}
		// When a view asks again for the key it already waits on, no second task starts.
		if (key.equals(pendingViews.get(imageView)))
			return;
		// The claim is recorded before the task starts; a later call for another key overwrites it
		// and so voids this task's result.
		pendingViews.put(imageView, key);
		new BitmapWorkerTask(url, key, imageView, params, holder).execute();
	}

	private void showBitmap(ImageView imageView, Bitmap bitmap, ProcessedImagesHolder holder) {
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		imageView.setImageDrawable(drawable);
		if (holder != null)
			holder.saveDrawable(drawable);
	}

	/**
	 * Cuts the largest top-left square into a circle. The shader maps the source unshifted, so a
	 * 200x300 bitmap gives a 200x200 circle from its top 200 rows, with transparent corners.
	 */
	private static Bitmap toCircle(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(circle).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return circle;
	}

	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {

		private String url;
		private String key;
		private ImageView imageView;
		private ImageParams params;
		private ProcessedImagesHolder holder;

		BitmapWorkerTask(String url, String key, ImageView imageView, ImageParams params, ProcessedImagesHolder holder) {
			this.url = url;
			this.key = key;
			this.imageView = imageView;
			this.params = params;
			this.holder = holder;
		}

		@Override
		protected Bitmap doInBackground(Void... nothing) {
			Bitmap bitmap = processBitmap(url);
			// Circling happens before caching, so a cache hit already holds the round bitmap.
			if (bitmap != null && params == ImageParams.CIRCLED_USER_PROFILE_IMAGE)
				bitmap = toCircle(bitmap);
			if (bitmap != null && imageCache != null)
				imageCache.addBitmapToCache(key, bitmap);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A view recycled for another image meanwhile is left to that image's load.
			if (!key.equals(pendingViews.get(imageView)))
				return;
			// Because the claim is cleared first, a failed load (null) leaves the loading image,
			// and a later loadImage for the same key tries again.
			pendingViews.remove(imageView);
			if (bitmap != null)
				showBitmap(imageView, bitmap, holder);
		}
	}
}
