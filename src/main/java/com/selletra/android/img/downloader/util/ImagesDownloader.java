/*
 * processBitmap runs on a BitmapWorkerTask thread. It swaps the host, buffers the whole body,
 * reads the image size, picks a power-of-two subsample and decodes a second time. Any failure, a
 * non-200 status included, returns null, which ImageWorker treats as no image.
 */
package com.selletra.android.img.downloader.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

/**
 * The ImageWorker of the app: downloads an image over HTTP and decodes it subsampled to about the
 * given size. Graph picture URLs go to the Graph URL setting (facebook.graph.url) and static map
 * URLs to the map URL setting (google.maps.url) when they are set.
 */
public class ImagesDownloader extends ImageWorker {

	private static final String TAG = "ImagesDownloader";
	private static final String GRAPH_HOST = "https://graph.facebook.com";
	private static final String MAPS_HOST = "https://maps.googleapis.com";

	private int imageWidth;
	private int imageHeight;

	public ImagesDownloader(Context context, int imageWidth, int imageHeight) {
		super(context);
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	@Override
	protected Bitmap processBitmap(String url) {
		// Only the leading host text is replaced; the path and query after it are appended
		// unchanged to the setting's value.
		String graphUrl = System.getProperty("facebook.graph.url");
		if (graphUrl != null && url.startsWith(GRAPH_HOST))
			url = graphUrl + url.substring(GRAPH_HOST.length());
		String mapsUrl = System.getProperty("google.maps.url");
		if (mapsUrl != null && url.startsWith(MAPS_HOST))
			url = mapsUrl + url.substring(MAPS_HOST.length());
		HttpURLConnection connection = null;
		try {
			// Pipe characters are sent percent-encoded as %7C.
			connection = (HttpURLConnection) new URL(url.replace("|", "%7C")).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			// The body is buffered whole because it is decoded twice, once for bounds and once for
			// pixels, and a network stream can't be read again.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;)
				bytes.write(buffer, 0, n);
			in.close();
			byte[] data = bytes.toByteArray();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);
			options.inSampleSize = 1;
			// Doubles the sample while one more halving still leaves both sides at least the
			// requested size. For 1600x1200 at 300x300 it goes to 2, then 4 (400x300), and stops,
			// since 1600/8 = 200 < 300.
			while (options.outWidth / (options.inSampleSize * 2) >= imageWidth
					&& options.outHeight / (options.inSampleSize * 2) >= imageHeight)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);
		} catch (Exception e) {
			Log.w(TAG, "can't load " + url + ": " + e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
