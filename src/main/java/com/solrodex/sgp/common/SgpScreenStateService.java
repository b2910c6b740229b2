/*
 * Runs as a started service that listens for screen-on and user-present (unlock) broadcasts. Each
 * screen-on launches the mypage activity. An unlock tears everything down: it unregisters the
 * receiver, stops the service, clears the "pref" shared preferences, cancels all notifications and
 * launches the top activity. onDestroy unregisters the receiver again, so it is removed whichever
 * way the service ends.
 */
package com.solrodex.sgp.common;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.solrodex.sgp.activity.SgpMypageActivity;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.logging.Logger;

/**
 * サービス(画面の状態を取得するサービス)
 * 
 * 画面点灯時にマイページのアクティビティを起動し、<br>
 * ロック解除時に受信を終了してトップのアクティビティを起動する
 * 
 * 
 */
public class SgpScreenStateService extends Service {

    /**
     * TAG
     */
    static final String TAG = SgpScreenStateService.class.getSimpleName();

    /**
     * 画面状態の受信
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            Logger.debug(TAG, "onReceive");
            try {
                String _action = aIntent.getAction();
                Logger.debug(TAG, "action = " + _action);

                // If getAction() returns null, the resulting exception is caught by the outer try
                // and the broadcast is ignored.
                if (_action.equals(Intent.ACTION_SCREEN_ON)) {
                    {
                        Intent _intent = new Intent(aContext, SgpMypageActivity.class);
                        // NEW_TASK is required because the start comes from a non-activity
                        // context. CLEAR_TOP reuses an existing instance and finishes the
                        // activities above it.
                        _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Logger.debug(TAG, "to SgpMypageActivity");
                        aContext.startActivity(_intent);
                    }
                } else if (_action.equals(Intent.ACTION_USER_PRESENT)) {
                    try {
                        // Each teardown step has its own try, so a failure in one does not skip
                        // the rest. onDestroy unregisters a second time and relies on its catch
                        // when the receiver is already gone.
                        unregisterReceiver(screenReceiver);
                    } catch (Exception e) {

                    }
                    try {
                        stopService(new Intent(aContext, SgpScreenStateService.class));
                    } catch (Exception e) {

                    }
                    try {
                        SharedPreferences _prefs = getSharedPreferences("pref", MODE_PRIVATE);
                        // Removes every key in the "pref" file; apply() writes the change
                        // asynchronously.
                        _prefs.edit().clear().apply();
                    } catch (Exception e) {
                    }
                    try {
                        NotificationManager _manager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        _manager.cancelAll();
                    } catch (Exception e) {
                    }
                    {
                        // Launched last, after preferences and notifications are cleared, with the
                        // same flags as the mypage launch.
                        Intent _intent = new Intent(aContext, SgpTopActivity.class);
                        _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Logger.debug(TAG, "to startActivity");
                        aContext.startActivity(_intent);
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Runs for each start request and registers the screen receiver for both actions.
     */
    @Override
    public void onStart(Intent aIntent, int aStartId) {
        super.onStart(aIntent, aStartId);
        try {
            final IntentFilter _filter = new IntentFilter();
            _filter.addAction(Intent.ACTION_SCREEN_ON);
            _filter.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(screenReceiver, _filter);
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
