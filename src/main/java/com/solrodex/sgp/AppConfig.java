/*
 * Reads string resources by name from the app's own package and derives two boolean switches from
 * them, caching each after its first lookup.
 */
package com.solrodex.sgp;

import android.content.Context;
import android.content.res.Resources;

/**
 * アプリ設定と資源を取得するためのクラス
 */
public class AppConfig {
    static final String TAG = AppConfig.class.getSimpleName();

    private Context appContext = null;
    private Resources resources = null;

    // cached values
    private Boolean fabricMode = null;
    private Boolean debugMode = null;
    private Integer cachedCount = null;

    /***
     * Construct with context
     * @param context ActivityかApplicationのコンテキストを指定します。
     */
    public AppConfig(Context context) {
        // Holding the application context lets the config be built from an activity without
        // keeping that activity alive.
        appContext = context.getApplicationContext();
        resources = appContext.getResources();
    }

    /***
     * 디버그 모드인지 판정하는 API
     * @return デバッグモードであればtrue、そうでなければfalse
     */
    public boolean isDebugMode() {
        // Cached after the first lookup. A missing resource or any text other than "true" in any
        // letter case gives false; "TRUE" gives true and "yes" gives false.
        if (debugMode == null) {
            String debugModeVal = getResourceString("DEBUG_MODE");
            debugMode = (debugModeVal != null && Boolean.parseBoolean(debugModeVal));
        }
        return debugMode;
    }

    /***
     * Fabric이 유효한지 판정하는 API
     * @return Fabricが有効であればtrue、そうでなければfalse
     */
    public boolean isFabricMode() {
        // Same caching and parsing as isDebugMode, using FABRIC_MODE.
        if (fabricMode == null) {
            String fabricModeVal = getResourceString("FABRIC_MODE");
            fabricMode = (fabricModeVal != null && Boolean.parseBoolean(fabricModeVal));
        }
        return fabricMode;
    }

    /***
     * resource의 문자열을 추출하는 API
     * リソースから文字列を抽出するAPI
     * @param name リソースの名前。
     * @return 見つかればリソースデータの文字列、見つからなければnull。
     */
    public String getResourceString(String name) {
        if (resources == null) {
            resources = appContext.getResources();
        }
        // getIdentifier returns 0 when no string resource of that name exists, and then null is
        // returned.
        int resId = resources.getIdentifier(name, "string", appContext.getPackageName());
        return resId > 0 ? resources.getString(resId) : null;
    }

}
