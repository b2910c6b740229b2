/*
 * Holds one purchase: the item type, the raw JSON and its signature are kept exactly as given, and
 * the order id, product id and token are read from that JSON once in the constructor.
 */
package com.solrodex.sgp.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報
 *
 * The in-app purchase record, parsed from the purchase JSON that the store returns with its
 * signature.
 */
public class Purchase {
	/** 購入タイプ ("inapp") */
	String itemType;
	/** ストアから返ったJSON */
	String originalJson;
	/** 署名 */
	String signature;
	/** 商品ID */
	String sku;
	private String orderId;
	private String token;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		// Malformed JSON throws JSONException, so no Purchase is made; a missing key gives an
		// empty string instead.
		JSONObject o = new JSONObject(this.originalJson);
		this.orderId = o.optString("orderId");
		this.sku = o.optString("productId");
		// The token key is read first, with purchaseToken as the fallback; with neither key
		// present the token is empty.
		this.token = o.optString("token", o.optString("purchaseToken"));
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getOrderId() {
		return orderId;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + itemType + "):" + originalJson;
	}
}
