// Stand-in for the Facebook Android SDK (com.facebook.login.LoginManager).
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {
	private static final LoginManager instance = new LoginManager();

	private AccessToken currentAccessToken;
	private int logOutCount;

	private LoginManager() {
	}

	public static LoginManager getInstance() {
		return instance;
	}

	public synchronized void logOut() {
		currentAccessToken = null;
		logOutCount++;
	}

	/** Set by the stand-in CallbackManager after a successful login. */
	public synchronized void setCurrentAccessToken(AccessToken token) {
		currentAccessToken = token;
	}

	/** For tests: the token of the last login, or null after logOut. */
	public synchronized AccessToken getCurrentAccessToken() {
		return currentAccessToken;
	}

	/** For tests: how many times logOut was called. */
	public synchronized int getLogOutCount() {
		return logOutCount;
	}

	/** For tests: forgets the token and the logOut count. */
	public synchronized void reset() {
		currentAccessToken = null;
		logOutCount = 0;
	}
}
