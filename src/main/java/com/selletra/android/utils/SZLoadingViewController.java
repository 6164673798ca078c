/*
 * Finds a loading overlay by id in an activity's layout and shows or hides it together with its
 * frame animation, so calls to startLoaderAnimation and finishLoader are meant to come in pairs.
 */
package com.selletra.android.utils;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selletra.android.main.R;

/**
 * The loading view inside a screen's own layout: the loader_layout ViewGroup with its animated
 * image. startLoaderAnimation shows it and starts the animation, finishLoader stops and hides it.
 */
public class SZLoadingViewController {

	private ViewGroup loaderLayout;
	private ImageView image;

	/**
	 * The lookups run against the activity's current content, so its content view must already be
	 * set. A layout without loader_layout leaves loaderLayout null, and the image lookup then
	 * throws NullPointerException.
	 */
	public SZLoadingViewController(Activity activity) {
		loaderLayout = (ViewGroup) activity.findViewById(R.id.loader_layout);
		image = (ImageView) loaderLayout.findViewById(R.id.image);
	}

	public void startLoaderAnimation() {
		loaderLayout.setVisibility(View.VISIBLE);
		Drawable d = image.getDrawable();
		// Only a frame animation is started. Any other drawable is shown as it is, with no error.
		if (d instanceof AnimationDrawable)
			((AnimationDrawable) d).start();
	}

	public void finishLoader() {
		Drawable d = image.getDrawable();
		// The animation is stopped before the view is hidden, so a hidden loader does not keep its
		// frames running.
		if (d instanceof AnimationDrawable)
			((AnimationDrawable) d).stop();
		loaderLayout.setVisibility(View.GONE);
	}

	public View getLoaderLayout() {
		return loaderLayout;
	}
}
