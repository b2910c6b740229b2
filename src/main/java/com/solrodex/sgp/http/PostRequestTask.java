/*
 * Sends an HTTP POST on an AsyncTask background thread and returns the parsed JSON reply to a
 * callback on the UI thread. doInBackground converts its arguments to strings for postData.
 * postData opens the connection through HttpHelper, writes the optional body, reads the status and
 * parses a 200 or 201 body as a JSON object. onPostExecute passes the object to deliverResult,
 * which logs it and calls the callback set with setCallback. Any exception that reaches the outer
 * catch becomes {"status":0}.
 */
package com.solrodex.sgp.http;

import android.os.AsyncTask;

import com.solrodex.sgp.logging.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PostRequestTask.java
 *
 * SolMap Android SDKÁî®POSTÈÄö‰ø°
 *
 */
public class PostRequestTask extends AsyncTask {

    static final String TAG = PostRequestTask.class.getSimpleName();

    public interface Callback {
        void onResult(JSONObject result);
    }

    private Callback callback = null;
    private String userAgent = null;

    public PostRequestTask(String userAgent){
        super();
        this.userAgent = userAgent;
    }

    @Override
    protected void onPostExecute(Object object) {
        JSONObject result = (JSONObject) object;
        deliverResult(result);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Arrays.copyOf with String[].class throws ArrayStoreException if any argument is not a
        // String, so execute must be given strings only.
        String[] params = Arrays.copyOf(objects, objects.length, String[].class);
        JSONObject result = postData(params);
        return result;
    }

    /**
     * params[0] is the URL. The optional params[1] is written unchanged as the body.
     */
    protected JSONObject postData(String... params) {

        String responseData;
        JSONObject result = null;

        HttpURLConnection urlConnection = null;
        String url = params[0];
        urlConnection = HttpHelper.openConnection(url);

        // When configureConnection returns null, the first call on urlConnection below throws, and
        // the outer catch turns that into status 0.
        urlConnection = HttpHelper.configureConnection(urlConnection, "POST", userAgent);

        OutputStream out;
        PrintStream ps;
        InputStream inputStream;
        // With a single argument postData stays null, so no body is written.
        String postData = null;
        try {
            // POST sending process
            if (params.length > 1) {
                postData = params[1];
            }
            if (postData != null) {
                // DEBUG
                Logger.info(TAG, "POST_Data = " + postData);
                // The body must be written before getResponseCode, which sends the request.
                out = urlConnection.getOutputStream();
                ps = new PrintStream(out);
                ps.print(postData);
                ps.close();
            }

            int status = urlConnection.getResponseCode();
            Logger.warning(TAG, "connection status = " + status);

            // 200 and 201 parse the body; any other code, e.g. 500, yields {"status":500} with no
            // other keys.
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    inputStream = urlConnection.getInputStream();
                    responseData = HttpHelper.readStream(inputStream);
                    try {
                        responseData = responseData.replaceAll("\n", "");
                        if ((responseData.trim()).length() == 0) {
                            result = new JSONObject();
                        } else {
                            // The reply's top-level keys are kept and "status" is then set to the
                            // HTTP code, replacing any "status" in the reply. A body that is not a
                            // JSON object leaves result null after the error is logged.
                            result = new JSONObject(responseData);
                        }
                        result.put("status", status);
                    } catch (Exception e) {
                        Logger.error(TAG, e.getMessage());
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    }

                    break;
                default:
                    Logger.debug(TAG,"default status = "+ status);
                    result = new JSONObject();
                    result.put("status", status);
            }

        } catch (Exception e) {
            // Any exception, not only I/O, lands here and becomes {"status":0}.
            result = new JSONObject();
            try {
                result.put("status", 0);
            } catch (JSONException e1) {
                Logger.error(TAG, e1.getMessage());
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }

    /**
     * Logs the result pretty-printed with an indent of 4, then passes it on; a null result reaches
     * the callback unchanged.
     */
    protected void deliverResult(JSONObject result) {

        if (result != null) {
            try {
                Logger.info(TAG, "onPostExecute = " + result.toString(4));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (callback != null) callback.onResult(result);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
