/*
 * A single static Dialog field holds the current loader. Showing one first hides any earlier one,
 * and isDialogInView reports only on the latest. The field keeps the dialog, and through it its
 * activity, until SZLoaderHide runs.
 */
package com.selletra.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.selletra.android.main.R;

/**
 * The one blocking progress dialog of the app (layout sz_spinner), shown over the current screen
 * while a task runs; Back cancels it and goes on to the screen's onBackPressed. Hiding is safe
 * when nothing shows or the activity is already finishing.
 */
public class SZLoader {

	private static Dialog dialog;

	public static void SZCustomDialogShow(final Activity activity, Context context, ViewGroup root) {
		SZLoaderHide();
		// A screen inside the tab host has no window of its own: the dialog goes on its parent.
		Activity owner = activity.getParent() != null ? activity.getParent() : activity;
		View layout = LayoutInflater.from(context).inflate(R.layout.sz_spinner, root, false);
		dialog = new Dialog(owner);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		dialog.setCanceledOnTouchOutside(false);
		// Back cancels the dialog without clearing the field, but isDialogInView turns false
		// because the dialog is no longer showing.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				activity.onBackPressed();
			}
		});
		dialog.show();
	}

	public static void SZLoaderHide() {
		if (dialog == null)
			return;
		try {
			dialog.dismiss();
		} catch (Exception e) {
			// the window went away with its activity
		}
		// The field is cleared even when dismiss threw, so a dead dialog is never dismissed twice.
		dialog = null;
	}

	public static boolean isDialogInView() {
		return dialog != null && dialog.isShowing();
	}
}
