package com.dalromex.vcall;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The platform's rules for the app's target SDK where Robolectric applies the newest ones whatever the target.
 * robolectric.properties turns them on for every test.
 */
public final class OldPlatform {

	private OldPlatform() {
	}

	/**
	 * The platform refuses a service intent that names neither a component nor a package only for apps that target
	 * Lollipop or later; an older app's implicit intent reaches the service its manifest declares. Robolectric
	 * refuses it for every app.
	 */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class ImplicitServices extends ShadowContextImpl {

		@RealObject
		private Context mRealContext;

		@Implementation
		@Override
		protected void validateServiceIntent(Intent service) {
			if (mRealContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
				super.validateServiceIntent(service);
			}
		}
	}
}
