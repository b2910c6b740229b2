// Stand-in for the third-party ad SDK class com.mlin.toos. No ads are served; calls do nothing.
package com.mlin;

import android.app.Activity;

public class toos {
	private toos() {
	}

	public static void showBanner(Activity activity) {
	}

	public static void showDelayAD(Activity activity) {
	}

	public static void initAD(Activity activity) {
	}
}
