/*
 * Fetches the play record. buildQuery encodes the term, a PostRequestTask sends it with path on
 * baseUrl, and the reply is mapped to the listener. Only status 200 with an entry gives onSuccess
 * with a TermEntry parsed from the reply, while any other status, including 0 for a null reply,
 * goes to onFailure.
 */
package com.solrodex.sgp.api;

import com.solrodex.sgp.TermEntry;
import com.solrodex.sgp.http.PostRequestTask;
import com.solrodex.sgp.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPlayApi extends BaseApi {
    static String TAG = GetPlayApi.class.getSimpleName();

    public GetPlayApi(final String path, final String baseUrl, final String devInfo) {
        this.path = path;
        this.baseUrl = baseUrl;
        this.warningDevice = devInfo;
    }

    public void request(final ResponseListener listener, final TermEntry term) {
        String request = buildQuery(term);

        Logger.info(TAG, "startGetPlay " + path + " param = " + request);
        PostRequestTask mGetPlayTask = new PostRequestTask(baseUrl);
        mGetPlayTask.setCallback(new PostRequestTask.Callback() {

            @Override
            public void onResult(JSONObject json) {
                int status = 0;
                try {
                    if (null != json) {
                        Logger.debug(TAG, "startGetPlay onPostJsonFinished jsonObject = " + json.toString(4));
                        if (json.has("status")) {
                            status = (Integer) json.get("status");
                        }
                    }

                    // json is non-null here, since 200 can only have been read from it.
                    if (status == 200) {

                        // A 200 reply without an entry key calls neither listener method.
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
                    // A malformed entry, such as one with an empty authCode, ends up here and the
                    // listener sees 424.
                    Logger.error(TAG, exception.getMessage());
                    if (null != listener) {
                        listener.onFailure(424);
                    }
                }

            }
        });
        mGetPlayTask.execute(new String[] { path, request });

    }
}
