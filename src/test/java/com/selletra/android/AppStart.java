/*
 * Walks the app screen by screen. Each launched activity is created from the intent the previous
 * one started, and the loop then waits on the main looper for the next started intent. It records
 * the visible texts and a bitmap of the window, and stops when no further screen appears or the
 * cap is reached. All waiting and device setup come from AppTestBase.
 */
package com.selletra.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric hosts the app as a device would. It launches the manifest's launcher
 * activity (SplashScreen) with the replacement server running, on a device whose GPS is at the
 * seed data's point, lets each screen hand over to the next, prints the name and visible texts of each activity reached and saves a PNG of it under
 * target/screens. With -Dstart.login=true it taps the login button as a user would.
 *
 *   mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.login=true]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		boolean login = Boolean.getBoolean("start.login");
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		int shown = 0;
		// At most six screens are shown, so screens that keep starting one another cannot loop
		// forever.
		while (next != null && shown < 6) {
			Activity activity = launch(next);
			// The next intent is waited for before the capture. That wait idles the main looper,
			// which gives the screen's background results time to fill in before it is drawn.
			next = nextStarted(app);
			show(activity, ++shown);
			// getIdentifier returns 0 when the layout resources have no such id, and then no
			// button is found and no tap happens.
			int loginButton = app.getResources().getIdentifier("facebook_login_btn", "id", app.getPackageName());
			// The button is tapped at most once, and only when the screen started nothing on its
			// own.
			if (next == null && login && activity.findViewById(loginButton) != null) {
				System.out.println("tapping the login button");
				activity.findViewById(loginButton).performClick();
				login = false;
				next = nextStarted(app);
			}
		}
	}

	/** Creates the activity that the intent names, on a device whose GPS is at the seed's point. */
	private static Activity launch(Intent intent) throws Exception {
		// The intent must name its component explicitly. The class is loaded by that name and must
		// be an Activity subclass.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		// The fix is set on the activity before setup so that onCreate and onResume already see a
		// GPS position.
		gpsAtSeedPoint(controller.get());
		return controller.setup().get();
	}

	private static Intent nextStarted(Application app) {
		Intent[] found = new Intent[1];
		try {
			// getNextStartedActivity removes each intent it returns. Intents without a component,
			// such as implicit ones, are therefore consumed and skipped while waiting.
			waitFor("the next screen", () -> (found[0] = shadowOf(app).getNextStartedActivity()) != null
					&& found[0].getComponent() != null);
		} catch (AssertionError timeout) {
			return null;
		}
		return found[0];
	}

	private static void show(Activity activity, int number) throws Exception {
		View root = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		System.out.println("screen " + number + ": " + activity.getClass().getName() + " " + texts);
		// Sizes are kept at least 1 because Bitmap.createBitmap rejects a zero width or height,
		// which an unmeasured window would give.
		int width = Math.max(1, root.getWidth()), height = Math.max(1, root.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File png = new File(dir, number + "-" + activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + png);
	}

	private static void collectTexts(View view, List<String> texts) {
		// Hidden views and their whole subtrees are skipped. The texts are collected depth-first
		// in layout order.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
