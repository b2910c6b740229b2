/*
 * Handles three push actions one intent at a time on the IntentService worker thread. A register
 * request becomes a registration intent for the Google Play services package, carrying a broadcast
 * PendingIntent and the sender id read through SgpResource; the answer comes back as a
 * registration action, whose id is saved through SgpGCMRegistrar and then posted by
 * SgpPushRegisterTask. A receive action with a non-empty message posts a notification and starts
 * SgpScreenStateService.
 */
package com.solrodex.sgp.gcm;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;

import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.common.SgpScreenStateService;
import com.solrodex.sgp.logging.Logger;

/**
 * プッシュ受信サービス
 *
 * Asks the push service for a registration id with the sender id that the setting named by
 * senderIdKey holds; a registration id that comes back is saved and posted to the server, and a
 * message is shown as a notification and starts SgpScreenStateService.
 */
public class GCMIntentService extends IntentService {

    static final String TAG = GCMIntentService.class.getSimpleName();

    static final String ACTION_REGISTER_REQUEST = "com.solrodex.sgp.gcm.REGISTER";
    static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * A key handed to SgpResource.getResourceString, not the sender id itself.
     */
    private final String senderIdKey;

    /**
     * Android creates services through a public no-argument constructor, so this class can run
     * only through a subclass that passes the key.
     */
    public GCMIntentService(String senderIdKey) {
        super("GCMIntentService");
        this.senderIdKey = senderIdKey;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        Logger.debug(TAG, "onHandleIntent action = " + action);

        if (ACTION_REGISTER_REQUEST.equals(action)) {
            // 登録IDをプッシュサービスに要求する
            Intent register = new Intent(ACTION_REGISTER);
            register.setPackage("com.google.android.gms");
            // The PendingIntent goes in the app extra of the request; FLAG_IMMUTABLE states its
            // mutability, which newer platform versions require.
            register.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            register.putExtra("sender", new SgpResource(this).getResourceString(senderIdKey));
            startService(register);
        } else if (ACTION_REGISTRATION.equals(action)) {
            String id = intent.getStringExtra("registration_id");
            // An empty id means the push service failed and put the reason in the error extra, so
            // nothing is stored or sent.
            if (!TextUtils.isEmpty(id)) {
                // 登録IDを保存してサーバへ送信
                SgpGCMRegistrar.storeRegistrationId(this, id);
                // Uses the application context because the post runs on after onHandleIntent
                // returns and the service may already have stopped.
                new SgpPushRegisterTask(getApplicationContext()).execute(id);
            } else {
                Logger.error(TAG, "registration error = " + intent.getStringExtra("error"));
            }
        } else if (ACTION_RECEIVE.equals(action)) {
            String message = intent.getStringExtra("message");
            // A message without text is dropped with no notification.
            if (!TextUtils.isEmpty(message)) {
                SgpNotificationUtil.generateNotification(this, message);
                // 画面点灯・ロック解除の監視を開始
                startService(new Intent(this, SgpScreenStateService.class));
            }
        }
    }
}
