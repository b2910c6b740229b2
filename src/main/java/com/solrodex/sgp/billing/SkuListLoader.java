/*
 * Fetches the product list from the payment server and converts the JSON reply into PurchaseInfo
 * objects keyed by productId, held in the productMap and itemIdList fields. convertAllPfData reads
 * every entry, while getRequestSkuBundle converts one page of 20 entries and packs the SKUs of
 * complete products into a Bundle under ITEM_ID_LIST; getEntryCount gives the total to page over.
 * A non-200 status or a JSON error is reported to the listener, which is then cleared, and destroy
 * drops the fields and the context.
 */
package com.solrodex.sgp.billing;

import android.content.Context;
import android.os.Bundle;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.billing2.PurchaseInfo;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.http.ProductQueryTask;
import com.solrodex.sgp.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkuListLoader {

	public interface ProductListCallback {
		void onResult(int statusCode, String value);
	}

	private Context context;

	static final String logTag = SkuListLoader.class.getSimpleName();
	private ArrayList<String> itemIdList = null;
	private HashMap<String, PurchaseInfo> productMap = null;

	private ProductListCallback listener = null;

	/**
	 * A null ctx leaves context null, and it is then handed on unchanged to SgpUtility and
	 * SgpResource.
	 */
	public SkuListLoader(Context ctx) {
		if (ctx != null) {
			this.context = ctx;
		}
    }

    /**
     * プロダクトリストを取得する
     */
    public void requestProductList(ProductQueryTask.Callback callback) {
        String ua = SgpUtility.getUserAgent(context);
        SgpResource sgpResource = new SgpResource(context);
        String appId = sgpResource.getResourceString("APPID");
        // The query URL is the PAYMENT_URL resource with "get" appended, and the task is given the
        // APPID resource and the user agent.
        StringBuilder url = new StringBuilder(sgpResource.getResourceString("PAYMENT_URL"));
        url.append("get");

        ProductQueryTask productQueryTask = new ProductQueryTask(url.toString(), appId, ua);
        productQueryTask.setCallback(callback);
        productQueryTask.execute();
    }

    /**
     * 販売中のSKUのみを抽出する
     */
    private ArrayList<String> extractOnSaleSkus(HashMap<String, PurchaseInfo> pfDataMap) {
      final ArrayList<String> dataList = new ArrayList<String>();
      PurchaseInfo pfData = new PurchaseInfo();
      Logger.debug(logTag, "extractSkuData pfDataMap.size() " + pfDataMap.size());
      for (String sku : pfDataMap.keySet()) {
        pfData.reset();
        pfData = pfDataMap.get(sku);
      	if(!pfData.isComplete()){
	      Logger.debug(logTag, "isOnSale false " + sku);
      		continue;
      	}
        dataList.add(sku);
      }
       
      return dataList;
    }

    /**
	 * 全てのproduct取得
	 */
    public HashMap<String, PurchaseInfo> convertAllPfData(JSONObject jsonObject) {
  	 Logger.info(logTag, "conversionAllPfData");
		// Each call replaces both collections, so results from an earlier call are dropped.
		productMap = new HashMap<String, PurchaseInfo>();
		itemIdList = new ArrayList<String>();
		int status = -1;

		try {
			if (jsonObject != null) {
				status = getStatus(jsonObject);
			}

   	 Logger.info(logTag, "conversionAllPfData status = " + status);

			// A 200 reply without an entry key yields an empty map and no listener call.
			if (status == 200) {
				if (jsonObject.has("entry")) {

					JSONArray entry = (JSONArray) jsonObject.get("entry");

					if (entry != null) {
						int length = entry.length();

						for (int i = 0; i < length; i++) {
							JSONObject object = entry.getJSONObject(i);
							PurchaseInfo pfData = new PurchaseInfo();

							if (object.has("productId")) {
								pfData.sku = object.getString("productId");
							}

							// Entries without productId are skipped; price, coin and status are
							// read as strings and parsed to int. A repeated productId overwrites
							// the map value but is listed twice in itemIdList.
							if (pfData.sku != null) {
								if (object.has("price")) {
									pfData.price = Integer.parseInt(object
											.getString("price"));
								}
								if (object.has("coin")) {
									pfData.coin = Integer.parseInt(object
											.getString("coin"));
								}
								if (object.has("status")) {
									pfData.status = Integer.parseInt(object
											.getString("status"));
								}

								productMap.put(pfData.sku, pfData);
								itemIdList.add(pfData.sku);
							}

						}
					}
				}
			} else if (status == 404) {
				// Any non-200 status, including -1 for a null reply, goes through notifyListener,
				// which calls destroy, so this method then returns null.
				notifyListener(404, "404 error");
			}
			else {
				notifyListener(status, null);
			}

		} catch (JSONException e) {
			Logger.error(logTag, "JSONException" + e.getMessage());
			notifyListener(-1, null);
		}
		return productMap;
    }

    /**
     * Product情報の作成処理
     *
     * @param repetitionCounts 繰り返し回数
     */
	private HashMap<String, PurchaseInfo> convertPfData(JSONObject jsonObject, int repetitionCounts) {
  	 Logger.info(logTag, "conversionPfData repetitionCounts = " + repetitionCounts);
		productMap = new HashMap<String, PurchaseInfo>();
		itemIdList = new ArrayList<String>();
		int status = -1;

		try {
			if (jsonObject != null) {
				status = getStatus(jsonObject);
			}

   	 Logger.info(logTag, "conversionPfData status = " + status);

			if (status == 200) {
				if (jsonObject.has("entry")) {
					// 1回あたり20件ずつ取り出す
					int startCount = 20 * repetitionCounts;
					JSONArray entry = (JSONArray) jsonObject.get("entry");

					if (entry != null) {
						int length = entry.length();
   	 Logger.info(logTag, "conversionPfData jsonArray.length = " + length);
						for (int i = 0; i < length; i++) {
							if (startCount > i || startCount + 20 <= i) {
								continue;
							}
							JSONObject object = entry.getJSONObject(i);
							PurchaseInfo pfData = new PurchaseInfo();

							if (object.has("productId")) {
								pfData.sku = object.getString("productId");
							}

							if (pfData.sku != null) {
								if (object.has("price")) {
									pfData.price = Integer.parseInt(object
											.getString("price"));
								}
								if (object.has("coin")) {
									pfData.coin = Integer.parseInt(object
											.getString("coin"));
								}
								if (object.has("status")) {
									pfData.status = Integer.parseInt(object
											.getString("status"));
								}

								productMap.put(pfData.sku, pfData);
								itemIdList.add(pfData.sku);
							}

						}
					}
				}
			} else if (status == 404) {
				notifyListener(404, "404 error");
			}
			else {
				notifyListener(status, null);
			}

		} catch (JSONException e) {
			Logger.error(logTag, "JSONException" + e.getMessage());
			notifyListener(-1, null);
		}
		return productMap;
    }

	/**
	 * Expects the top-level status as a JSON integer, unlike entry fields, which are parsed from
	 * strings; a missing key is logged and yields -1.
	 */
	private int getStatus(JSONObject json){
    	int status = -1;
		try {
				status = (Integer) json.get("status");
		} catch (JSONException e1) {
		    e1.printStackTrace();
		}
    	return status;
    }

    private void notifyListener(int status, String value){

    	if (listener != null) {
    		listener.onResult(status, value);
    	}
    	// Clearing the listener means it is called at most once per assignment.
    	listener = null;

    	if (status != 200) {
    		//ロード失敗の場合、データを削除する
    		destroy();
    	}
    }

    /**
     * Converts one 20-entry page and returns a Bundle of its complete SKUs, or null when that page
     * holds none.
     */
    public Bundle getRequestSkuBundle(JSONObject jsonObject, int repetitionCounts) {
   	 Logger.debug(logTag, "getRequestSkuBundle repetitionCounts = " + repetitionCounts);
		productMap = convertPfData(jsonObject, repetitionCounts);

    	return getRequestBundle(productMap);
    }

	/**
	 * Returns the full entry count for a 200 reply, else 0; with 45 entries, pages 0 to 2 hold
	 * data for getRequestSkuBundle.
	 */
	public int getEntryCount(JSONObject jsonObject){
		int listLength = 0;

    	if (jsonObject != null && getStatus(jsonObject) == 200) {

			if (jsonObject.has("entry")) {

				try {
					JSONArray entry = (JSONArray) jsonObject.get("entry");
					listLength = entry.length();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
    	}

   	 Logger.debug(logTag, "listLength length = " + listLength);
		return listLength;
	}

    private Bundle getRequestBundle(HashMap<String, PurchaseInfo> productMap) {
   	 Logger.debug(logTag, "getRequestBundle");
		// itemIdList is replaced by the filtered list, so afterwards it no longer holds every SKU
		// of the page.
		itemIdList = extractOnSaleSkus(productMap);

		if (itemIdList == null || itemIdList.size() <= 0) {
	    	return null;
		}

		Bundle requestBundle = new Bundle();
    	requestBundle.putStringArrayList("ITEM_ID_LIST", itemIdList);
    	return requestBundle;
    }


    /**
     * Context is cleared too, so a later requestProductList passes null to SgpUtility and
     * SgpResource.
     */
    private void destroy(){
   	 Logger.debug(logTag, "destroy");
        context = null;
        listener = null;
        itemIdList = null;
        productMap = null;
    }
}
