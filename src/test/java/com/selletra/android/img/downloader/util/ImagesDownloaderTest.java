/*
 * Checks the image downloader through the main activity: the profile picture loads, a second load
 * of the same URL into a new view returns the very same Bitmap object from the cache, and a static
 * map URL also ends up as a bitmap.
 */
package com.selletra.android.img.downloader.util;

import static org.junit.Assert.assertSame;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.selletra.android.AppTestBase;
import com.selletra.android.img.downloader.util.ImageWorker.ImageParams;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.utils.SZSharedPreferences;

public class ImagesDownloaderTest extends AppTestBase {

	@Test
	public void theMainScreenLoadsThePictureKeepsItInTheCacheAndLoadsStaticMapsLocally() {
		SelletraController main = Robolectric.buildActivity(SelletraController.class, signIn()).setup().get();
		ImageView picture = (ImageView) main.findViewById(R.id.my_profile);
		waitFor("the profile picture", () -> picture.getDrawable() instanceof BitmapDrawable);

		ImagesDownloader downloader = main.getImagesDownloader();
		ImageView again = new ImageView(main);
		downloader.loadImage(SZSharedPreferences.getSelletraUser("selletra-user", null).getPictureURL(), again,
				ImageParams.DEFAULT_USER_PROFILE_IMAGE, null);
		// assertSame compares identity, so a second download that decoded a new bitmap would fail
		// even with equal pixels.
		assertSame(((BitmapDrawable) picture.getDrawable()).getBitmap(), ((BitmapDrawable) again.getDrawable()).getBitmap());

		ImageView map = new ImageView(main);
		downloader.loadImage("https://maps.googleapis.com/maps/api/staticmap?zoom=15&size=300x100&center=40.7128,-74.006", map,
				ImageParams.DEFAULT_STATIC_MAP_IMAGE, null);
		waitFor("the static map", () -> map.getDrawable() instanceof BitmapDrawable);
	}
}
