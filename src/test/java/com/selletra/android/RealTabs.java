/*
 * Shadow classes that Robolectric loads in place of its own for the tab-hosting classes. The empty
 * shadows leave the real framework methods in charge. The Activity shadow patches only getParent,
 * and the ActivityGroup shadow switches off one SDK sandbox flag when it is constructed.
 * RealTabActivity inherits both behaviours, so a TabActivity main screen gets both.
 */
package com.selletra.android;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric shadows (named in robolectric.properties) that let TabActivity, ActivityGroup and
 * TabHost (and its TabSpec) run their own code, so the main screen hosts its tab activities as on a
 * device: Robolectric's own shadows hand out a detached TabHost that starts no activity, and its
 * Activity shadow hides the parent that a hosted activity is given. The SDK sandbox check of
 * ActivityThread, which the tabs' LocalActivityManager reaches, is turned off because it needs a
 * system context Robolectric does not have.
 */
public class RealTabs {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(Activity.class)
	public static class RealActivity extends ShadowActivity {
		@RealObject
		private Activity activity;

		/** The activity group that hosts this activity, as Activity.getParent() gives it. */
		@Implementation
		protected Activity getParent() {
			// Robolectric's answer is used when it has one. Otherwise the parent is read from
			// Activity's private mParent field, which a hosting LocalActivityManager sets.
			Activity parent = super.getParent();
			return parent != null ? parent : ReflectionHelpers.getField(activity, "mParent");
		}
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends RealActivity {
		public RealActivityGroup() {
			// The current flags are wrapped in a fake with only the sandbox flag turned off. The
			// instanceof check keeps later constructions in the same sandbox from wrapping the
			// fake again.
			FeatureFlags flags = ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS");
			if (!(flags instanceof FakeFeatureFlagsImpl)) {
				FakeFeatureFlagsImpl fake = new FakeFeatureFlagsImpl(flags);
				fake.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
				ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", fake);
			}
		}
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}
}
