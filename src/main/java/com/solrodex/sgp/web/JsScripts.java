/*
 * Builds JavaScript call strings that hand native results back to page-side callbacks: a purchase
 * list, a purchase outcome and an offer-wall code.
 */
package com.solrodex.sgp.web;

import org.json.JSONObject;

public class JsScripts
{
	static final String logTag = JsScripts.class.getSimpleName();
	
	public static String getPurchaseListScript(JSONObject jsonObj) {
		String scripts = "";
		String jsonListItemStr = "";
		if (jsonObj != null) {
			// Brackets become spaces and single quotes are escaped so the JSON fits a
			// single-quoted literal, e.g. {"a":["x"]} becomes {"a": "x" }.
			jsonListItemStr = jsonObj.toString()
				.replaceAll("\\[", " ")
				.replaceAll("\\]", " ")
				.replaceAll("'", "\\\\'");

			scripts = String.format("$solmare.nativeUtils.getPurchaseListCb('%s')", jsonListItemStr);
		} else {
			scripts = "$solmare.nativeUtils.getPurchaseListCb('')";
		}

		return scripts;
	}

	public static String execPurchaseScript(String code, int result, String objectData) {
		// String.valueOf turns null into the text "null" before quoting, so ("c1", 0, null) gives
		// execPurchaseCb("c1","0", "null");.
		String scripts = String.format("$solmare.nativeUtils.execPurchaseCb(%s);",
				JSONObject.quote(String.valueOf(code)) + ",\"" + result + "\", "
						+ JSONObject.quote(String.valueOf(objectData)));
		return scripts;

	}

	public static String execTapjoyScript(String code) {
		return String.format("$solmare.nativeUtils.execTapjoyCb(%s);",
				JSONObject.quote(String.valueOf(code)));
	}
}
