// Stand-in for the Facebook Android SDK (com.facebook.login.widget.LoginButton).
// A click starts the sign-in screen with action "com.facebook.LOGIN" and request code 64206;
// its result comes back through CallbackManager.onActivityResult.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {
	public static final String LOGIN_ACTION = "com.facebook.LOGIN";

	private final ArrayList<String> readPermissions = new ArrayList<String>();
	private final List<FacebookCallback<LoginResult>> callbacks =
			new ArrayList<FacebookCallback<LoginResult>>();

	public LoginButton(Context context) {
		super(context);
		setDefaultText();
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDefaultText();
	}

	private void setDefaultText() {
		if (TextUtils.isEmpty(getText())) {
			setText("Facebook");
		}
	}

	public void setReadPermissions(String... permissions) {
		readPermissions.clear();
		if (permissions != null) {
			readPermissions.addAll(Arrays.asList(permissions));
		}
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		((CallbackManagerImpl) callbackManager).registerLoginCallback(callback);
		callbacks.add(callback);
	}

	@Override
	public boolean performClick() {
		super.performClick();
		startLogin();
		return true;
	}

	private void startLogin() {
		Activity activity = findActivity(getContext());
		if (activity == null) {
			reportError("no screen to sign in from");
			return;
		}
		Intent intent = new Intent(LOGIN_ACTION);
		intent.putStringArrayListExtra("permissions", new ArrayList<String>(readPermissions));
		try {
			activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			reportError("no sign-in screen on this device");
		}
	}

	private void reportError(String message) {
		for (FacebookCallback<LoginResult> callback : new ArrayList<FacebookCallback<LoginResult>>(callbacks)) {
			callback.onError(new FacebookException(message));
		}
	}

	private static Activity findActivity(Context context) {
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}
}
