// Stand-in for the Facebook Android SDK (com.facebook.AccessToken).
package com.facebook;

public final class AccessToken {
	private final String userId;

	/**
	 * Takes only a user id, unlike the SDK's full token.
	 */
	public AccessToken(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
