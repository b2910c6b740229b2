/*
 * Reports whether the device currently has a connected active network, as seen by the system
 * ConnectivityManager.
 */
package com.solrodex.sgp.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * ネットワーク関連の小物クラス
 * 
 * 
 */
public final class NetworkUtils {

    static final String TAG = NetworkUtils.class.getSimpleName();

    /**
     * ネットワークの接続チェック
     * 
     * @param aContext
     * @return ネットワークの接続チェック
     */
    public static boolean isNetworkConnected(Context aContext) {

        boolean _ret = false;
        // Any exception, such as a null context, is swallowed and the result stays false. The
        // result is also false when there is no connectivity service or no active network.
        try {

            // ConnectivityManagerの取得
            ConnectivityManager _manager = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (_manager != null) {
                // アクティブネットワークの取得
                NetworkInfo _active = _manager.getActiveNetworkInfo();
                if (_active != null) {

                    // ネットワークが接続されているかを返す
                    _ret = _active.isConnected();
                }
            }
        } catch (Exception e) {
        }

        return _ret;

    }
}
