// Stand-in for the Crashlytics Answers SDK (com.crashlytics.android.answers.Answers).
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

public class Answers {
	private static final Answers instance = new Answers();

	private final List<PurchaseEvent> purchases = new ArrayList<PurchaseEvent>();

	private Answers() {
	}

	/**
	 * Never null here; Answers gives null when Fabric has no started Answers kit.
	 */
	public static Answers getInstance() {
		return instance;
	}

	public synchronized void logPurchase(PurchaseEvent event) {
		if (event != null) {
			purchases.add(event);
		}
	}

	/** For tests: a copy of the purchases logged so far. */
	public synchronized List<PurchaseEvent> getLoggedPurchases() {
		return new ArrayList<PurchaseEvent>(purchases);
	}

	/** For tests: forgets logged purchases. */
	public synchronized void reset() {
		purchases.clear();
	}
}
