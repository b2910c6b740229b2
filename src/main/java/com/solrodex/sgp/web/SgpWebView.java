/*
 * A WebView subclass for the game pages. setup enables script and storage, creates one
 * JavascriptBridge, and installs the page and chrome clients that route page commands to the host
 * activity. Pages load with headers from HttpHelper only while the network is connected; otherwise
 * the host shows its reload dialog. A background polling task turns a load that isn't cancelled
 * within two seconds into a reload confirm dialog. startReloadCheck arms that deadline and
 * cancelReloadCheck clears it; the deadline is guarded by this view's monitor. Back navigation
 * returns to the top activity instead of walking page history.
 */
package com.solrodex.sgp.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.solrodex.sgp.AppResources;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.appinfo.AppInfo;
import com.solrodex.sgp.common.NetworkUtils;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.http.HttpHelper;
import com.solrodex.sgp.logging.Logger;

import java.util.Calendar;
import java.util.Map;

public class SgpWebView extends WebView
{
	static final String logTag = SgpWebView.class.getSimpleName();

	private LinearLayout progressBar;

	/**
	 * Set by setup. configureSettings, the loaders, the dialogs and goBack all dereference it.
	 */
	private SgpWebviewActivity hostActivity = null; // 親アクティビティ
	public JavascriptBridge jsBridge = null;

	/**
	 * Substrings that make isBlockedUrl report a match. While null, nothing matches.
	 */
	private String[] blockedUrl = null;

	private Context appContext = null;

	private AlertDialog dialogReloadConfirm = null;
	private ReloadCheckTask reloadCheckTask = null;
	private long reloadConfirmStartTime = 0;
	/**
	 * How long a started reload check may go uncancelled before the confirm dialog is shown.
	 */
	private final int timeoutMs = 2000;

	/**
	 * Lets the dialog callback reload this view from inside the anonymous class.
	 */
	private SgpWebView self = null;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public SgpWebView(final Context context)
	{
		super(context);
		this.appContext = context.getApplicationContext();
		self = this;
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs アトリビュート
	 */
	public SgpWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		appContext = context.getApplicationContext();
		self = this;
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs アトリビュート
	 * @param defStyle デフォルトスタイル
	 */
	public SgpWebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		appContext = context.getApplicationContext();
		self = this;
	}

