// Stand-in for the Facebook Android SDK (com.facebook.appevents.AppEventsLogger).
// Events are only kept in memory, one readable line each, e.g.
// "fb_mobile_level_achieved {fb_level=3}" or "fb_mobile_purchase 120 JPY".
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.TreeMap;

public class AppEventsLogger {
	private static final List<String> loggedEvents = new ArrayList<String>();
	private static int activateCount = 0;

	private AppEventsLogger() {
	}

	public static void activateApp(Application application) {
		synchronized (loggedEvents) {
			// Only counts the call and logs no activation event, though the SDK logs one when the
			// app is activated.
			activateCount++;
		}
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName) {
		record(eventName);
	}

	public void logEvent(String eventName, double valueToSum) {
		record(eventName + " " + valueToSum);
	}

	@SuppressWarnings("deprecation")
	public void logEvent(String eventName, Bundle parameters) {
		TreeMap<String, Object> sorted = new TreeMap<String, Object>();
		if (parameters != null) {
			for (String key : parameters.keySet()) {
				sorted.put(key, parameters.get(key));
			}
		}
		record(eventName + " " + sorted);
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
		record("fb_mobile_purchase " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode());
	}

	private static void record(String line) {
		synchronized (loggedEvents) {
			loggedEvents.add(line);
		}
	}

	/** For tests: a copy of the events logged so far. */
	public static List<String> getLoggedEvents() {
		synchronized (loggedEvents) {
			return new ArrayList<String>(loggedEvents);
		}
	}

	/** For tests: how many times activateApp was called. */
	public static int getActivateCount() {
		synchronized (loggedEvents) {
			return activateCount;
		}
	}

	/** For tests: forgets logged events and activations. */
	public static void reset() {
		synchronized (loggedEvents) {
			loggedEvents.clear();
			activateCount = 0;
		}
	}
}
