/*
 * Sends the link request. It does not use buildQuery, so the body holds only the term's IDs from
 * putTermParams, with no warningDevice or marketType. A 201 reply yields onSuccess with the
 * caller's own TermEntry, because nothing from the reply body is parsed.
 */
package com.solrodex.sgp.api;

import com.solrodex.sgp.TermEntry;
import com.solrodex.sgp.http.PostRequestTask;
import com.solrodex.sgp.logging.Logger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkApi extends BaseApi {
    static String TAG = LinkApi.class.getSimpleName();

    public LinkApi(final String path, final String baseUrl, final String devInfo) {
        this.path = path;
        this.baseUrl = baseUrl;
        this.warningDevice = devInfo;
    }

    /**
     * Link
     */
    public void request(final ResponseListener listener, final TermEntry term) {

        HashMap<String, String> map = new HashMap<String, String>();
        // Fills the map in place, so the returned reference is not needed here.
        putTermParams(map, term);
        String request = encodeQuery(map);
        Logger.info(TAG, "SgpLinkAPI " + path + " request = " + request);
        PostRequestTask mLinkTask = new PostRequestTask(baseUrl);

        mLinkTask.setCallback(new PostRequestTask.Callback() {

            @Override
            public void onResult(final JSONObject json) {
                int status = 0;
                try {
                    if (null != json) {
                        Logger.debug(TAG, "SgpLinkAPI onPostJsonFinished jsonObject = " + json.toString(4));
                        if (json.has("status")) {
                            status = (Integer) json.get("status");
                        }
                    }

                    if (status == 201) {
                        // There are no braces, so only the onSuccess line below depends on this
                        // null check.
                        if (null != listener)
                            listener.onSuccess(status, term);
                    } else {
                        if (null != listener) {
                            listener.onFailure(status);
                        }
                    }
                } catch (JSONException exception) {
                    // Since the reply entry is never parsed, the error here comes from reading the
                    // JSON, for example from toString(4) in the log line, and the listener gets
                    // 424.
                    Logger.error(TAG, exception.getMessage());
                    if (null != listener) {
                        listener.onFailure(424);
                    }
                }

            }
        });
        mLinkTask.execute(new String[] { path, request });

    }
}
