/*
 * Shows a received push message in a dialog over the push-receive layout, or goes straight to
 * SgpTopActivity when the intent carries no message. Both the first launch and later intents pass
 * through onNewIntent. Pressing the dialog's button opens SgpTopActivity after 100 ms and closes
 * this screen.
 */
package com.solrodex.sgp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;

import com.solrodex.sgp.AppResources;
import com.solrodex.sgp.appinfo.ViewUtil;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.logging.Logger;

/**
 * プッシュ受取後の表示
 */
public class SgpMypageActivity extends Activity {

    static final String TAG = SgpMypageActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Routing the launch intent through onNewIntent gives one code path for the first intent
        // and for intents delivered to an already running instance.
        onNewIntent(getIntent());
    }




    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug(TAG, "onNewIntent");

        String message = null;
        if (null != intent) {
            message = intent.getStringExtra("message");
        }
        // A null intent, a missing extra and an empty string all count as no message.
        if (TextUtils.isEmpty(message)) {
            // ToPに移動する
            Intent topIntent = new Intent(this.getApplicationContext(), SgpTopActivity.class);
            topIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(topIntent);
            finish();
        } else {
            viewMessage(message);
        }
    }




    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug(TAG, "onStop");

        // Clearing these flags once the activity is hidden keeps the window from staying over the
        // lock screen or turning the screen on.
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );
    }




    private void viewMessage(final String message) {
        Logger.debug(TAG, "viewMessage message = " + message);

        SgpResource res = new SgpResource(this);

        // The layout is set only on the message path; the empty-message path finishes without any
        // content view.
        setContentView(AppResources.layout.sgp_top_layout_land_push_receive);
        // Every button reaches this same callback, since buttonId is never checked.
        DialogHelper.showDialog(this, new DialogHelper.DialogCallback() {
                @Override
                public void onButtonClick(int buttonId) {
                    Logger.debug(TAG, "onClick");
                    new Handler().postDelayed(new OpenTopRunnable(), 100);
                }
            }, message, res.getResourceString("APP_NAME"), null);
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.warning(TAG, "onDestroy");
        ViewUtil.recycle(findViewById(AppResources.ViewIds.sgpPushReceiveBase));
    }


    /**
     * TOP移動ランブル
     */
    private class OpenTopRunnable implements Runnable {

        @Override
        public void run() {
            Logger.debug(TAG, "MyPageHandler run");
            Intent intent = new Intent(getApplicationContext(), SgpTopActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Only the dialog path sets the GCM extra; the empty-message path in onNewIntent opens
            // SgpTopActivity without it.
            intent.putExtra("GCM", true);
            startActivity(intent);
            finish();
        }
    }
}
