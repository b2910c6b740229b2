package com.solrodex.sgp;

import android.app.Application;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.solrodex.sgp.activity.BaseActivity;
import com.solrodex.sgp.common.SoundManager;
import com.solrodex.sgp.logging.Logger;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.m;

/**
 * Process-wide holder for the terminal ID, the handover code and the Google/Facebook IDs. These
 * are loaded lazily through SgpUtility and written back through it.
 */
public class SgpApplication extends Application
{
    /** ログ用のタグ */
    static final String TAG = SgpApplication.class.getSimpleName();

    private AppConfig mConfig = null;

    private String mTermId = null;
    private String mAuthCode = null;

    private String mInvitationCode = null;

    /** Google/FacebookアカウントID */
    private String mGoogleId = null;
    private String mFacebookId = null;

    private boolean isCrashlytics = false;

    /**
     * Read only in onCreate, so a change made later does not affect logging or the Fabric setup.
     */
    public boolean isDebug = false;

    private AnalyticsManager mAdManager = null;

    private SoundManager mSoundManager = null;

    /**
     * { @inheritDoc }
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        Logger.debug(TAG, "onCreate");

        // The config is built once. getConfig returns null until onCreate has run.
        if (mConfig == null) {
            mConfig = new AppConfig(getApplicationContext());

            if (isDebug) {
                Logger.setEnabled(true);
            }
            else {
                Logger.setEnabled(mConfig.isDebugMode());
            }
        }

        // facebook初期化
        FacebookSdk.sdkInitialize(getApplicationContext());

        String facebookAppId = mConfig.getResourceString("FACEBOOK_APPID");
        if (!TextUtils.isEmpty(facebookAppId)) {
            AppEventsLogger.activateApp(this);
            Logger.debug(TAG, "Facebook 初期化");
        }

        boolean mode = mConfig.isFabricMode();
        Logger.warning(TAG, "isFabricMode = "+mode);

        if (mode) {           
            String packageName = getPackageName();

            // The two builds differ only in the extra builder.a call, which the debug path leaves
            // out.
            if (isDebug) {
                Fabric.Builder builder = new Fabric.Builder(this);
                builder.kits(new Crashlytics());
                builder.appIdentifier(packageName);
                Fabric.with(builder.build());
            }
            else {
                Fabric.Builder builder = new Fabric.Builder(this);
                builder.kits(new Crashlytics());
                builder.a(new m());
                builder.appIdentifier(packageName);
                Fabric.with(builder.build());
            }
            // True only when Fabric mode was on during onCreate.
            isCrashlytics = true;
        }
    }

    public boolean getCrashlytics(){
        return isCrashlytics;
    }

    /**
     * Configクラスを取得する.
     * @return コンフィグクラス
     */
    public AppConfig getConfig()
    {
        return mConfig;
    }

    /**
     * ソーシャルゲームプラットフォーム端末ID
     * @return SGP端末ID。エラーがあった場合は空文字列が返る。
     */
    public String getTermId()
    {
        // null means not yet loaded. A failed read is cached as "", so it is not retried in this
        // process.
        if (mTermId == null) {
            try {
                mTermId = SgpUtility.getTermId(this);
            }
            catch (Exception e) {
                mTermId = null;
            }

            if (mTermId == null) {
                mTermId = "";
            }
        }
        Logger.debug(TAG, "getTermId = " + mTermId);
        return mTermId;
    }

    /**
     * ソーシャルゲームプラットフォーム端末ID
     * @param termId SGP端末ID
     */
    public void setTermId(String termId)
    {
        // Null, blank or unchanged values are ignored. The field is updated before saving, and a
        // save failure is swallowed, so memory and storage can differ.
        if (termId != null && termId.trim().length() != 0) {
            if (mTermId != null && mTermId.compareTo(termId) == 0 ) {
                Logger.info(TAG,"setTermId 更新なし");
            }
            else {
                mTermId = termId;
                try {
                    SgpUtility.setTermId(this, mTermId);
                    Logger.debug(TAG, "setTermId 更新 mTermId = " + mTermId);
                }
                catch(Exception e) {
                }
            }
        }
        else {
            Logger.info(TAG,"setTermId null");
        }
    }

    /**
     * 引き継ぎ確認済認証コード
     * @return 引き継ぎコード。エラーがあった場合は空文字列が返る。
     */
    public String getAuthCode()
    {
        if (mAuthCode == null) {
            try {
                // 0:引き継ぎコード
                // 1:GoogleアカウントID
                // 2:FacebookアカウントID
                String[] info = SgpUtility.getAuthCode(this);
                // Index 0 is required. A null or empty array throws and is handled by the catch
                // below.
                mAuthCode = info[0];
                if (info.length > 1) {
                    // 1:GoogleアカウントID
                    mGoogleId = info[1];
                }
                else {
                    mGoogleId = null;
                }
                if (info.length > 2) {
                    // 2:FacebookアカウントID
                    mFacebookId = info[2];
                }
                else {
                    mFacebookId = null;
                }
            }
            catch (Exception e) {
                mAuthCode = null;
                mGoogleId = null;
                mFacebookId = null;
            }

            // As with the terminal ID, "" is cached, which stops reloads.
            if (mAuthCode == null) {
                mAuthCode = "";
            }
        }
        return mAuthCode;
    }

