// Stand-in for the Tapjoy SDK (com.tapjoy.TJPlacement). No ad content is ever served: a request
// succeeds once connected, but content is never available or ready.
package com.tapjoy;

import android.content.Context;

public class TJPlacement {
	private final String name;
	private final TJPlacementListener listener;

	public TJPlacement(Context context, String name, TJPlacementListener listener) {
		this.name = name;
		this.listener = listener;
	}

	public String getName() {
		return name;
	}

	public void requestContent() {
		Tapjoy.recordRequest(name);
		if (listener == null) {
			return;
		}
		if (!Tapjoy.isConnected()) {
			listener.onRequestFailure(this, new TJError(0, "SDK not connected"));
			return;
		}
		listener.onRequestSuccess(this);
	}

	public boolean isContentAvailable() {
		return false;
	}

	public boolean isContentReady() {
		return false;
	}

	/** Without ready content the real SDK shows nothing; so does this one. */
	public void showContent() {
	}
}
