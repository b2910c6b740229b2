// Stand-in for the Facebook Android SDK: the CallbackManager made by CallbackManager.Factory.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public final class CallbackManagerImpl implements CallbackManager {
	/** Request code of the login screen, as the real SDK uses. */
	public static final int LOGIN_REQUEST_CODE = 64206;

	private final List<FacebookCallback<LoginResult>> loginCallbacks =
			new ArrayList<FacebookCallback<LoginResult>>();

	public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
		if (callback != null) {
			// Every registered callback is kept and called, while the SDK keeps one callback per
			// request code, so a later registration replaces an earlier one.
			loginCallbacks.add(callback);
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST_CODE) {
			return false;
		}
		String userId = data != null ? data.getStringExtra("user_id") : null;
		List<FacebookCallback<LoginResult>> callbacks =
				new ArrayList<FacebookCallback<LoginResult>>(loginCallbacks);
		if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(userId)) {
			AccessToken token = new AccessToken(userId);
			LoginManager.getInstance().setCurrentAccessToken(token);
			for (FacebookCallback<LoginResult> callback : callbacks) {
				callback.onSuccess(new LoginResult(token));
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			for (FacebookCallback<LoginResult> callback : callbacks) {
				callback.onCancel();
			}
		} else {
			String message = data != null ? data.getStringExtra("error") : null;
			if (TextUtils.isEmpty(message)) {
				message = resultCode == Activity.RESULT_OK
						? "Login result has no user id" : "Login failed, result code " + resultCode;
			}
			for (FacebookCallback<LoginResult> callback : callbacks) {
				callback.onError(new FacebookException(message));
			}
		}
		return true;
	}
}
