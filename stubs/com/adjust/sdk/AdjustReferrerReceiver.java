// Stand-in for the Adjust SDK (com.adjust.sdk.AdjustReferrerReceiver).
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {
	private static String lastReferrer;

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent != null ? intent.getStringExtra("referrer") : null;
		if (referrer == null) {
			return;
		}
		synchronized (AdjustReferrerReceiver.class) {
			// The referrer is only kept here; the real receiver passes it on to Adjust.
			lastReferrer = referrer;
		}
	}

	/** For tests: the last referrer received, or null. */
	public static synchronized String getLastReferrer() {
		return lastReferrer;
	}

	static synchronized void reset() {
		lastReferrer = null;
	}
}
