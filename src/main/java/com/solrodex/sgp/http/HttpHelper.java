/*
 * Static helpers that the request tasks share for creating and reading HttpURLConnection objects.
 * The usual order is openConnection, then configureConnection on its return value, then writing a
 * body, reading the status and passing the input stream to readStream. Both connection helpers
 * report failure by returning null instead of throwing, so callers need only one null check after
 * the pair. buildQuery turns a map into a form-encoded string, and createHeaders returns, as a
 * map, the same "X-SOL-UA" header that configureConnection sets.
 */
package com.solrodex.sgp.http;

import android.content.Context;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * HttpHelper.java
 *
 * HTTÊé•Á∂ö„ÇíÁîüÊàê„Åô„Çã„Éò„É´„Éë„Éº„ÇØ„É©„Çπ
 *
 */
public class HttpHelper {
    static final String TAG = HttpHelper.class.getSimpleName();

    /**
     * Êé•Á∂ö„ÇíÁîüÊàê„Åô„Çã
     *
     * @param url URLÊñáÂ≠óÂàó
     * @return HttpURLConnection Êé•Á∂ö
     */
    public static HttpURLConnection openConnection(String url) {

        // Stays null if the URL is malformed or opening fails, since both exceptions are
        // swallowed.
        HttpURLConnection urlConnection = null;
        URL http_url = null;

        try {
            http_url = new URL(url);
            if (url.startsWith("https"))
                urlConnection = (HttpsURLConnection) http_url.openConnection();
            else
                urlConnection = (HttpURLConnection) http_url.openConnection();

        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }

        return urlConnection;
    }

    public static HttpURLConnection configureConnection(HttpURLConnection urlConnection, String method, String userAgent) {

        // A null connection or method yields null, so callers can chain this directly after
        // openConnection.
        if (urlConnection == null || method == null){
            urlConnection = null;
            Logger.debug(TAG, "setConnection return null");
        } else {
            try {
                if (userAgent != null) {
                    urlConnection.setRequestProperty("X-SOL-UA", userAgent);
                }

                // setRequestMethod throws ProtocolException for a method it does not accept, e.g.
                // "FOO"; the connection is then disconnected and null is returned.
                urlConnection.setRequestMethod(method);

                urlConnection.setDoInput(true);
                // Output is enabled for every method so the tasks can write a request body
                // afterwards.
                urlConnection.setDoOutput(true);

            } catch (ProtocolException e) {
                urlConnection.disconnect();
                urlConnection = null;
            }
        }

        return urlConnection;
    }



    /**
     * Joins pairs as key=value with "&" between them, both URL-encoded as UTF-8; {"a":"x y"}
     * yields "a=x+y". Order follows HashMap iteration, a null value emits just the key, and an
     * empty map gives "".
     */
    public static String buildQuery(HashMap<String, String> query) {

        StringBuilder queryString = new StringBuilder();
        boolean isHead = true;

        try {

            for (String key : query.keySet()) {
                // isHead suppresses the separator before the first pair only.
                if (isHead) {
                    isHead = false;
                } else {
                    queryString.append("&");
                }
                queryString.append(URLEncoder.encode(key, "UTF-8"));
                if (query.get(key) != null) {
                    queryString.append("=");
                    queryString.append(URLEncoder.encode(query.get(key), "UTF-8"));
                }
            }

        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, "makeQuery UnsupportedEncodingException");
        }
        return queryString.toString();
    }

    /**
     * Concatenates lines with no separator, so "a\nb" becomes "ab", and decodes with the platform
     * default charset; closing the reader also closes inputStream.
     */
    public static String readStream(InputStream inputStream) throws IOException{

        BufferedReader bufferedReader;
        StringBuilder resBuffer;
        String responseData;

        responseData = "";

        bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        resBuffer = new StringBuilder();

        String tempStr;

        while((tempStr = bufferedReader.readLine()) != null){
            resBuffer.append(tempStr);
        }
        bufferedReader.close();

        responseData = resBuffer.toString();

        return  responseData;
    }

    public static Map<String,String> createHeaders(Context context){
        Map<String,String > headers = new HashMap<>();

        //User-Agent„ÇíË®≠ÂÆö
        String sUserAgent = SgpUtility.getUserAgent(context);
        // Same header name that configureConnection and ReceiptSenderTask set on the connection.
        headers.put("X-SOL-UA",sUserAgent);

        return headers;

    }
}
