/*
 * Sends the create-only-Facebook request, with a body built by buildQuery from the given warning
 * text and term. The reply is judged by its numeric status. A 201 with an entry yields onSuccess
 * and a TermEntry built from the server's entry, while any other status yields onFailure with that
 * status.
 */
package com.solrodex.sgp.api;

import com.solrodex.sgp.TermEntry;
import com.solrodex.sgp.http.PostRequestTask;
import com.solrodex.sgp.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateOnlyFbApi extends BaseApi {
    static String TAG = CreateOnlyFbApi.class.getSimpleName();

    public CreateOnlyFbApi(String path, String baseUrl, String warning) {
        this.path = path;
        this.baseUrl = baseUrl;
        this.warningDevice = warning;
    }

    /**
     * Create Only Facebook
     *
     * @param listener ResponseListener
     * @param term TermEntry
     */
    public void request(final ResponseListener listener, TermEntry term) {

        String request = buildQuery(term);
        Logger.info(TAG, "SgpCreateOnlyFBAPI " + path + " param = " + request);
        PostRequestTask mCreateOnlyFacebookTask = new PostRequestTask(baseUrl);

        mCreateOnlyFacebookTask.setCallback(new PostRequestTask.Callback() {

            @Override
            public void onResult(JSONObject json) {
                // 0 is the fallback when json is null or has no status, so an empty reply ends in
                // onFailure(0).
                int status = 0;
                try {
                    if (null != json) {
                        Logger.debug(TAG, "SgpCreateOnlyFBAPI onPostJsonFinished jsonObject = " + json.toString(4));
                        if (json.has("status")) {
                            status = (Integer) json.get("status");
                        }
                    }

                    // json cannot be null here, because the status can only be 201 after being
                    // read from it.
                    if (status == 201) {
                        if (json.has("entry")) {
                            JSONObject entry = (JSONObject) json.get("entry");
                            TermEntry term = new TermEntry(entry);
                            if (null != listener) {
                                listener.onSuccess(status, term);
                            }

                        }
                    } else if (null != listener) {
                        listener.onFailure(status);
                    }
                } catch (JSONException exception) {
                    // The JSONException may come from toString(4) in the log line or from the
                    // TermEntry constructor, and either one is reported as 424.
                    Logger.error(TAG, exception.getMessage());
                    if (null != listener) {
                        listener.onFailure(424);
                    }
                }

            }
        });
        mCreateOnlyFacebookTask.execute(new String[]{path, request});
    }
}
