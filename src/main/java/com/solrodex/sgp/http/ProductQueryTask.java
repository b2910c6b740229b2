/*
 * Posts a fixed JSON query for an app's product entries and returns the filtered list to a
 * callback along with a status code. The URL, app id and user agent come from the constructor, so
 * the arguments to execute are converted but not used by queryProducts. createParam builds the
 * request body, and queryProducts sends it and keeps only the "entry" items whose own "status" is
 * 0, returning them with the HTTP status. deliverResult then reads that status back through
 * getStatusCode before calling the callback on the UI thread. A missing or unreadable status
 * reaches the callback as -1.
 */
package com.solrodex.sgp.http;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.solrodex.sgp.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ProductQueryTask.java
 *
 * SolMap Android SDKÁî®POSTÈÄö‰ø°
 */
public class ProductQueryTask extends AsyncTask {

    private String url = null;
    private String appId = null;
    private String userAgent = null;
    private Callback callback = null;
    static final String TAG = ProductQueryTask.class.getSimpleName();

    /**
     * statusCode is the result's "status" value, or -1 when result is null or has no integer
     * status.
     */
    public interface Callback {
        public void onResult(int statusCode, JSONObject result);
    }

    public ProductQueryTask(String url, String appId, String userAgent) {
        super();
        this.userAgent = userAgent;
        this.url = url;
        this.appId = appId;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Object object) {
        JSONObject result = (JSONObject) object;
        deliverResult(result);
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected Object doInBackground(Object[] objects) {
        String[] params = Arrays.copyOf(objects, objects.length, String[].class);
        JSONObject result = queryProducts(params);
        return result;
    }

    /**
     * Returns {"entry":[...],"status":200} on success and {"status":code} for any other HTTP code.
     * It returns {"status":-1} on I/O failure, and null when no connection could be made or the
     * reply could not be parsed.
     */
    @SuppressLint("DefaultLocale")
    protected JSONObject queryProducts(String... parms) {
        JSONObject result = null;

        // createParam returns null only if building the JSON fails, in which case
        // PrintStream.print writes the text "null".
        String param = createParam(appId);
        HttpURLConnection urlConnection;

        urlConnection = HttpHelper.openConnection(url);
        Logger.info(TAG, "connection mUrl = " + url + " mUserAgent = " + userAgent);
        urlConnection = HttpHelper.configureConnection(urlConnection, "POST", userAgent);

        // Covers both a failed openConnection and a method rejected by configureConnection.
        if (urlConnection == null) {
            Logger.info(TAG, "null connection");
            return result;
        }

        try {
            // The body is written and closed before getResponseCode, which sends the request.
            PrintStream ps = new PrintStream(urlConnection.getOutputStream());
            ps.print(param);

            ps.close();

            int status = urlConnection.getResponseCode();
            Logger.debug(TAG, "connection status = " + status);

            InputStream inputStream;
            String responseData;
            // Only 200 reads a body here; 201 and every other code return {"status":code} at once.
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    inputStream = urlConnection.getInputStream();
                    responseData = HttpHelper.readStream(inputStream);
                    break;
                default:
                    result = new JSONObject();
                    result.put("status", status);
                    return result;
            }

            try {
                responseData = responseData.replaceAll("\n", "");
                if ((responseData.trim()).length() == 0) {
                    result = new JSONObject();
                } else {
                    JSONObject json = new JSONObject(responseData);
                    JSONArray productArray = new JSONArray();
                    // The reply must be an object with an "entry" array of objects, each with an
                    // integer "status". A missing key throws, and the inner catch then leaves
                    // result null.
                    JSONArray jsonArray = json.getJSONArray("entry");
                    JSONObject productJson;
                    int length = jsonArray.length();

                    // keep only the entries whose status is 0
                    for (int i = 0; i < length; i++) {
                        productJson = jsonArray.getJSONObject(i);
                        // Entries with statuses [0, 1, 0] keep the first and third, in order; an
                        // empty "entry" array gives {"entry":[],"status":200}.
                        if (productJson.getInt("status") == 0) {
                            productArray.put(productJson);
                        }
                    }

                    result = new JSONObject();
                    result.put("entry", productArray);
                }
                result.put("status", status);

                inputStream.close();

            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }

        } catch (IOException e) {
            // I/O failures report -1, the same value getStatusCode uses when the result is
            // missing, so the callback sees both cases as the same code.
            Logger.error(TAG, "IOException = " + e.getMessage());
            result = new JSONObject();
            try {
                result.put("status", -1);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        } catch (JSONException e) {
            Logger.error(TAG, "JSONException = " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }

    /**
     * Builds a JSON string holding appId, key "productid" and marketType "2"; JSONObject.put with
     * a null appId removes that key, so a null id is left out of the body.
     */
    private String createParam(String appId) {

        JSONObject paramJson = new JSONObject();
        String queryData = null;

        try {
            paramJson.put("appId", appId);
            paramJson.put("key","productid");
            paramJson.put("marketType", "2");
        } catch (JSONException e) {
            Logger.debug(TAG, "createParam JSONException");
            paramJson = null;
            e.printStackTrace();
        }

        if (paramJson != null) {
            queryData = paramJson.toString();
        } else {
            queryData = null;
        }
        return queryData;

    }

    protected void deliverResult(JSONObject result) {
        int status = getStatusCode(result);
        if (callback != null) {
            callback.onResult(status, result);
        }
    }

    /**
     * Defaults to -1 when result is null or its "status" is missing or not an int.
     */
    private int getStatusCode(JSONObject result) {

        int status = -1;

        if (result != null) {
            try {
                status = result.getInt("status");
            } catch (JSONException e) {
                Logger.error(TAG, "getSatusCode");
            }
        }
        return status;
    }
}
