/*
 * Builds the ampersand-joined key=value query for a purchase log entry. The keys appear in a fixed
 * order, and optional ones are left out when null or empty.
 */
package com.solrodex.sgp.logging;

import android.text.TextUtils;

public class QueryBuilder {

    static final String TAG = QueryBuilder.class.getSimpleName();

    /**
     * Example: package "p", user "u", empty itemId, phase "1" and null optional values give
     * app=p&object=purchase&auth_code=u&market_type=2&phase=1. Values are appended without URL
     * encoding. A null required value appears as the text null. The method returns null only if an
     * exception is caught.
     */
    public static String buildPurchaseQuery(String packageName, String userId, String itemId,
                                            String phase, String orderId, String error, String consume, String info) {
        String result = null;
        StringBuffer buf;

        try {
            buf = new StringBuffer();

            buf.append("app").append("=").append(packageName);
            appendSeparator(buf);

            buf.append("object").append("=").append("purchase");
            appendSeparator(buf);

            buf.append("auth_code").append("=").append(userId);
            appendSeparator(buf);

            buf.append("market_type").append("=").append("2");

            // Each optional field adds its own separator first, so the query never ends with a
            // stray ampersand.
            if (!TextUtils.isEmpty(itemId)) {
                appendSeparator(buf);
                buf.append("item_id").append("=").append(itemId);
            }

            appendSeparator(buf);
            buf.append("phase").append("=").append(phase);

            if (!TextUtils.isEmpty(orderId)) {
                appendSeparator(buf);
                buf.append("order_id").append("=").append(orderId);
            }

            if (!TextUtils.isEmpty(error)) {
                appendSeparator(buf);
                buf.append("api_code").append("=").append(error);
            }

            if (!TextUtils.isEmpty(consume)) {
                appendSeparator(buf);
                buf.append("consume").append("=").append(consume);
            }

            if (!TextUtils.isEmpty(info)) {
                appendSeparator(buf);
                buf.append("callback_code").append("=").append(info);
            }

            result = buf.toString();

        } catch (Exception e) {
            Logger.error(TAG, "LogMakeQuery Exception");
        }
        return result;
    }

    /**
     * Returns the same buffer it was given, so calls can be chained.
     */
    static StringBuffer appendSeparator(StringBuffer buf) {
        buf.append("&");
        return buf;
    }
}
