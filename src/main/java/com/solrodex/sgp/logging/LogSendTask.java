/*
 * Sends one log entry to a fixed endpoint, with the first argument as its query string, and logs
 * the resulting HTTP status on the main thread. The result is the status code, or -1 when there
 * are no arguments, no connection, or an exception occurs.
 */
package com.solrodex.sgp.logging;

import android.os.AsyncTask;

import com.solrodex.sgp.http.HttpHelper;

import java.net.HttpURLConnection;
import java.util.Arrays;

public class LogSendTask extends AsyncTask {

    static final String TAG = LogSendTask.class.getSimpleName();

    final String logUrl = "https://log.sgp-service.example/app";

    @Override
    protected void onPostExecute(Object result) {
        logStatus((Integer) result);
    }

    @Override
    protected Object doInBackground(Object[] args) {
        // The raw AsyncTask hands over an Object array. Copying it into a String array throws
        // ArrayStoreException if any argument is not a String.
        return sendLog(Arrays.copyOf(args, args.length, String[].class));
    }

    protected Integer sendLog(String... args) {
        Integer result = -1;

        if ((args != null) && (args.length > 0)) {
            // Only args[0] is used, appended verbatim after "?". Any further arguments are
            // ignored.
            String request =  logUrl + "?" + args[0];

            Logger.warning(TAG, "LOG_API = " + request);

            HttpURLConnection connection = HttpHelper.openConnection(request);
            if (connection == null) {
                Logger.error(TAG, "connection null");
                return result;
            }
            try {
                // Reading the response code is what sends the request.
                int statusCode = connection.getResponseCode();
                Logger.warning(TAG, "LOG_STATUS connection status = " + statusCode);

                result = statusCode;

            } catch (Exception e) {
                Logger.error(TAG, "Exception");

            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return result;
    }

    protected void logStatus(Integer status) {
        Logger.debug(TAG, "onPostExecute status = " + status);
    }
}
