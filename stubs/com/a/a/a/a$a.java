// Stand-in for the in-app billing service stub (obfuscated IInAppBillingService.Stub).
// Only services in the same process are supported: the binder must hold a local a_2.
package com.a.a.a;

import android.os.IBinder;
import android.os.IInterface;

public final class a$a {
	public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

	private a$a() {
	}

	public static a_2 a(IBinder binder) {
		if (binder == null) {
			return null;
		}
		IInterface local = binder.queryLocalInterface(DESCRIPTOR);
		if (local instanceof a_2) {
			return (a_2) local;
		}
		// Any binder without a local a_2 gives null here, unlike a generated AIDL
		// Stub.asInterface, which wraps a remote binder in a proxy.
		return null;
	}
}
