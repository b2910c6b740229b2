/*
 * Posts the registration id, the app's term id and its auth code as a form body to the device
 * token URL from ServiceUrls, on an AsyncTask background thread. Only the status code is kept, and
 * onPostExecute does nothing but log it on the main thread.
 */
package com.solrodex.sgp.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.http.HttpHelper;
import com.solrodex.sgp.http.ServiceUrls;
import com.solrodex.sgp.logging.Logger;

import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * プッシュ登録IDをサーバへ送信する. args[0] is the registration id; the result is the HTTP
 * status, or -1 when the request failed.
 */
public class SgpPushRegisterTask extends AsyncTask<String, Void, Integer> {

    static final String TAG = SgpPushRegisterTask.class.getSimpleName();

    private final Context context;

    public SgpPushRegisterTask(Context context) {
        this.context = context;
    }

    @Override
    protected Integer doInBackground(String... args) {
        // The cast requires the application class to be SgpApplication, which holds the term id
        // and the auth code.
        SgpApplication app = (SgpApplication) context.getApplicationContext();
        HashMap<String, String> query = new HashMap<String, String>();
        // args[0] must be present; calling execute with no argument throws
        // ArrayIndexOutOfBoundsException here.
        query.put("deviceToken", args[0]);
        query.put("termId", app.getTermId());
        query.put("authCode", app.getAuthCode());

        HttpURLConnection connection = HttpHelper.configureConnection(
                HttpHelper.openConnection(new ServiceUrls(context).getDeviceTokenRegistUrl()), "POST",
                SgpUtility.getUserAgent(context));
        // With no connection no request is sent, and -1 is reported just as for a failed request.
        if (connection == null) {
            return -1;
        }
        try {
            PrintStream out = new PrintStream(connection.getOutputStream());
            out.print(HttpHelper.buildQuery(query));
            out.close();
            // The body stream is closed first; getResponseCode then waits for the server's status,
            // for example 200.
            return connection.getResponseCode();
        } catch (Exception e) {
            Logger.error(TAG, "Exception " + e.getMessage());
            return -1;
        } finally {
            // Runs on success and on failure alike, so the connection is released either way.
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        Logger.debug(TAG, "device token regist status = " + status);
    }
}
