/*
 * Manages registration from the app's side. register reads the id saved in the sgp_gcm preferences
 * and returns it when it is not empty. Otherwise it registers a receiver for registration
 * broadcasts, at most once per instance, sends the app's service a register request and returns
 * null, so the caller gets the id only on a later call after storeRegistrationId saved it.
 * removeReceiver undoes the receiver registration and must run before the context goes away.
 */
package com.solrodex.sgp.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.solrodex.sgp.logging.Logger;

/**
 * プッシュ登録
 *
 * register() gives the saved registration id, or asks the app's push service
 * (package name + ".GCMIntentService") for one and gives null; while its receiver is registered a
 * registration broadcast is handed to that service.
 */
public class SgpGCMRegistrar {

    static final String TAG = SgpGCMRegistrar.class.getSimpleName();
    private static final String PREFS = "sgp_gcm";
    private static final String KEY_ID = "registration_id";

    private final Context context;
    private BroadcastReceiver receiver = null;

    public SgpGCMRegistrar(Context context) {
        this.context = context;
    }

    public String register() {
        String id = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ID, null);
        if (TextUtils.isEmpty(id)) {
            Logger.debug(TAG, "register request");
            // The field stops a second registration when register is called again before an id
            // arrives; the request itself is still sent on every such call.
            if (receiver == null) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context aContext, Intent aIntent) {
                        // The broadcast is sent on to the service class by name with its action
                        // and extras intact, so the service sees a registration action carrying
                        // registration_id or error.
                        aContext.startService(aIntent.setClassName(aContext, aContext.getPackageName() + ".GCMIntentService"));
                    }
                };
                context.registerReceiver(receiver, new IntentFilter(GCMIntentService.ACTION_REGISTRATION), Context.RECEIVER_EXPORTED);
            }
            context.startService(new Intent(GCMIntentService.ACTION_REGISTER_REQUEST)
                    .setClassName(context, context.getPackageName() + ".GCMIntentService"));
        }
        return id;
    }

    public void removeReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // Cleared so that a later register can register a fresh receiver and a second
            // removeReceiver does nothing.
            receiver = null;
        }
    }

    static void storeRegistrationId(Context context, String id) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        // apply writes to disk later, but the in-memory preferences already hold the id, so a
        // register call straight afterwards returns it.
        editor.putString(KEY_ID, id).apply();
    }
}
