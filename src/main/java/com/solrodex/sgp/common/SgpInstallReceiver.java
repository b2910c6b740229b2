/*
 * Receives the install referrer broadcast and hands it on to the adjust SDK's referrer receiver,
 * but only when the app's ADJUST_APP_TOKEN string resource is present and non-empty.
 */
package com.solrodex.sgp.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.logging.Logger;

/**
 * adjust SDK連携用のReceiver
 * 
 * AndroidManifest.xmlで設定すること
 * 
 * 
 */
public class SgpInstallReceiver extends BroadcastReceiver {
    static final String TAG = SgpInstallReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        // The application context must be an SgpApplication for this cast to succeed; the cast
        // sits outside the try block.
        final SgpApplication _app = (SgpApplication) aContext.getApplicationContext();
        if (_app == null) {
            return;
        }
        Logger.debug(TAG, "Received INSTALL_REFERRER");

        // adjustのトークンを取得する
        String _token = _app.getConfig().getResourceString("ADJUST_APP_TOKEN");
        // A missing or empty token ends handling here, so adjust never sees the referrer.
        if (TextUtils.isEmpty(_token)) {
            return;
        }
        Logger.debug(TAG, "adjust_token = " + _token);
        try {
            // A new adjust receiver is created for each broadcast and given the same context and
            // intent. Its exceptions are ignored so the broadcast finishes normally.
            new AdjustReferrerReceiver().onReceive(aContext, aIntent);
            Logger.debug(TAG, "Adjust onReceive");
        } catch (Exception e) {
            // 例外は無視する
        }
    }
}
