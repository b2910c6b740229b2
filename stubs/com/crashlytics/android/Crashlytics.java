// Stand-in for the Crashlytics SDK (com.crashlytics.android.Crashlytics).
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {
	private static final Map<String, String> values = new HashMap<String, String>();

	public Crashlytics() {
	}

	/** Like the real kit, ignored until Fabric.with has been given a Crashlytics kit. */
	public static void setString(String key, String value) {
		if (!isStarted()) {
			return;
		}
		synchronized (values) {
			// Every key is kept at full length here, unlike Crashlytics, which keeps at most 64
			// keys of up to 1 kB each.
			values.put(key, value);
		}
	}

	private static boolean isStarted() {
		Fabric fabric = Fabric.getInstance();
		if (fabric == null) {
			return false;
		}
		for (Object kit : fabric.getKits()) {
			if (kit instanceof Crashlytics) {
				return true;
			}
		}
		return false;
	}

	/** For tests: the value last set for key, or null. */
	public static String getString(String key) {
		synchronized (values) {
			return values.get(key);
		}
	}

	/** For tests: a copy of all values set. */
	public static Map<String, String> getStrings() {
		synchronized (values) {
			return new HashMap<String, String>(values);
		}
	}

	/** For tests: forgets all values. */
	public static void reset() {
		synchronized (values) {
			values.clear();
		}
	}
}
