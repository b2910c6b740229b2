/*
 * Holds one purchase's product id, coin amount, price and status as public fields; status 9 is the
 * initial state and 0 means complete, and reset() puts every field back to those defaults.
 */
package com.solrodex.sgp.billing2;

import android.annotation.SuppressLint;

import java.util.Locale;

public class PurchaseInfo
{
    public String sku = null;
    public int coin = 0;
    public int price = 0;
    // 0: 完了, 9: 初期状態
    public int status = 9;

    public boolean isComplete() {
        return this.status == 0;
    }

    public void reset() {
        this.sku = null;
        this.coin = 0;
        this.price = 0;
        this.status = 9;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // Formats the fields as a query-style string. For example, right after reset it gives
        // sku=null&coin=0&price=0&status=9.
        return String.format(Locale.US, "sku=%s&coin=%d&price=%d&status=%d", this.sku, this.coin, this.price, this.status);
    }
}
