/*
 * Wraps one product's JSON description. The constructor parses the text once and copies productId,
 * type, price, title and description into fields, while toString returns the raw text unchanged. A
 * key missing from the JSON becomes an empty string through optString, and malformed JSON makes
 * the constructor throw JSONException.
 */
package com.solrodex.sgp.billing2;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String productKey;
    private final String json;

    private String productId;
    private String type;
    private String price;
    private String title;
    private String description;

    /**
     * コンストラクタ
     * 
     * @param productKey
     * @param json
     * @throws JSONException
     */
    public SkuDetails(String productKey, String json) throws JSONException {
        this.productKey = productKey;
        this.json = json;
        JSONObject o = new JSONObject(this.json);
        this.productId = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }

    /**
     * 商品IDの取得
     * 
     * @return
     */
    public String getProductId() {
        return productId;
    }

    /**
     * 金額の取得
     * 
     * @return
     */
    public String getPrice() {
        return price;
    }

    /**
     * 商品名の取得
     * 
     * @return
     */
    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        // Returns the JSON exactly as it was passed in, not the parsed fields.
        return "SkuDetails:" + json;
    }
}