	/**
	 * WebViewセットアップ
	 * @param activity 親Activity
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void setup(SgpWebviewActivity activity)
	{
		// Only the first activity passed is kept. It must be stored before configureSettings,
		// which reads its resources.
		if (hostActivity == null) {
			hostActivity = activity;
		}

		// set webview settings
		configureSettings();

		// Created once and shared with the chrome client, so repeated setup calls reuse the same
		// bridge and SoundManager.
		if (jsBridge == null) {
			jsBridge = new JavascriptBridge(this.hostActivity);
		}

		// Set web view client
		setWebViewClient(new SgpWebViewClient(hostActivity));

		setWebChromeClient(new SgpChromeClient(hostActivity, jsBridge));

		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				hostActivity.openOptionsMenu();
				// Returning false leaves the long click unconsumed after the options menu opens.
				return false;
			}
		});
	}

	/**
	 * onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		Logger.info(logTag, "onResume");

		// resumeTimers restarts JavaScript timers for all WebViews in the process.
		resumeTimers();
	}

	/**
	 * WebView設定
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void configureSettings()
	{
		Logger.debug(logTag, "webViewSeting");

		this.setVerticalScrollbarOverlay(true);

		this.getSettings().setPluginState(WebSettings.PluginState.ON);
		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setDomStorageEnabled(true);

		// Remote content debugging is enabled only for non-release resource sets on API 19 or
		// later.
		if (hostActivity.getSgpResource().isRelease() == false
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Logger.error(logTag, "setWebContentsDebuggingEnabled");
			setWebContentsDebuggingEnabled(true);
		}

		// Before Android 4.3, the storage database path is set explicitly to a private app
		// directory.
		if (!AppInfo.isJellyBeanMr2OrLater()) {
			String databasePath = hostActivity.getApplicationContext()
					.getDir("localstorage", Context.MODE_PRIVATE).getPath();
			Logger.debug(logTag, "webViewSeting databasePath = " + databasePath);
			this.getSettings().setDatabasePath(databasePath);
		}

		this.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		this.getSettings().setSupportMultipleWindows(false);
	}

	/**
	 * @param show プログレスバーの表示フラグ
	 */
	public void showProgress(boolean show)
	{
		// The progress view is looked up lazily in the host layout and cached. If it isn't found,
		// show and hide do nothing.
		if (progressBar == null) {
			progressBar = (LinearLayout) hostActivity.findViewById(AppResources.ViewIds.sgpWebviewProgress);	// プログレスバー
		}

		if (show) {
			if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.postInvalidate();
			}
		} else {
			if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
				progressBar.setVisibility(View.GONE);
				progressBar.postInvalidate();
			}
		}
	}

	/**
	 * load page
	 * @param url page uri.
	 */
	public void loadPage(final String url)
	{
		loadPageWithHeaders(url, false);
	}

	private void loadPageWithHeaders(final String url, boolean isRecovery)
	{
		Logger.debug(logTag, "loadUrlWithExtraHeaders isRecovery = " + isRecovery);

		if (NetworkUtils.isNetworkConnected(appContext)) {
			Map<String, String> headers = HttpHelper.createHeaders(hostActivity);

			// A recovery load does not load the URL; it hands off to the host's recoveryBilling
			// instead.
			if (isRecovery) {
				hostActivity.recoveryBilling();
			} else {
				// Debug mode only adds logging; both branches load the same URL with the same
				// headers.
				if (WebConfig.serverDebug) {
					Logger.debug(logTag, "loadUrlWithExtraHeaders SERVER_DEBUG url = " + url);
					String gsUrl = hostActivity.getGsUrl();
					Logger.debug(logTag, "gsUrl = " + gsUrl);
					loadUrl(url, headers);
				} else {
					loadUrl(url, headers);
				}
			}
		} else {
			Logger.debug(logTag, "mActivity.showReloadDialog");
			hostActivity.showReloadDialog();
		}
	}

	public void checkRecovery(final String url) {
		boolean isRecovery = false;
		if (url.indexOf("data:") != 0) {
			if (url.indexOf("mypage") > 0) {
				Logger.info(logTag, "url.indexOf(mypage) isRecovery true");
				isRecovery = true;
			}

			Logger.debug(logTag, "isRecovery = " + isRecovery);

			if (isRecovery) {
				loadPageWithHeaders(url, isRecovery);
			}
		}
	}

	@Override
	public void goBack() {
		// Brings the top activity forward with the ones above it cleared and finishes this host,
		// so back never walks page history.
		Intent openIntent = new Intent(hostActivity.getApplicationContext(), SgpTopActivity.class);
		openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_CLEAR_TOP);

		hostActivity.startActivity(openIntent);
		hostActivity.finish();
	}

	private void armStartTime() {
		synchronized(this) {
			if (dialogReloadConfirm == null) {
				// Sets the deadline to now plus 2000 ms: armed at 10000 ms, it expires at 12000,
				// and a call during polling only moves it later. With the confirm dialog already
				// open, it becomes 0, and the poll then ends without a dialog.
				reloadConfirmStartTime = Calendar.getInstance().getTimeInMillis() + timeoutMs;
			} else {
				reloadConfirmStartTime = 0;
			}
		}
	}

	private void clearStartTime() {
		synchronized(this) {
			Logger.debug(logTag, "clearStartTime");
			reloadConfirmStartTime = 0;
		}
	}

	private long getStartTime() {
		synchronized(this) {
			return reloadConfirmStartTime;
		}
	}

	/**
	 * Written by both the worker and the UI thread, hence volatile.
	 */
	private volatile long pollStartTime;

	private class ReloadCheckTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {

			boolean showConfirm = true;

			pollStartTime = getStartTime();

			while (true) {

				// Each pass posts a fresh read of the deadline to the UI thread, so the worker
				// sees changes made there one pass later.
				hostActivity.runOnUiThread(
						new Runnable() {

							@Override
							public void run() {
								pollStartTime = getStartTime();
							}
						}
				);

				// 0 means the check was cancelled. Passing the deadline means no cancel arrived in
				// time. Checked every 100 ms.
				if (pollStartTime == 0) {
					showConfirm = false;
					break;
				} else if (Calendar.getInstance().getTimeInMillis() > pollStartTime) {
					break;
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			hostActivity.runOnUiThread(
				new Runnable() {

					@Override
					public void run() {
						pollStartTime = getStartTime();
					}
				}
			);

			// Asks for the confirm dialog only if the check is still armed and the loop ended on
			// the deadline.
			return (pollStartTime != 0) && showConfirm;
		}

		@Override
		protected void onPostExecute(Boolean showReloadConfirm) {
			showReloadConfirm(showReloadConfirm);
		}
	}

	public void startReloadCheck() {
		armStartTime();

		// Only one task polls at a time; while one is running, a new call only re-arms the
		// deadline.
		if (reloadCheckTask == null) {
			// Any dialog left over from an earlier check is closed before a new poll starts.
			dismissReloadDialog();

			reloadCheckTask = new ReloadCheckTask();
			reloadCheckTask.execute();
		}
	}

	public void cancelReloadCheck() {
		clearStartTime();
		dismissReloadDialog();
	}

	private void dismissReloadDialog() {
		if (dialogReloadConfirm != null) {
			try {
				dialogReloadConfirm.dismiss();
			} catch (Exception e) {}
			dialogReloadConfirm = null;
		}
	}

	private synchronized void showReloadConfirm(boolean show) {
		// At most one confirm dialog is shown. Retry reloads this view, and cancel only closes it.
		if (show && dialogReloadConfirm == null) {
			String[] buttons = new String[] {
					hostActivity.getApplicationContext().getString(AppResources.StringIds.SGP_CAPTION_RERTY),
					hostActivity.getApplicationContext().getResources().getString(android.R.string.cancel)};

			String msg = hostActivity.getString(AppResources.StringIds.SGP_MSG_CONFIRM_WEBVIEW_RELOAD);

			dialogReloadConfirm = DialogHelper.showDialog(
					hostActivity,
					new DialogHelper.DialogCallback() {
						@Override
						public void onButtonClick(int which) {
							if(which == DialogInterface.BUTTON_POSITIVE) {
								try {
									self.reload();
								} catch (Exception e) {}
							}
						}
					},
				msg,
				null,
				buttons);
		}

		// Clearing the task lets the next startReloadCheck start a new poll.
		if (reloadCheckTask != null) {
			reloadCheckTask = null;
		}
	}

	/**
	 * URLがブロック対象か判定します。
	 * @param url 判定するURL
	 */
	public boolean isBlockedUrl(String url) {

		boolean isBlocked = false;

		// data: URLs never match. Otherwise, any listed substring anywhere in the URL marks it
		// blocked.
		if (url.indexOf("data:") != 0) {
			if (blockedUrl != null && blockedUrl.length > 0) {
				for (String block : blockedUrl) {
					if (url.contains(block)) {
						isBlocked = true;
					}
				}
			}
		}

		return isBlocked;
	}
}
