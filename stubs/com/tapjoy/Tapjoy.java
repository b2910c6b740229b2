// Stand-in for the Tapjoy SDK (com.tapjoy.Tapjoy). Connecting succeeds at once for any non-empty
// SDK key; nothing is sent anywhere. State is kept in memory for tests.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class Tapjoy {
	private static boolean connected;
	private static String sdkKey;
	private static String userId;
	private static boolean debugEnabled;
	private static String gcmSender;
	private static int startedActivities;
	private static final List<String> requestedPlacements = new ArrayList<String>();
	private static final List<String> trackedPurchases = new ArrayList<String>();

	private Tapjoy() {
	}

	public static boolean connect(Context context, String key, Hashtable<String, String> flags,
			TJConnectListener listener) {
		boolean ok = context != null && !TextUtils.isEmpty(key);
		synchronized (Tapjoy.class) {
			if (ok) {
				connected = true;
				sdkKey = key;
			}
		}
		// The listener runs on the calling thread before connect returns, while the real SDK
		// connects in the background and calls back later.
		if (listener != null) {
			if (ok) {
				listener.onConnectSuccess();
			} else {
				listener.onConnectFailure();
			}
		}
		return ok;
	}

	public static synchronized boolean isConnected() {
		return connected;
	}

	public static synchronized void setUserID(String id) {
		userId = id;
	}

	public static synchronized void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	public static synchronized void setGcmSender(String senderId) {
		gcmSender = senderId;
	}

	/** Recorded as "productId currencyCode price" (campaignId is ignored). */
	public static synchronized void trackPurchase(String productId, String currencyCode, double price,
			String campaignId) {
		trackedPurchases.add(productId + " " + currencyCode + " " + price);
	}

	public static synchronized void onActivityStart(Activity activity) {
		startedActivities++;
	}

	public static synchronized void onActivityStop(Activity activity) {
		if (startedActivities > 0) {
			startedActivities--;
		}
	}

	static synchronized void recordRequest(String placementName) {
		requestedPlacements.add(placementName);
	}

	/** For tests: the SDK key of the last successful connect, or null. */
	public static synchronized String getSdkKey() {
		return sdkKey;
	}

	/** For tests. */
	public static synchronized String getUserID() {
		return userId;
	}

	/** For tests. */
	public static synchronized boolean isDebugEnabled() {
		return debugEnabled;
	}

	/** For tests. */
	public static synchronized String getGcmSender() {
		return gcmSender;
	}

	/** For tests: onActivityStart calls minus onActivityStop calls. */
	public static synchronized int getStartedActivityCount() {
		return startedActivities;
	}

	/** For tests: names passed to TJPlacement.requestContent, in order. */
	public static synchronized List<String> getRequestedPlacements() {
		return new ArrayList<String>(requestedPlacements);
	}

	/** For tests: purchases passed to trackPurchase, as "productId currencyCode price". */
	public static synchronized List<String> getTrackedPurchases() {
		return new ArrayList<String>(trackedPurchases);
	}

	/** For tests: back to the state before any connect. */
	public static synchronized void reset() {
		connected = false;
		sdkKey = null;
		userId = null;
		debugEnabled = false;
		gcmSender = null;
		startedActivities = 0;
		requestedPlacements.clear();
		trackedPurchases.clear();
	}
}
