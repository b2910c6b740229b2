// Stand-in for the in-app billing service interface (obfuscated IInAppBillingService, v3),
// with only the methods BillingHelper calls.
package com.a.a.a;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The real interface has a distinct method name for each call, while here calls are told apart
 * only by parameter types, so a call with a bare null as the fourth argument cannot pick between
 * the Bundle and the String form.
 */
public interface a_2 extends IInterface {
	/** isBillingSupported */
	int a(int apiVersion, String packageName, String type) throws RemoteException;

	/** getSkuDetails; skusBundle holds "ITEM_ID_LIST" */
	Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	/** getBuyIntent */
	Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	/** getPurchases */
	Bundle a(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	/** consumePurchase */
	int b(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
