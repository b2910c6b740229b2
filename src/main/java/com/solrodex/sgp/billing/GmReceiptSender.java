/*
 * Sends a receipt payload to the purchase URL through a ReceiptSenderTask and maps the JSON reply
 * to a status code, a grace-restore flag and optional data, which are handed to the caller's
 * ReceiptCallback.
 */
package com.solrodex.sgp.billing;

import android.annotation.SuppressLint;
import android.content.Context;

import com.solrodex.sgp.http.ReceiptSenderTask;
import com.solrodex.sgp.http.ServiceUrls;
import com.solrodex.sgp.logging.Logger;

import org.json.JSONObject;

public class GmReceiptSender {

	static final String logTag = GmReceiptSender.class.getSimpleName();
	private Context context = null;
	private String appId;
	private String sessionKey;

    public static interface ReceiptCallback
    {
        public void onResult(int resultCode, boolean isGraceRestore, String data);
    }

	public GmReceiptSender(Context context, String appId, String sessionKey)
	{
		this.context = context;
		this.appId = appId;
		this.sessionKey = sessionKey;
	}

	@SuppressLint("DefaultLocale")
	public void sendReceipt(final ReceiptCallback callback, String sendData){
		final String url = getUrl();
	    // URL確認
		Logger.debug(logTag, "sendGMReceiptTaskStart url = " + url + " sendData = " + sendData);

		ReceiptSenderTask receiptSenderTask = new ReceiptSenderTask(context, appId, sessionKey
		);
		receiptSenderTask.setCallback(new ReceiptSenderTask.Callback() {
			@Override
			public void onResult(JSONObject result) {
				boolean isGraceRestore = false;
				String data = null;
				// Stays -1 when the reply is null or its status cannot be read, so the callback
				// then gets -1, false and null.
				int statusInt = -1;
                Logger.debug(logTag, "onSendFinished json = " + result);
				try {
					if (result != null) {
						statusInt = Integer.parseInt(result.getString("status"));
					}
					Logger.debug(logTag, "sendGMSaveReceiptTaskStart status "+statusInt);

					// Only 201, 430 and 437 set the grace-restore flag; only 201 also returns the
					// data field, and any other code passes through with false.
					switch (statusInt) {
					case 201:  //正常に追加された
						data = result.getString("data");
						Logger.debug(logTag, "sendGMSaveReceiptTaskStart param " + data);
						isGraceRestore = true;
						break;
					case 430:
					case 437:
						isGraceRestore = true;
						break;
					}
					if(callback != null)
					{
						callback.onResult(statusInt, isGraceRestore, data);
					}

				} catch (Exception e) {
					Logger.error(logTag, "onSendFinished Exception");
					if(callback != null)
					{
						callback.onResult(statusInt, isGraceRestore, null);
					}
				}
			}

		});

		receiptSenderTask.execute(url, sendData);
	}

    /**
     * A new ServiceUrls is built from the stored context on each call.
     */
    public String getUrl(){
		ServiceUrls serviceUrls = new ServiceUrls(context);
		return serviceUrls.getPurchaseUrl();
    }
}
