// Stand-in for the Play Store in-app billing service (v3), used in place of the store app.
// It keeps a catalog (the app's three products from the start) and owned purchases in memory.
// It answers unpaid: a purchase exists only after a test's own call to completePurchase(sku).
package standin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.a.a.a.a$a;
import com.a.a.a.a_2;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StoreService extends Service {
	public static final String ACTION_BUY = "standin.BUY";

	static final int OK = 0;
	static final int BILLING_UNAVAILABLE = 3;
	static final int ITEM_UNAVAILABLE = 4;
	static final int DEVELOPER_ERROR = 5;
	static final int ITEM_ALREADY_OWNED = 7;
	static final int ITEM_NOT_OWNED = 8;

	private static final class Product {
		final String sku;
		final String title;
		final String price;

		Product(String sku, String title, String price) {
			this.sku = sku;
			this.title = title;
			this.price = price;
		}
	}

	private static final class Owned {
		final String sku;
		final String data;
		final String signature;

		Owned(String sku, String data, String signature) {
			this.sku = sku;
			this.data = data;
			this.signature = signature;
		}
	}

	private static final Map<String, Product> catalog = new LinkedHashMap<String, Product>();
	/** Unconsumed purchases by purchase token. */
	private static final Map<String, Owned> owned = new LinkedHashMap<String, Owned>();
	static {
		reset();
	}
	private static int orderCount = 0;
	private static String lastPackageName = "";

	private Binder binder;

	/**
	 * Adds or replaces a product; title is the product's own (the store adds the app's name to it),
	 * price is as the store shows it, e.g. "¥120".
	 */
	public static synchronized void addProduct(String sku, String title, String price) {
		catalog.put(sku, new Product(sku, title, price));
	}

	/**
	 * Back to the app's three products and no owned purchases. Order ids keep counting, as the
	 * server stand-in lives for the whole run and answers a repeated order id with 430.
	 */
	public static synchronized void reset() {
		catalog.clear();
		owned.clear();
		addProduct("coin100", "100 Coins", "¥120");
		addProduct("coin500", "500 Coins", "¥600");
		addProduct("coin1000", "1000 Coins", "¥1,100");
	}

	/**
	 * Records an owned purchase of sku and returns the result Intent to pass, with RESULT_OK, to
	 * the activity's onActivityResult.
	 */
	public static synchronized Intent completePurchase(String sku) {
		if (!catalog.containsKey(sku)) {
			throw new IllegalArgumentException("Not in the catalog: " + sku);
		}
		if (findOwned(sku) != null) {
			throw new IllegalStateException("Already owned and not consumed: " + sku);
		}
		orderCount++;
		String token = "token-" + orderCount;
		String data;
		try {
			JSONObject json = new JSONObject();
			json.put("orderId", "ORDER-" + orderCount);
			json.put("packageName", lastPackageName);
			json.put("productId", sku);
			json.put("purchaseTime", System.currentTimeMillis());
			json.put("purchaseState", 0);
			json.put("purchaseToken", token);
			data = json.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		String signature = sign(data);
		owned.put(token, new Owned(sku, data, signature));

		Intent result = new Intent();
		result.putExtra("RESPONSE_CODE", OK);
		result.putExtra("INAPP_PURCHASE_DATA", data);
		result.putExtra("INAPP_DATA_SIGNATURE", signature);
		return result;
	}

	/** The skus of unconsumed purchases, oldest first. */
	public static synchronized List<String> getOwnedSkus() {
		List<String> skus = new ArrayList<String>();
		for (Owned purchase : owned.values()) {
			skus.add(purchase.sku);
		}
		return skus;
	}

	private static Owned findOwned(String sku) {
		for (Owned purchase : owned.values()) {
			if (purchase.sku.equals(sku)) {
				return purchase;
			}
		}
		return null;
	}

	private static String sign(String data) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void notePackage(String packageName) {
		if (packageName != null) {
			lastPackageName = packageName;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		synchronized (StoreService.class) {
			notePackage(getPackageName());
		}
		binder = new Binder();
		binder.attachInterface(new Store(this, binder), a$a.DESCRIPTOR);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** The billing interface as seen by the app, answered from the static state above. */
	private static final class Store implements a_2 {
		private final Context context;
		private final IBinder binder;

		Store(Context context, IBinder binder) {
			this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			this.binder = binder;
		}

		@Override
		public IBinder asBinder() {
			return binder;
		}

		@Override
		public int a(int apiVersion, String packageName, String type) {
			synchronized (StoreService.class) {
				notePackage(packageName);
			}
			return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle a(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle reply = new Bundle();
			ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
			if (skus == null) {
				reply.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
				return reply;
			}
			ArrayList<String> details = new ArrayList<String>();
			String appName = packageName;
			try {
				PackageManager pm = context.getPackageManager();
				appName = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)));
			} catch (PackageManager.NameNotFoundException e) {
				// an unknown package keeps its name
			}
			synchronized (StoreService.class) {
				notePackage(packageName);
				for (String sku : skus) {
					Product product = catalog.get(sku);
					if (product == null || !"inapp".equals(type)) {
						continue;
					}
					try {
						JSONObject json = new JSONObject();
						json.put("productId", product.sku);
						json.put("type", "inapp");
						json.put("price", product.price);
						json.put("title", product.title + " (" + appName + ")");
						json.put("description", product.title);
						details.add(json.toString());
					} catch (JSONException e) {
						throw new IllegalStateException(e);
					}
				}
			}
			reply.putInt("RESPONSE_CODE", OK);
			reply.putStringArrayList("DETAILS_LIST", details);
			return reply;
		}

		@Override
		public Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle reply = new Bundle();
			synchronized (StoreService.class) {
				notePackage(packageName);
				if (findOwned(sku) != null) {
					reply.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
					return reply;
				}
				if (!catalog.containsKey(sku) || !"inapp".equals(type)) {
					reply.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
					return reply;
				}
			}
			// FLAG_UPDATE_CURRENT: intents differing only in extras share one PendingIntent, so
			// without it a later buy would still carry the first sku.
			Intent buy = new Intent(ACTION_BUY).putExtra("sku", sku);
			PendingIntent pending = PendingIntent.getActivity(context, 0, buy,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
			reply.putInt("RESPONSE_CODE", OK);
			reply.putParcelable("BUY_INTENT", pending);
			return reply;
		}

		@Override
		public Bundle a(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> skus = new ArrayList<String>();
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			synchronized (StoreService.class) {
				notePackage(packageName);
				if ("inapp".equals(type)) {
					for (Owned purchase : owned.values()) {
						skus.add(purchase.sku);
						data.add(purchase.data);
						signatures.add(purchase.signature);
					}
				}
			}
			Bundle reply = new Bundle();
			reply.putInt("RESPONSE_CODE", OK);
			reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return reply;
		}

		@Override
		public int b(int apiVersion, String packageName, String purchaseToken) {
			synchronized (StoreService.class) {
				notePackage(packageName);
				if (purchaseToken == null || owned.remove(purchaseToken) == null) {
					return ITEM_NOT_OWNED;
				}
				return OK;
			}
		}
	}
}