    /**
     * 引き継ぎコード設定.
     * 引継ぎコードのアプリ側保存に使用する.
     * @param authCode 引き継ぎコード
     */
    public void setAuthCode(String authCode)
    {
        // Reuses the cached IDs, which are null if nothing has loaded them yet.
        setAuthCode(authCode, mGoogleId, mFacebookId);
    }

    /**
     * 引き継ぎコード設定.
     * @param info 引き継ぎ情報
     */
    public void setAuthCode(TermEntry info)
    {
        setAuthCode(info.getAuthCode(), info.getGoogleId(), info.getFacebookId());
    }

    /**
     * FacebookアカウントID
     * @param facebookId FacebookアカウントID
     */
    public void setFacebookId(String facebookId)
    {
        // Memory only. Unlike setGoogleId, nothing is saved here.
        mFacebookId = facebookId;
    }

    /**
     * FacebookアカウントID
     * @return FacebookアカウントID
     */
    public String getFacebookId()
    {
        return mFacebookId;
    }

    /**
     * 引き継ぎコード設定.
     * 引き継ぎ用の各種情報を保存する.
     * 情報は初回コールでセットされ、それ以後は更新処理のみ
     * @param authCode 引き継ぎコード
     * @param googleId GoogleアカウントID
     * @param facebookId FacebookアカウントID
     */
    private void setAuthCode(String authCode, String googleId, String facebookId)
    {
        // An empty code does nothing. A new or different code replaces both IDs, even with null.
        // For the same code, an ID changes only when the incoming one is non-empty and different,
        // so an empty value never clears a stored ID. Data is saved only if something changed.
        boolean isUpdate = false;
        if (TextUtils.isEmpty(authCode)) {
            Logger.info(TAG, "setAuthCode:値なし->return");
            return;
        }
        // A cached "" counts as different, so the first real code is always taken.
        if (mAuthCode == null || mAuthCode.compareTo(authCode) != 0) {
            // 保存されているデータなし、または、更新の可能性があるデータが届いた
            mAuthCode = authCode;
            mGoogleId = googleId;
            mFacebookId = facebookId;
        }
        else {
            // 保存されているデータあり、googleId、facebookの更新チェック
            Logger.info(TAG, "setAuthCode:変更なし");

            if (TextUtils.isEmpty(mGoogleId)) {
                // 保存されていない
                if (TextUtils.isEmpty(googleId)) {
                    // 保存されていない+updateはない
                    Logger.info(TAG, "setAuthCode:GoogleIdなし->return");
                }
                else {
                    // 保存されていない+updateあり は保存
                    Logger.info(TAG, "setAuthCode:GoogleIdあり");
                    isUpdate = true;
                    mGoogleId = googleId;
                }
            }
            else {
                // 保存されている
                if(TextUtils.isEmpty(googleId)) {
                    // 保存されている+updateない
                    Logger.info(TAG, "setAuthCode:GoogleIdなし->return");
                }
                else {
                    // 保存されている+updateあり
                    Logger.info(TAG, "setAuthCode:GoogleIdあり");
                    if (mGoogleId.compareTo(googleId) == 0) {
                        // 保存データと同じ
                        Logger.info(TAG, "setAuthCode:GoogleId変更なし->return");
                    }
                    else {
                        // 保存データと異なるので更新
                        Logger.info(TAG, "setAuthCode:GoogleId変更あり");
                        isUpdate = true;
                        mGoogleId = googleId;
                    }
                }
            }

            // facebookIdの更新
            if (TextUtils.isEmpty(mFacebookId)) {
                // 保存されていない
                Logger.info(TAG, "setAuthCode:既存FacebookIdなし");
                if (TextUtils.isEmpty(facebookId)) {
                    // 保存されていない+updateはない
                    Logger.info(TAG, "setAuthCode:FoogleIdなし->return");
                }
                else {
                    // 保存されていない +updateあり は保存
                    Logger.info(TAG, "setAuthCode:FoogleIdあり");
                    isUpdate = true;
                    mFacebookId = facebookId;
                }
            }
            else {
                // 保存されている
                if(TextUtils.isEmpty(facebookId)) {
                    // 保存されている+updateなし
                }
                else {
                    // 保存されている+updateあり
                    if (mFacebookId.compareTo(facebookId) == 0) {
                        // 保存データと同じ
                        Logger.info(TAG, "setAuthCode:FacebookId変更なし->return");
                    }
                    else {
                        // 保存データと異なるので更新
                        Logger.info(TAG, "setAuthCode:FacebookId変更あり");
                        isUpdate = true;
                        mFacebookId = facebookId;
                    }
                }
            }

            // Facebook/Google保存チェック確認で更新なし
            if (isUpdate == false) {
                // updateの必要がないので終了
                Logger.info(TAG, "更新不要な場合終了");
                return;
            }
        }

        // Storage always receives "" instead of null.
        if (mGoogleId == null) {
            mGoogleId = "";
        }
        if (mFacebookId == null) {
            mFacebookId = "";
        }

        try {
            Logger.info(TAG, "setAuthCode:set googleID:" + mGoogleId + " facebookID:" + mFacebookId);
            SgpUtility.setAuthCode(this, mAuthCode, mGoogleId, mFacebookId);
        }
        catch (Exception e) {
            // Only logged. The in-memory values stay updated.
            Logger.error(TAG, "setAuthCode Exception");
        }
    }

