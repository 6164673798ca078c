/*
 * Checks that the splash screen waits before moving on. Right after setup, and after idling the
 * main looper, nothing has started and the activity is still open. Only after the delay does it
 * finish and start the login screen.
 */
package com.selletra.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import com.selletra.android.AppTestBase;

public class SplashScreenTest extends AppTestBase {

	@Test
	public void opensTheLoginScreenAfterTheSplashDelay() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		ShadowActivity shadow = shadowOf(splash);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadow.getNextStartedActivity());
		assertFalse(splash.isFinishing());

		waitFor("the login screen", () -> splash.isFinishing());
		Intent next = shadow.getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}
}
