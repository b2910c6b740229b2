/*
 * Shows the splash layout and calls the banner and ad routines. On Android 6.0 and later it first
 * makes sure external-storage write permission is granted. continueSplash registers for push when
 * an APPID resource is set, sends any id it receives through SgpPushRegisterTask, and posts
 * StartRunnable one second later. StartRunnable opens SgpMovieActivity or SgpTopActivity and
 * finishes the splash. A denied permission instead shows a confirmation whose button finishes the
 * splash without opening a next screen.
 */
package com.solrodex.sgp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.mlin.toos;
import com.solrodex.sgp.AppResources;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.appinfo.AppInfo;
import com.solrodex.sgp.appinfo.ViewUtil;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.gcm.SgpGCMRegistrar;
import com.solrodex.sgp.gcm.SgpPushRegisterTask;
import com.solrodex.sgp.logging.Logger;

/**
 * スプラッシュ表示のactivity
 */
public class SgpSplashActivity extends Activity {

    static String TAG = SgpSplashActivity.class.getSimpleName();
    /**
     * Created lazily by continueSplash with the activity as context, then reused by StartRunnable.
     */
    private SgpResource resource;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "onCreate");
        
        // 広告対応
		setContentView(AppResources.layout.sgp_splash_layout_land);
    	toos.showBanner(this);
    	toos.showDelayAD(this);
    	toos.initAD(this);
		
    	// 6.0以上の場合権限のかくニング
        if (AppInfo.isMarshmallowOrLater()) {
            Logger.warning(TAG, "isOverLollipop");
            // Request code 1 is the only code onRequestPermissionsResult acts on; results for any
            // other code are ignored.
            this.checkStoragePermission(1);
        } else {
            this.continueSplash();
        }
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.warning(TAG, "onDestroy");
        ViewUtil.recycle(findViewById(AppResources.ViewIds.sgpSplashBase));
    }




    private void continueSplash() {
        Logger.warning(TAG, "continueSplash");


        if (null == resource) {
            resource = new SgpResource(this);
        }

        String appId = resource.getResourceString("APPID");
        // Push registration errors are only logged, so the splash still moves on to the next
        // screen afterwards.
        try {
            if (!TextUtils.isEmpty(appId)) {
                Logger.warning(TAG, "アプリID存在時 GCM登録");

                SgpGCMRegistrar gcm = new SgpGCMRegistrar(SgpSplashActivity.this);
                String id = gcm.register();
                gcm.removeReceiver();
                // The task receives the id only when registration returned a non-empty one; an
                // empty APPID skips registration altogether.
                if(!TextUtils.isEmpty(id)) {
                    Logger.warning(TAG, "idがある場合は、GCM登録済み");

                    new SgpPushRegisterTask(getApplicationContext()).execute(id);
                }
            }
        } catch(Exception e) {
            Logger.error(TAG,"Exception " + e.getMessage());
        }

        // 1秒後に次の画面へ遷移.
        new Handler().postDelayed(new StartRunnable(), 1000);
    }

    /**
     * ↓↓↓6.0以上は権限の確認が必要↓↓↓
     */
    /**
     * パーミッションの確認と許可ダイアログの表示
     */
    @SuppressLint("NewApi")
    protected void checkStoragePermission(int requestCode) {
        // When the permission is already granted, the splash continues at once; otherwise the
        // answer to the system dialog arrives in onRequestPermissionsResult.
        int grantResult = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Logger.debug(TAG, "checkSgpPermission isExternal = " + grantResult);

        if (PackageManager.PERMISSION_GRANTED != grantResult) {
            requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        } else {
            Logger.debug(TAG, "権限有り");
            continueSplash();
        }
    }


    @Override
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Logger.debug(TAG, "onRequestPermissionsResult requestCode = " + requestCode);
        int grantResultsLength = grantResults.length;
        Logger.debug(TAG, "grantResultsLength  = " + grantResultsLength);

        if (1 == requestCode) {
            // Every entry must be granted, and a single denial is enough to stop. For example,
            // results of granted then denied give checkResult false.
            if (grantResultsLength > 0) {
                boolean checkResult = true;
                for (int result : grantResults) {
                    if (PackageManager.PERMISSION_GRANTED != result) {
                        checkResult = false;
                        break;
                    }
                }

                Logger.debug(TAG, "checkResult = " + checkResult);
                if (checkResult) {
                    Logger.debug(TAG, "許可");
                    continueSplash();
                } else {
                    Logger.debug(TAG, "拒否");

                    // Only finish is called here, and StartRunnable is not posted on this path.
                    DialogHelper.showConfirm(this, new DialogHelper.DialogCallback() {
                        @Override
                        public void onButtonClick(int buttonId) {
                            SgpSplashActivity.this.finish();
                        }
                    }, getString(AppResources.StringIds.SGP_MSG_ERR_EXTERNAL_STORAGE));
                }
            } else {
                // Android delivers an empty result array when the request is interrupted. That
                // case lets the splash continue rather than treating it as a denial.
                Logger.debug(TAG, "grantResultsLength 0");
                continueSplash();
            }
        }
    }


    /**
     * 次のActivityに移動する為のRunnable
     */

    private class StartRunnable implements Runnable {

        @Override
        public void run() {
            Logger.debug(TAG, "SplashHandler run");

            SgpApplication application = (SgpApplication) getApplication();

            if (resource == null) {
                resource = new SgpResource(application);
            }
            String movie = resource.getResourceString("OPENING_MOVIE");

            Intent intent;
            // The movie is shown only when canCreateNewId is true and OPENING_MOVIE names a movie;
            // every other case goes straight to SgpTopActivity.
            if (application.canCreateNewId()) {
                if (!TextUtils.isEmpty(movie)) {
                    // No FORTOP extra is added, so SgpMovieActivity will start SgpTopActivity
                    // itself when it ends rather than return a result.
                    intent = new Intent(SgpSplashActivity.this, SgpMovieActivity.class);
                } else {
                    intent = new Intent(SgpSplashActivity.this, SgpTopActivity.class);
                }
            } else {
                intent = new Intent(SgpSplashActivity.this, SgpTopActivity.class);
                Logger.debug(TAG, "to SgpTopActivity start");
            }
            // NEW_TASK with CLEAR_TOP, followed by finish, leaves the splash out of the back
            // stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }


}
