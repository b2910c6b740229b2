// Stand-in for the Adjust SDK (com.adjust.sdk.AdjustEvent).
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
	private final String eventToken;
	private final Map<String, String> callbackParameters = new LinkedHashMap<String, String>();
	private Double revenue;
	private String currency;

	public AdjustEvent(String eventToken) {
		this.eventToken = eventToken;
	}

	/** A snapshot, as the real SDK fixes an event's content when it is tracked. */
	AdjustEvent(AdjustEvent other) {
		this.eventToken = other.eventToken;
		this.callbackParameters.putAll(other.callbackParameters);
		this.revenue = other.revenue;
		this.currency = other.currency;
	}

	/**
	 * Any key and value are stored, even null or empty ones, which the real SDK refuses to add.
	 */
	public void addCallbackParameter(String key, String value) {
		callbackParameters.put(key, value);
	}

	public void setRevenue(double revenue, String currency) {
		this.revenue = revenue;
		this.currency = currency;
	}

	public String getEventToken() {
		return eventToken;
	}

	public Map<String, String> getCallbackParameters() {
		return new LinkedHashMap<String, String>(callbackParameters);
	}

	/** Null when setRevenue was not called. */
	public Double getRevenue() {
		return revenue;
	}

	public String getCurrency() {
		return currency;
	}
}
