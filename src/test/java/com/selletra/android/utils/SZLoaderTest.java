package com.selletra.android.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.selletra.android.AppTestBase;
import com.selletra.android.main.R;

public class SZLoaderTest extends AppTestBase {

	@Test
	public void registrationShowsTheLoaderAndHidesItBeforeTheMainScreen() {
		signIn();
		Dialog loader = ShadowDialog.getLatestDialog();
		assertNotNull(loader.findViewById(R.id.layout_root));
		assertTrue(shadowOf(loader).hasBeenDismissed());
		assertFalse(SZLoader.isDialogInView());
		SZLoader.SZLoaderHide();
	}
}
