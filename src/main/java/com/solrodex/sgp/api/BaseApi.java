/*
 * Builds the form-encoded body for the SGP requests. buildQuery puts the device warning text and a
 * fixed marketType of "2" into a map, putTermParams adds a TermEntry's IDs to the same map, and
 * encodeQuery joins it into key=value pairs. Subclass constructors set path, baseUrl and
 * warningDevice before any of these run.
 */
package com.solrodex.sgp.api;

import android.text.TextUtils;

import com.solrodex.sgp.TermEntry;
import com.solrodex.sgp.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * SGPのAPIを提供するクラス
 *
 */
public abstract class BaseApi {
    static final String LOG_TAG = BaseApi.class.getSimpleName();
    protected String path;
    protected String baseUrl;
    protected String warningDevice;

    /**
     * Postで要求するクエリ文字列を作成
     *
     * @param term TermEntry
     * @return クエリ文字列(URLとしてencode済)
     */
    protected String buildQuery(TermEntry term) {
        HashMap<String, String> map = new HashMap<>();
        map.put("warningDevice", warningDevice);
        map.put("marketType", "2");
        putTermParams(map, term);
        return encodeQuery(map);
    }

    /**
     * Post Termの持っている値をhashMapにつめる
     *
     * @param map クエリのHashMap
     * @param term 現在の持っているTerminalの情報
     * @return hashMapを返す
     */
    protected HashMap<String, String> putTermParams(HashMap<String, String> map, TermEntry term) {

        // termId is always sent, as an empty string when missing or "null". authCode is left out
        // when missing or "null", and the two IDs below when empty.
        if (!TextUtils.isEmpty(term.getTermId()) && !"null".equals(term.getTermId())) {
            map.put("termId", term.getTermId());
        } else {
            map.put("termId", "");

        }

        if (!TextUtils.isEmpty(term.getAuthCode()) && !"null".equals(term.getAuthCode())) {
            map.put("authCode", term.getAuthCode());
        }
        if (!TextUtils.isEmpty(term.getGoogleId())) {
            map.put("googleId", term.getGoogleId());
        }
        if (!TextUtils.isEmpty(term.getFacebookId())) {
            map.put("facebookId", term.getFacebookId());
        }

        // Returns the same map it was given, now holding the added keys, so a caller may ignore
        // the return value, as LinkApi does.
        return map;
    }

    /**
     * クエリのHashMapをクエリ文字列に変換
     *
     * @param requestBody Map
     * @return クエリ文字列((URLとしてencode済)
     */
    public String encodeQuery(HashMap<String, String> requestBody) {
        StringBuilder build = new StringBuilder();
        boolean first = true;
        try {
            // HashMap keeps no fixed key order, so the order of parameters in the body can vary.
            // For {marketType:"2", termId:""} the result is "marketType=2&termId=" or
            // "termId=&marketType=2".
            for (String key : requestBody.keySet()) {
                if (first) {
                    first = false;
                } else {
                    build.append("&");
                }
                build.append(URLEncoder.encode(key, "UTF-8"));
                // A null value, such as an unset warningDevice, is written as the bare key with no
                // "=" after it.
                if (null != requestBody.get(key)) {
                    build.append("=");
                    build.append(URLEncoder.encode(requestBody.get(key), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException exception) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; if it
            // did, the part built so far would be returned.
            Logger.error(LOG_TAG, "makeQuery UnsupportedEncodingException");
        }
        return build.toString();
    }

}
