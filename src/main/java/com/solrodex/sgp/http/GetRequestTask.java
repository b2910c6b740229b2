/*
 * Runs an HTTP GET on an AsyncTask background thread and hands a JSONObject to a registered
 * callback on the UI thread. doInBackground copies its arguments into a String array for
 * doGetRequest, which opens and configures the connection through HttpHelper, optionally writes a
 * body, reads the response and wraps it. onPostExecute then passes that object to deliverResult.
 * setCallback has to be called before the task finishes, because deliverResult drops the result
 * when no callback is set. The result carries an integer "status" (0 on I/O failure) and can be
 * null, for example when no connection could be made.
 */
package com.solrodex.sgp.http;

import android.os.AsyncTask;

import com.solrodex.sgp.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GetRequestTask.java
 *
 * SolMap Android SDKÁî®GETÈÄö‰ø°
 *
 */
public class GetRequestTask extends AsyncTask {

    static final String TAG = GetRequestTask.class.getSimpleName();

    /**
     * Receives the result on the UI thread; the object may be null or hold only "status".
     */
    public interface Callback {
        void onResult(JSONObject result);
    }

    private Callback callback = null;
    private String userAgent = null;

    public GetRequestTask(String userAgent) {
        super();
        this.userAgent = userAgent;
    }

    @Override
    protected void onPostExecute(Object object) {
        // The cast holds because doInBackground only returns what doGetRequest builds, a
        // JSONObject or null.
        JSONObject result = (JSONObject) object;
        deliverResult(result);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // parms[0] is the URL. The optional parms[1] is written as the body.
        String[] params = Arrays.copyOf(objects, objects.length, String[].class);
        JSONObject result = doGetRequest(params);
        return result;
    }

    /**
     * parms must hold at least the URL, since parms[0] is read without a length check.
     */
    protected JSONObject doGetRequest(String... parms) {

        String urlString = parms[0];
        String responseData;
        JSONObject result = null;
        HttpURLConnection urlConnection;
        OutputStream out;
        PrintStream ps;
        InputStream inputStream;
        Logger.debug(TAG, "doInBackground");
        urlConnection = HttpHelper.openConnection(urlString);

        // configureConnection returns null when openConnection failed, so the single null check
        // below covers both a bad URL and a rejected method.
        urlConnection = HttpHelper.configureConnection(urlConnection, "GET", userAgent);

        if (urlConnection == null) {
            Logger.info(TAG, "null connection");
            return result;
        }

        try {

            // A body is written only when a second, non-null argument is given, and it must be
            // written before getResponseCode, which sends the request and reads the reply.
            if (parms.length > 1 && parms[1] != null) {
                out = urlConnection.getOutputStream(); // ‰ºùÈÄÅ
                ps = new PrintStream(out);
                ps.print(parms[1]);
                ps.close();
            }
            int status = urlConnection.getResponseCode();

            Logger.debug(TAG, "connection status = " + status);

            // Only 200 and 201 read a body; any other code, e.g. 404, returns at once as
            // {"status":404} with no "entry".
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    inputStream = urlConnection.getInputStream();
                    responseData = HttpHelper.readStream(inputStream);
                    break;
                default:
                    Logger.debug(TAG,"default status = "+ status);
                    result = new JSONObject();
                    result.put("status", status);
                    return result;
            }

            try {
                // readStream already drops line breaks by reading line by line, so a body of only
                // spaces ends here as {"status":200} with no "entry".
                responseData = responseData.replaceAll("\n", "");
                if ((responseData.trim()).length() == 0) {
                    result = new JSONObject();
                } else {
                    result = new JSONObject();
                    // The body is stored as a raw string under "entry", not parsed as JSON, so
                    // callers must parse it themselves.
                    result.put("entry", responseData);
                }
                result.put("status", status);
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            } finally {
                // inputStream is assigned only in the 200/201 branch, which is the only path that
                // reaches this block.
                if (inputStream != null) {
                    inputStream.close();
                    Logger.debug(TAG,"inputStream.close");
                }
            }

        } catch (IOException e) {
            // An IOException anywhere, including a failed connect or read, is reported as status 0
            // so callers can tell it apart from an HTTP code.
            result = new JSONObject();
            try {
                result.put("status", 0);
            } catch (JSONException e1) {
                Logger.error(TAG, e1.getMessage());
            }
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            // disconnect runs on every exit past the null check, including the early return for
            // codes other than 200 and 201.
            if (urlConnection != null) {
                urlConnection.disconnect();
                Logger.debug(TAG,"connection.disconnect");
            }
        }

        return result;
    }

    /**
     * Called on the UI thread from onPostExecute; with no callback set the result is silently
     * dropped.
     */
    protected void deliverResult(JSONObject result) {
        Logger.debug(TAG,"onPostExecute");
        if (callback != null) {
            callback.onResult(result);
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
