// Stand-in for the Crashlytics Answers SDK (com.crashlytics.android.answers.PurchaseEvent).
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class PurchaseEvent {
	private BigDecimal itemPrice;
	private Currency currency;
	private String itemId;
	private Boolean success;

	public PurchaseEvent putItemPrice(BigDecimal itemPrice) {
		this.itemPrice = itemPrice;
		return this;
	}

	public PurchaseEvent putCurrency(Currency currency) {
		this.currency = currency;
		return this;
	}

	public PurchaseEvent putItemId(String itemId) {
		this.itemId = itemId;
		return this;
	}

	public PurchaseEvent putSuccess(boolean success) {
		this.success = success;
		return this;
	}

	public BigDecimal getItemPrice() {
		return itemPrice;
	}

	public Currency getCurrency() {
		return currency;
	}

	public String getItemId() {
		return itemId;
	}

	public Boolean getSuccess() {
		return success;
	}

	@Override
	public String toString() {
		return "purchase itemId=" + itemId + " itemPrice=" + itemPrice
				+ " currency=" + (currency != null ? currency.getCurrencyCode() : null)
				+ " success=" + success;
	}
}
