// Stand-in for the Facebook Android SDK (com.facebook.FacebookSdk).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private static Context applicationContext;

	private FacebookSdk() {
	}

	public static synchronized void sdkInitialize(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context must not be null");
		}
		applicationContext = context.getApplicationContext() != null
				? context.getApplicationContext() : context;
	}

	/** For tests: whether sdkInitialize has been called. */
	public static synchronized boolean isInitialized() {
		return applicationContext != null;
	}
}
