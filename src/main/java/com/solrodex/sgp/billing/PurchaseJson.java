/*
 * Turns a Purchase and its displayed price string into JSON text for a POST, first splitting the
 * price into a currency unit and a plain decimal number. buildPurchaseJson drives the flow,
 * splitPriceAndCurrency does the parsing, and urlEncode escapes only the currency unit.
 */
package com.solrodex.sgp.billing;

import com.solrodex.sgp.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * POSTするJSON
 *
 * Json形式
 * <pre>
 * {
 * 	"currency_price": "0",
 * 	"currency_unit": "0",
 * 	"quantity": "1",
 * 	"signature_items": {...},
 * 	"signature": "0",
 * 	"product_id": "0"
 * }
 * </pre>
 */
public class PurchaseJson {
	/**
	 * ログ
	 */
	static final String TAG = PurchaseJson.class.getSimpleName();

	/**
	 * Purchaseを元に、POSTするJSONを生成する。<br />
	 * JSONについては{@link PurchaseJson}を参照。
	 *
	 * @param purchase 購入情報
	 * @param currencyPrice 価格
	 * @return POST用のJSON
	 * @see PurchaseJson
	 */
	public static String buildPurchaseJson(Purchase purchase, String currencyPrice) {
		// purchase must be non-null because it is read before the try block.
		Logger.debug(TAG, "makeData purchase.sku = " + purchase.getSku() + " price = " + currencyPrice);

		// A missing price is parsed as the string "0".
		if (currencyPrice == null)
			currencyPrice = "0";
		
		StringBuffer newData = new StringBuffer();
		try {
			String[] prices = splitPriceAndCurrency(currencyPrice);
			
			String currencyUnit = prices[0];
			String currencyPriceNumber = prices[1];
			
			Logger.debug(TAG, "makeData price = " + currencyPrice 
					+ " currency_unit = " + currencyUnit
					+ " currency_price = " + currencyPriceNumber);		
			
			// Values are appended as text without JSON escaping, and only the unit is URL-encoded.
			// signature_items is inserted unquoted, so originalJson must itself be a JSON object.
			// Any exception returns null instead of partial text.
			newData.append("{\"currency_price\":\"").append(currencyPriceNumber).append("\""); ///価格
			newData.append(",\"currency_unit\":\"").append(urlEncode(currencyUnit)).append("\""); //通貨単位
			newData.append(",\"quantity\":\"1").append("\""); // 数量は1固定
			newData.append(",\"signature_items\":").append(purchase.originalJson); // SignatureItems
			newData.append(",\"signature\":\"").append(purchase.signature).append("\""); // Signature
			newData.append(",\"product_id\":\"").append(purchase.sku).append("\""); // 商品のプロダクトID
			newData.append("}");
		}catch (Exception e) {
			Logger.error(TAG, "makeData Exception");
			e.printStackTrace();
			return null;
		}
		
		return newData.toString();
	}
	
	/**
	 * 整形された商品一覧の内、通貨を分離。
	 * @param productBall 商品情報
	 * @return [0]通貨単位	[1]価格
	 */
	private static String[] splitPriceAndCurrency(String productBall) {
		
		// 先頭および最後部に存在する半角スペースを全て削除
		String price = productBall.replaceAll("^ +| +$", "");

		// 正規表現で価格の数字部分を削除し、通貨記号の部分を残す
		String currencyPart = price.replaceFirst(
				price.matches("^\\d.*") ? "^\\d+(?:.\\d+)*" : "\\d+(?:.\\d+)*$",
				"");

		// 価格の数字部分を取得
		String pricePart = price.replace(currencyPart, "");
		// 通貨記号の前後の空白文字を削除
		String currencyUnit = currencyPart.replaceAll("^ +| +$", "");

		// Example "¥1,200": the input does not start with a digit, so the trailing-number pattern
		// removes "1,200" and leaves the unit "¥", and here the comma before "200" is dropped,
		// giving "1200". For "$0.99", the "." becomes "_" and then the first "_" turns back into
		// ".", giving "0.99".
		String number = pricePart
				// 価格の前後の数字以外の文字を削除
				.replaceAll("^\\D+|\\D+$", "")
				// 価格に含まれている数字の3桁区切りの「,」を削除
				.replaceAll(",(\\d{3})", "$1")
				// 数字以外の区切り文字を「_」に変換
				.replaceAll("\\D", "_")
				// 1つ目の「_」を「.」にして、小数点を残す
				.replaceFirst("_", ".")
				// 残りは消す
				.replaceAll("_", "");

		// 正規表現で数値として正しいかを判定
		if (number.matches("^\\d+(\\.\\d+)?$") && currencyUnit != null) {
			productBall = currencyUnit;
		} else {
			// When the digits do not form a valid number, the price becomes "0" and the unit
			// returned is the whole input string, unchanged.
			number = "0";
		}

		Logger.debug(TAG, "makePrice currency_unit = " + productBall +
				  " currency_price = " + number);

		return new String[] { productBall, number };
	}
	
	private static String urlEncode(String string) {
		String encode = null;
		try {
			// UTF-8 is a charset every Java platform must support, so the catch is not expected to
			// run; if it did, null would be returned. For example, "R$" encodes as "R%24".
			encode = URLEncoder.encode(string, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encode;
	}
}
