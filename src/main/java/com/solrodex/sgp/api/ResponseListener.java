package com.solrodex.sgp.api;

import com.solrodex.sgp.TermEntry;

/**
 * Failures get 0 when no status came back and 424 on JSON errors.
 */
public interface ResponseListener {

    /**
     * 通信エラーまたはエラーが返ったときに呼ばれる 
     * 
     * @param status HttpErrorStatus
     */
    void onFailure(int status);

    /**
     * SGPのAPI結果
     *
     * @param status SgpStatus
     * @param entry TermEntry
     */
    void onSuccess(int status, TermEntry entry);

}
