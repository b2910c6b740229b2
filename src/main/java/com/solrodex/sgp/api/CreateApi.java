/*
 * Sends the create request. request() encodes the TermEntry with buildQuery, hands path and body
 * to a PostRequestTask built on baseUrl, and turns the JSON reply into a ResponseListener call.
 * Only status 201 with an "entry" object counts as success, and the listener then gets a new
 * TermEntry parsed from that entry.
 */
package com.solrodex.sgp.api;

import com.solrodex.sgp.TermEntry;
import com.solrodex.sgp.http.PostRequestTask;
import com.solrodex.sgp.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateApi extends BaseApi {
    static String TAG = CreateApi.class.getSimpleName();

    public CreateApi(final String path, final String baseUrl, final String devInfo) {
        this.path = path;
        this.baseUrl = baseUrl;
        this.warningDevice = devInfo;
    }

    public void request(final ResponseListener listener, final TermEntry term) {

        String request = buildQuery(term);
        Logger.info(TAG, "SgpCreateAPI " + path + " param = " + request);

        PostRequestTask mCreateTask = new PostRequestTask(baseUrl);
        mCreateTask.setCallback(new PostRequestTask.Callback() {

            @Override
            public void onResult(JSONObject json) {
                // Stays 0 when the reply is null or has no status key, and that reply then reaches
                // onFailure with 0.
                int status = 0;
                try {
                    if (null != json) {
                        Logger.debug(TAG, "startPlay onPostJsonFinished jsonObject = " + json.toString(4));
                        if (json.has("status")) {
                            status = (Integer) json.get("status");
                        }
                    }

                    if (status == 201) {

                        // When the status is 201 but there is no entry key, neither listener
                        // method is called.
                        if (json.has("entry")) {
                            JSONObject entry = (JSONObject) json.get("entry");
                            TermEntry term = new TermEntry(entry);
                            Logger.debug(TAG, "CREATE_SUCCESS");
                            if (null != listener) {
                                listener.onSuccess(status, term);
                            }

                        }
                    } else if (null != listener) {
                        listener.onFailure(status);
                    }
                } catch (JSONException exception) {
                    // This also catches a reply entry whose termId or authCode is missing or
                    // empty, which the TermEntry constructor rejects, and reports it to the
                    // listener as 424.
                    Logger.error(TAG, exception.getMessage());
                    if (null != listener) {
                        listener.onFailure(424);
                    }
                }

            }
        });
        mCreateTask.execute(new String[] { path, request });

    }
}
