// Stand-in for the Adjust SDK (com.adjust.sdk.Adjust). Nothing is sent; tracked events are kept
// in memory. As in the real SDK, events tracked before onCreate are dropped.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
	private static AdjustConfig config;
	private static boolean resumed;
	private static final List<AdjustEvent> trackedEvents = new ArrayList<AdjustEvent>();

	private Adjust() {
	}

	/**
	 * Any non-null config is taken without checking its app token or environment, while the real
	 * SDK refuses a config that is not valid.
	 */
	public static synchronized void onCreate(AdjustConfig adjustConfig) {
		if (adjustConfig == null) {
			return;
		}
		if (config == null) {
			config = adjustConfig;
		}
	}

	public static synchronized void trackEvent(AdjustEvent event) {
		if (config == null || event == null) {
			return;
		}
		trackedEvents.add(new AdjustEvent(event));
	}

	public static synchronized void onResume() {
		resumed = true;
	}

	public static synchronized void onPause() {
		resumed = false;
	}

	/** For tests: the config given to onCreate, or null. */
	public static synchronized AdjustConfig getConfig() {
		return config;
	}

	/** For tests: copies of the events as they were when tracked. */
	public static synchronized List<AdjustEvent> getTrackedEvents() {
		return new ArrayList<AdjustEvent>(trackedEvents);
	}

	/** For tests: true between onResume and onPause. */
	public static synchronized boolean isResumed() {
		return resumed;
	}

	/** For tests: forgets config, events, resume state and the last referrer. */
	public static synchronized void reset() {
		config = null;
		resumed = false;
		trackedEvents.clear();
		AdjustReferrerReceiver.reset();
	}
}