    /**
     * 友達コード.
     * @return 友達コード
     */
    public String getInvitationCode() {
        return mInvitationCode;
    }

    /**
     * 友達コード.
     * @param invitationCode 友達コード
     */
    public void setInvitationCode(String invitationCode) {
        mInvitationCode = invitationCode; 
    }

    /**
     * Googleアカウント
     * @return GoogleアカウントID。エラーがあった場合は空文字列が返る。
     */
    public String getGoogleId()
    {
        // Loads only while mAuthCode is null. Otherwise it returns mGoogleId as cached, which is
        // null when the stored info had no Google entry.
        if (mAuthCode == null) {
            try {
                // 0:引き継ぎコード
                // 1:GoogleアカウントID
                // 2:FacebookアカウントID
                String[] info = SgpUtility.getAuthCode(this);
                mAuthCode = info[0];
                if (info.length > 1) {
                    // 1:GoogleアカウントID
                    mGoogleId = info[1];
                }
                else {
                    mGoogleId = null;
                }
                if (info.length > 2) {
                    // 2:FacebookアカウントID
                    mFacebookId = info[2];
                }
                else {
                    mFacebookId = null;
                }
            }
            catch (Exception e) {
                // mFacebookId is kept and mAuthCode stays null, so the next getter retries the
                // read.
                mAuthCode = null;
                mGoogleId = null;
            }

            if (mGoogleId == null) {
                mGoogleId = "";
            }
        }
        return mGoogleId;
    }

    /**
     * Googleアカウント
     * @param googleId GoogleアカウントID
     */
    public void setGoogleId(String googleId)
    {
        // Empty or unchanged IDs are ignored. The save uses the current mAuthCode, which is null
        // if it has not been loaded.
        if (TextUtils.isEmpty(googleId) || ( (mGoogleId != null ) && (mGoogleId.compareTo(googleId) == 0))) {
        }
        else {
            mGoogleId = googleId;
            try {
                SgpUtility.setAuthCode(this, mAuthCode, mGoogleId, mFacebookId);            
            }
            catch(Exception e) {
                Logger.error(TAG, "setGoogleId Exception");
            }
        }
    }

    /**
     * 既存ユーザーか新規ユーザーかチェック.
     * 引継ぎコードが保存されていないかをチェック.
     * @return true:新規ユーザー　false:既存ユーザー.
     */
    public boolean canCreateNewId() {
        // A missing code and a failed read both give "", so both count as a new user.
        boolean ret = TextUtils.isEmpty(getAuthCode());
        Logger.debug(TAG, "canCreateNewId = "+ret);
        return ret;
    }

    /**
     * パラメータ文字列を取得する.
     * 
     * opensocial_owner_id=[opensocial_owner_id]
     * &sgp_term_id=[sgp_term_id]
     * &sgp_market_type=[sgp_market_type]
     * 
     * @param addParam 先頭に付け加えるパラメータ
     * @return パラメータ文字列
     */
    public String getGsParam(String addParam) {
        // Values are appended without URL encoding. addParam is prefixed with no separator, so the
        // caller adds the '&'. For example, "a=1&" gives
        // "a=1&opensocial_owner_id=…&sgp_term_id=…&sgp_market_type=2".
        String authCode = getAuthCode();
        String term_id = getTermId();
        StringBuilder param_str = new StringBuilder();
        if (addParam != null && addParam.length() > 0) {
            param_str.append(addParam);
        }
        param_str.append("opensocial_owner_id=").append(authCode);
        param_str.append("&sgp_term_id=").append(term_id);
        param_str.append("&sgp_market_type=").append("2");
        return param_str.toString();
    }

    public AnalyticsManager getAdManager() {
        return mAdManager;
    }

    /**
     * Created once with the first activity. Later calls, including with other activities, are
     * ignored.
     */
    public void setAdManager(BaseActivity activity) {
        if (mAdManager == null) {
            mAdManager = new AnalyticsManager();
            mAdManager.initialize(activity);
        }
    }

    /**
     * The first activity passed is kept for the manager's lifetime. Later activities are ignored.
     */
    public SoundManager getSoundManager(BaseActivity activity) {
        if (mSoundManager == null) {
            mSoundManager = new SoundManager(activity);
            Logger.debug(TAG, "new SgpSoundManager");
        }

        return mSoundManager;
    }
}
