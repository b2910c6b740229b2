/*
 * Posts a form-encoded receipt request with a caller-supplied parameter and returns the status and
 * the reply's "data" field to a callback. Unlike the other tasks it configures the connection
 * itself: it adds 30-second connect and read timeouts and reads the user agent from the Context
 * given to the constructor. doInBackground passes its string arguments to postReceipt, which
 * expects the URL first and the parameter second. onPostExecute hands the result to deliverResult
 * on the UI thread. I/O and JSON failures yield {"status":-1}, and a URL that cannot be opened
 * yields null.
 */
package com.solrodex.sgp.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptSenderTask extends AsyncTask {


    static final String TAG = ReceiptSenderTask.class.getSimpleName();

    /**
     * 30 * 1000 ms is 30 seconds, applied to both the connect and the read timeout.
     */
    private final int timeout = 30 * 1000; //ms
    private String authCode;
    private String termId;
    private Context context = null;

    public interface Callback {
        public void onResult(JSONObject result);
    }

    private Callback callback = null;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * context is used only to look up the user agent; authCode and termId become form fields of
     * the body.
     */
    public ReceiptSenderTask(Context context,String authCode,String termId){
        super();
        this.context = context;
        this.authCode = authCode;
        this.termId = termId;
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
        JSONObject result = postReceipt(params);
        return result;
    }

    /**
     * parms must hold at least two elements, since parms[1] is read without a length check.
     */
    @SuppressLint("DefaultLocale")
    protected JSONObject postReceipt(String... parms) {

        String urlString = parms[0];
        HttpURLConnection urlConnection;
        OutputStream out; //‰ºùÈÄÅ
        PrintStream ps;
        String queryData; //ÈÄÅ‰ø°„Éá„Éº„Çø
        InputStream inputStream;
        JSONObject result = null;

        urlConnection = HttpHelper.openConnection(urlString);

        // Only the open step is checked here, because configuration happens inline below.
        if (urlConnection == null){
            Logger.info(TAG, "null connection");
            return  null;
        }

        //„Çø„Ç§„É†„Ç¢„Ç¶„ÉàÊôÇÈñì„ÇíË®≠ÂÆö
        urlConnection.setReadTimeout(timeout);
        // Both timeouts are set before any request data is written.
        urlConnection.setConnectTimeout(timeout);

        try {
            //User-Agent„ÇíË®≠ÂÆö
            String sUserAgent = SgpUtility.getUserAgent(context);
            if(sUserAgent != null){
                // The header is left out when no user agent is available.
                urlConnection.setRequestProperty("X-SOL-UA", sUserAgent);
            }

            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

        } catch (ProtocolException e) {
            urlConnection.disconnect();
            urlConnection = null;
        }

        String param = parms[1];
        Logger.info(TAG, "mAuthCode = " + authCode + " mTermId = " + termId);

        HashMap<String, String> queryMap = new HashMap<String, String>();
        queryMap.put("opensocial_owner_id", authCode);
        queryMap.put("sgp_market_type", "2");
        queryMap.put("sgp_term_id", termId);
        queryMap.put("param", param);
        // The body is form-encoded, e.g. "sgp_market_type=2&param=..." in HashMap order. A null
        // authCode, termId or param is sent as a bare key.
        queryData = HttpHelper.buildQuery(queryMap);
        try {
            out = urlConnection.getOutputStream();
            ps = new PrintStream(out);
            ps.print(queryData);
            ps.close();

            int status = urlConnection.getResponseCode();
            Logger.info(TAG, "responseData status = " + status);

            String responseData;
            result = new JSONObject();
            // "status" is stored before the switch so every HTTP code, not only 201, reaches the
            // caller.
            result.put("status",status);

            switch (status) {
                // Only 201 reads a body, which must be a JSON object with a "data" field;
                // {"data":"abc"} adds "data":"abc" to the result. Anything else throws
                // JSONException and the result becomes {"status":-1}.
                case 201:
                    inputStream = urlConnection.getInputStream();
                    responseData = HttpHelper.readStream(inputStream);
                    Logger.info(TAG,"responseData = "+responseData);
                    JSONObject json = new JSONObject(responseData);
                    result.put("data",json.getString("data"));
                    break;
                default:
            }

        } catch (IOException e) {
            // Clearing result lets the block below turn any I/O or JSON failure into
            // {"status":-1}, even after an HTTP status was recorded.
            result = null;
        } catch (JSONException e) {
            result = null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        if(result == null){
            result = new JSONObject();
            try {
                result.put("status",-1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Logger.info(TAG, "SgpGMReceiptSenderTask = " + result.toString());
        return result;

    }

    /**
     * Invoked on the UI thread; without a callback the result is discarded.
     */
    protected void deliverResult(JSONObject result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
