package com.dalromex.vcall;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of TabHost, TabHost.TabSpec, TabActivity and ActivityGroup replace the platform's tabs
 * with a record of the specs: no tab indicators in the TabWidget, no tab content, no child activity started. These
 * shadows implement nothing, so the platform's code runs (TabHost with its LocalActivityManager starting each tab's
 * activity). robolectric.properties turns them on for every test.
 */
public final class RealTabs {

	private RealTabs() {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Group {
	}

	/**
	 * The platform's ActivityThread asks, for each activity a LocalActivityManager starts, whether it is an SDK
	 * sandbox activity, through the system context, which Robolectric's ActivityThread does not have. An app's own
	 * activity never is one.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandbox {

		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
