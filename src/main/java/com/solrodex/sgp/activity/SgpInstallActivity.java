/*
 * Receives an install intent and passes this activity and its intent to the application's ad
 * manager, if there is one. It then closes itself shortly afterwards without ever setting a
 * layout.
 */
package com.solrodex.sgp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.logging.Logger;

/**
 * アプリインストールをする為のactivity
 * Adクラスをcallする。
 */
public class SgpInstallActivity extends Activity {

	static String TAG = SgpInstallActivity.class.getSimpleName();

	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate");

		SgpApplication application = (SgpApplication) getApplication();
		if (application != null) {
			if(application.getAdManager() != null) {
				application.getAdManager().onInstalled(this, getIntent());
				
				Logger.debug(TAG, "application.getAdManager installed");
			}
			
			// The finish is posted 10 ms later on the current thread's Handler instead of being
			// called directly, so onCreate returns first. When getApplication returns null,
			// nothing is posted and the activity stays open.
			new Handler().postDelayed(new FinishDelayed(), 10L);
		}
	}

	/*
	 * 終了する
	 */
	private class FinishDelayed implements Runnable {

		@Override
		public void run() {

			try {
				Logger.debug(TAG, "finish");
				SgpInstallActivity.this.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
