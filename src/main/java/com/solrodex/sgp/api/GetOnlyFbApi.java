/*
 * Looks up an account through the Facebook-only path. The TermEntry is encoded with buildQuery and
 * sent through a PostRequestTask, and the status in the JSON reply decides which listener method
 * runs. Unlike the create classes, both 200 and 404 reach onSuccess, so the listener must tell
 * them apart by the status it receives.
 */
package com.solrodex.sgp.api;

import com.solrodex.sgp.TermEntry;
import com.solrodex.sgp.http.PostRequestTask;
import com.solrodex.sgp.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOnlyFbApi extends BaseApi {
    static String TAG = GetOnlyFbApi.class.getSimpleName();

    /**
     * Only Facebook
     *
     * @param path API PATH
     * @param baseUrl URL
     * @param devInfo warning Information
     */
    public GetOnlyFbApi(String path, String baseUrl, String devInfo) {
        this.path = path;
        this.baseUrl = baseUrl;
        this.warningDevice = devInfo;
    }

    /**
     * Only Facebook
     */
    public void request(final ResponseListener listener, final TermEntry term) {
        String request = buildQuery(term);
        Logger.info(TAG, "SgpGetOnlyFBAPI " + path + " param = " + request);
        PostRequestTask mGetOnlyFacebookTask = new PostRequestTask(baseUrl);
        mGetOnlyFacebookTask.setCallback(new PostRequestTask.Callback() {

            @Override
            public void onResult(JSONObject json) {
                // Defaults to 0 for a null reply or one without a status key, and that reply goes
                // to onFailure(0).
                int status = 0;
                try {
                    if (null != json) {
                        Logger.debug(TAG, "SgpGetOnlyFBAPI onPostJsonFinished jsonObject = " + json.toString(4));
                        if (json.has("status")) {
                            status = (Integer) json.get("status");
                        }
                    }

                    if (status == 200) {
                        if (json.has("entry")) {
                            JSONObject entry = (JSONObject) json.get("entry");
                            // This local term hides the parameter only inside this block, so here
                            // the listener gets the record from the server.
                            TermEntry term = new TermEntry(entry);
                            if (null != listener) {
                                listener.onSuccess(status, term);
                            }
                        }
                    } else if (status == 404) {
                        // For 404 the listener gets back the same TermEntry that was sent, since
                        // the parameter term is the one in scope here.
                        if (null != listener) {
                            listener.onSuccess(status, term);
                        }
                    } else if (null != listener) {
                        listener.onFailure(status);
                    }
                } catch (JSONException exception) {
                    // This also covers a reply entry that lacks termId or authCode, and the
                    // listener sees 424.
                    Logger.error(TAG, exception.getMessage());
                    if (null != listener) {
                        listener.onFailure(424);
                    }
                }

            }
        });
        mGetOnlyFacebookTask.execute(new String[] { path, request });

    }
}
