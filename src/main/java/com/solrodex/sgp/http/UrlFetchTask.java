/*
 * Sends a POST request off the main thread and turns a 200 response body into a string array,
 * which is delivered to a listener on the main thread. Call execute with the URL first and an
 * optional request body second. Any other status code, or an IOException, yields null. The
 * listener must be set before the task finishes, because a result that arrives with no listener is
 * dropped.
 */
package com.solrodex.sgp.http;

import android.os.AsyncTask;

import com.solrodex.sgp.logging.Logger;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;

@SuppressWarnings("ucd")
public class UrlFetchTask extends AsyncTask<String, Void, String[]> {

    static final String TAG = UrlFetchTask.class.getSimpleName();

    public interface ResultListener {
        void onUrlsReceived(String[] urls);
    }

    private String userAgent = null;
    private ResultListener listener = null;

    public UrlFetchTask(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... args) {
        return fetchUrls(args);
    }

    @Override
    protected void onPostExecute(String[] urls) {
        deliverResult(urls);
    }

    protected String[] fetchUrls(String... args) {
        // args[0] is required. Calling execute with no arguments throws
        // ArrayIndexOutOfBoundsException here.
        HttpURLConnection connection = HttpHelper.openConnection(args[0]);

        Logger.warning(TAG, "doInBackground url = " + args[0]);

        connection = HttpHelper.configureConnection(connection, "POST", userAgent);
        try {
            String postBody = (args.length > 1 ? args[1] : null);
            if (postBody != null) {
                Logger.info(TAG, "POST_Data = " + postBody);
                // The body is written before getResponseCode, because reading the response is what
                // sends the request. Closing the stream flushes the body.
                PrintStream out = new PrintStream(connection.getOutputStream());
                out.print(postBody);
                out.close();
            }

            int statusCode = connection.getResponseCode();
            Logger.warning(TAG, "connection status = " + statusCode);
            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    String data = HttpHelper.readStream(connection.getInputStream());
                    Logger.warning(TAG, "connection success data = " + data);

                    // The body is an array literal; drop brackets and quotes, then split on commas
                    data = data.replaceAll("\\[", "");
                    data = data.replaceAll("\\]", "");
                    data = data.replaceAll("\"", "");

                    // With limit 0, trailing empty strings are dropped. For example, the body
                    // ["a","b"] becomes a,b and then {a, b}. A body of [] becomes an empty string,
                    // and splitting that gives a one-element array holding "".
                    String[] urls = data.split(",", 0);

                    for (String url : urls) {
                        Logger.warning(TAG, "connection success urls = " + url);
                    }
                    return urls;

                // Every status other than 200, including redirects and 204, ends in a null result.
                default:
                    Logger.debug(TAG, "default status = " + statusCode);
                    break;

            }
        } catch (IOException e) {
        } finally {
            // Runs on every path, including the early return of urls, so the connection is always
            // released.
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    /**
     * Called from onPostExecute, so the listener runs on the main thread. It receives null on
     * failure.
     */
    protected void deliverResult(String[] urls) {
        if (listener != null) {
            listener.onUrlsReceived(urls);
        }
    }
}
