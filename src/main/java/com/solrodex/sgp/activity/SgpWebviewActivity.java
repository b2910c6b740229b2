/*
 * Hosts the game in a WebView and keeps it alive, bridging billing, ads, sound and permissions
 * between the page and the platform. onCreate loads the page from the "URL" extra and starts the
 * billing helper; onStart and onResume start a once-per-second countdown, and onHeartBeat restarts
 * it, so the page must keep calling it or a reload dialog appears. Purchases run from
 * purchaseProduct through the billing flow, receipt sending and consumption, and each result goes
 * back to the page as a script through execPurchaseCallback. The cached product list in
 * purchaseList feeds prices and receipt recovery. onPause, onStop, onDestroy and exitApp stop the
 * timer and release the WebView and billing helper.
 */
package com.solrodex.sgp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrodex.sgp.AppResources;
import com.solrodex.sgp.appinfo.AppInfo;
import com.solrodex.sgp.billing.BillingHelper;
import com.solrodex.sgp.billing.GmReceiptSender;
import com.solrodex.sgp.billing.Purchase;
import com.solrodex.sgp.billing.PurchaseJson;
import com.solrodex.sgp.billing.SkuListLoader;
import com.solrodex.sgp.billing2.PurchaseInfo;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.http.ProductQueryTask;
import com.solrodex.sgp.logging.Logger;
import com.solrodex.sgp.web.JsScripts;
import com.solrodex.sgp.web.SgpWebView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ゲーム本編表示アクティビティ
 *
 */
public class SgpWebviewActivity extends BaseActivity {

	/** DEBUGタグ */
	static final String logTag = SgpWebviewActivity.class.getSimpleName();

	/**
	 * Billing helper created in onCreate or googleRecovery; purchases are refused with status 900
	 * while it or its billingService is null, and it is disposed and cleared on exit and destroy.
	 */
	private BillingHelper purchaseHelper;

	/**
	 * The active game view; cleanWebView destroys it and sets it to null, so every user checks for
	 * null first.
	 */
	private SgpWebView webView = null;

	/**
	 * Page address from the launching intent, reloaded by both reload dialogs.
	 */
	private String url = null;
	/**
	 * Product JSON built from the product query, keyed by product ID with a "price" string per
	 * entry; it also gates receipt recovery, and a failed query stores null here.
	 */
	private JSONObject purchaseList = null;
	/**
	 * Created lazily on the first receipt and then reused for later purchases.
	 */
	private GmReceiptSender receiptSender;

	/**
	 * Created with the activity, so timer ticks posted through it run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Only one timer runs at a time: startTimer cancels the old one before scheduling a new one.
	 */
	private Timer heartBeatTimer = null;
	/**
	 * Ticks since the last startTimer; it starts at -1 so the immediate first tick makes it 0.
	 */
	private int heartBeatCount = 0;
	/**
	 * Number of seconds the countdown allows before the reload prompt; set from startTimer's
	 * argument.
	 */
	private int timerLength = 0;
	/**
	 * Debug-only overlays, created in onCreate only when the resource set is not a release build.
	 */
	private TextView heartBeatCountView = null;
	private TextView heartBeatView = null;
	/**
	 * Ticks since the last restart; after more than three, the heartbeat label is blanked, so it
	 * clears about four seconds after the last onHeartBeat.
	 */
	private int idleTicks = 0;
	/**
	 * Whichever reload dialog is on screen; a timer tick that finds it non-null dismisses it
	 * instead of counting down.
	 */
	private AlertDialog reloadDialog = null;
	/**
	 * Guard that keeps the two reload dialogs from stacking; closeReloadDialog clears it.
	 */
	private boolean reloadDialogShown = false;
	/**
	 * Seconds left, computed each tick as timerLength minus heartBeatCount and reset to 20 by
	 * cleanWebView.
	 */
	private int heartBeatRemaining = 20;
	/**
	 * Set once storage permission is denied, so onResume no longer resumes the page or restarts
	 * the timer while the exit dialog is up.
	 */
	private boolean exiting = false;
	/**
	 * Set by toTopActivity so onStop leaves WebView timers running during the move to the top
	 * screen.
	 */
	private boolean toTop = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(AppResources.layout.sgp_webview_layout_land);

		// Runs before the view and billing setup, which read the values it prepares.
		initParams();

		Intent intent = this.getIntent();
		if (intent != null) {
			// A missing extra leaves url null, which is still passed to setUpWebView.
			url = intent.getStringExtra("URL");
			Logger.debug(logTag, "onCreate url = " + url);
		}

		setUpWebView(url);

		// The helper survives only within this instance, so this check creates it at most once per
		// onCreate.
		if (purchaseHelper == null) {
			Logger.debug(logTag, "onCreate mPurchaseHelper null to setUpPurchaseHelper");

			setUpPurchaseHelper();
		}

		// デバッグ表示
		if (!getSgpResource().isRelease()) {
			// The views are reused if already present, but each onCreate adds them to the layout
			// again.
			if (heartBeatCountView == null) {
				heartBeatCountView = new TextView(this);
				heartBeatCountView.setTextColor(Color.WHITE);
			}

			heartBeatCountView.setText("");

			RelativeLayout baseInterLayout = (RelativeLayout) this.findViewById(AppResources.ViewIds.sgpWebviewBase);

			baseInterLayout.addView(heartBeatCountView);

			if (heartBeatView == null) {
				heartBeatView = new TextView(this);
				heartBeatView.setTextColor(Color.RED);
			}

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			lp.setMargins(0, 50, 0, 0);
			lp.addRule(RelativeLayout.ALIGN_BOTTOM);

			baseInterLayout.addView(heartBeatView, lp);

			heartBeatView.setText("");
		}

		// Registers this activity as the host used by callbacks such as the billing failure toast
		// and the receipt sender.
		setHostActivity(this);
		toTop = false;
	}

	/**
	 * Restarts the countdown from scratch. With pTimerLength 20, the immediate tick gives
	 * remaining 20, the tick at 20 s gives 0, and the tick at 21 s gives -1 and opens the reload
	 * prompt.
	 */
	private void startTimer(int pTimerLength) {

		this.heartBeatCount = -1;

		this.idleTicks = 0;

		this.timerLength = pTimerLength;

		// Cancelling first keeps two timers from both advancing the shared counters.
		if (this.heartBeatTimer != null) {

			this.heartBeatTimer.cancel();

			this.heartBeatTimer = null;
		}
		this.heartBeatTimer = new Timer();

		// First run at delay 0, then every 1000 ms, so the countdown starts right away.
		this.heartBeatTimer.schedule(new ReloadTimerTask(), 0, 1000);
	}

	/**
	 * Runs on the Timer's thread, so it only hands off the tick and touches no view.
	 */
	private class ReloadTimerTask extends TimerTask {

		@Override
		public void run() {

			new HeartBeatThread().start();
		}
	}

	/**
	 * Posts one tick to the UI thread; every field and view change happens inside the posted
	 * Runnable.
	 */
	@SuppressLint("NewApi")
	private class HeartBeatThread extends Thread {
		public void run() {

			handler.post(new Runnable() {
				public void run() {

					heartBeatCount++;

					idleTicks++;

					// While a reload dialog is showing, the tick only closes it; the counter still
					// advances but no countdown check is made.
					if (reloadDialog != null) {

						Logger.info(logTag, "MyThread closeReloadDialog");

						closeReloadDialog();
					} else {
						// Example: timerLength 20 and heartBeatCount 5 give 15 seconds remaining.
						heartBeatRemaining = timerLength - heartBeatCount;
						if (heartCounterShown) {
							if (heartBeatCountView != null) {

								heartBeatCountView.setText("CurrentHeartBeatCount = " + heartBeatRemaining + " TimerLength = " + timerLength);
								heartBeatCountView.invalidate();
							}

							Logger.info(logTag, "reloadTimer mHeartBeatCount = " + heartBeatCount);

							// Blanks the label that onHeartBeat filled once four ticks pass
							// without a new heartbeat.
							if (idleTicks > 3) {
								if (heartBeatView != null) {

									heartBeatView.setText("");
									heartBeatView.invalidate();
								}
							}
						} else {
							if (heartBeatCountView != null) {

								heartBeatCountView.setText("");
								heartBeatCountView.invalidate();
							}

							if (heartBeatView != null) {

								heartBeatView.setText("");
								heartBeatView.invalidate();
							}
						}

						// Fires only once the count passes timerLength, so a length of 20 gives 21
						// ticks before the prompt.
						if (heartBeatRemaining < 0) {

							Logger.info(logTag, "MyThread CurrentHeartBeatCount = " + heartBeatRemaining);

							if (webView != null) {
								Logger.debug(logTag, "null != mWebView showSelectReloadDialog");
								showSelectReloadDialog();
							} else {
								Logger.debug(logTag, "null == mWebView not showSelectReloadDialog");
							}

							// The timer stays cancelled until a dialog choice, onHeartBeat or a
							// lifecycle restart calls startTimer again.
							heartBeatTimer.cancel();

							idleTicks = 0;

							heartBeatCount = 0;
						}
					}
				}
			});
		}
	}

	/**
	 * Binds the layout's SgpWebView, sets it up with this activity and loads purchaseUrl; if the
	 * view cannot be found, the activity exits at once through finishWithoutWebView.
	 */
	private void setUpWebView(String purl) {
		Logger.debug(logTag, "settingWebView");

		webView = (SgpWebView) findViewById(AppResources.ViewIds.sgpWebView);
		//WebViewサービスがおかしい時の対応
		if (webView == null) {
			finishWithoutWebView();
			return;
		}

		webView.setVerticalScrollbarOverlay(true);
		webView.setup(this);
		webView.setBackgroundColor(Color.parseColor("#00000000"));

		// Reads the stored sound setting and writes it straight back, so the bridge applies it to
		// the new page.
		Boolean soundEnabled = webView.jsBridge.getSound();
		webView.jsBridge.setSound(soundEnabled);

		this.url = purl;

		webView.loadPage(purl);
	}

	/**
	 * Releases sound, destroys the WebView and disposes billing before finishing; onDestroy
	 * repeats these steps, but the cleared fields make the second pass do nothing.
	 */
	@Override
	protected void exitApp() {
		super.exitApp();

		Logger.debug(logTag, "exitApp");

		if (webView != null) {
			if (webView.jsBridge != null) {
				webView.jsBridge.releaseSound();
			}
		}

		//webView削除
		cleanWebView(webView);

		if (purchaseHelper != null) {
			Logger.debug(logTag, "onDestroy mPurchaseHelper.dispose");
			purchaseHelper.dispose();
			purchaseHelper = null;
		}

		//アプリ終了
		finish();
	}

	/**
	 * Only the Back key release is intercepted, and only when ENABLE_WEB_BACK is set and the page
	 * has history; otherwise the default handling runs, which finishes the activity.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		int keyCode = e.getKeyCode();

		if (keyCode == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_UP) {
			SgpResource sgpResource = new SgpResource(this);
			boolean webBackEnabled = sgpResource.getBooleValue("ENABLE_WEB_BACK");
			if (webBackEnabled) {
				Logger.debug(logTag, "EnableWebBack() true");

				// ゲーム中
				if (webView != null) {
					if (webView.canGoBack()) {
						webView.goBack();
						return true;
					}
				}
			}
		}
		Logger.debug(logTag, "super.dispatchKeyEvent(e)");

		return super.dispatchKeyEvent(e);
	}

	/**
	 * After the offer wall, only the WebView is resumed; otherwise ads are notified, sound resumes
	 * and, on Marshmallow or later, the permission check may start the countdown.
	 */
	@Override
	public void onStart() {
		super.onStart();

		Logger.debug(logTag, "onStart");

		if (tapjoyShown) {
			if (webView != null) {
				try {
					// onResume is called by reflection, and any failure is only printed, so
					// start-up continues.
					webView.getClass().getMethod("onResume").invoke(webView);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Logger.warning(logTag, "onStart isTapjoyShow");

		} else {

			if (app.getAdManager() != null) {
				app.getAdManager().onActivityStart(this);
			}

			resumeSound();
			// Marshmallow以上の場合のみ
			if (AppInfo.isMarshmallowOrLater()) {
				Logger.warning(logTag, "onStart checkSgpPermission");
				// Request code 3 is the only one onRequestPermissionsResult handles; a grant ends
				// in continueWeb.
				checkStoragePermission(3);
			}
		}
	}

	/**
	 * Pauses the page's sounds through the JavaScript bridge; does nothing if the view or bridge
	 * is gone.
	 */
	public void pauseSound() {

		//サウンド一時停止
		if (webView != null) {
			if (webView.jsBridge != null) {
				Logger.debug(logTag, "pauseSound");
				//WebView前提であるのでWebViewのチェック
				webView.jsBridge.pauseSounds();
			}
		}
	}

	/**
	 * Counterpart of pauseSound, also called after each purchase or offer-wall result is sent to
	 * the page.
	 */
	public void resumeSound() {

		//サウンド再開
		if (webView != null) {
			if (webView.jsBridge != null) {
				//WebView前提であるのでWebViewのチェック
				Logger.warning(logTag, "resumeSound");
				webView.jsBridge.resumeSounds();
			}
		}
	}

	/**
	 * Resumes ads and the WebView and restarts the 20-second countdown, unless the app is exiting
	 * or the offer wall is open.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();

		Logger.debug(logTag, "onResume isExit = " + exiting);

		if (!exiting) {

			if (app.getAdManager() != null) {
				app.getAdManager().onResume(this);
			}
			//ゲームタイマー再開
			if (webView != null) {
				try {
					webView.getClass().getMethod("onResume").invoke(webView);

					Logger.info(logTag, "to WebView onResume");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			Logger.debug(logTag, "onResume isTapjoyShow = " + tapjoyShown);

			//Tapjoy起動フラグ
			if (!tapjoyShown) {
				Logger.debug(logTag, "onResume to continueWeb");

				continueWeb();
			}
		}
	}

	/**
	 * Starts the 20-second countdown; onStart's permission grant and onResume can both call it,
	 * which is harmless because startTimer replaces any running timer.
	 */
	public void continueWeb() {
		Logger.debug(logTag, "continueWeb");

		startTimer(20);
	}

	/**
	 * Without a WebView there is nothing to show, so this runs the full exit path.
	 */
	@Override
	protected void finishWithoutWebView() {
		exitApp();
	}

	/**
	 * Cancels the timer but keeps the reference; startTimer replaces it with a new one.
	 */
	@SuppressLint("NewApi")
	private void stopTimers() {
		Logger.debug(logTag, "stopTimers");

		if (heartBeatTimer != null) {
			heartBeatTimer.cancel();
			Logger.info(logTag, "mytimer.cancel");
		}
		heartBeatCount = 0;

	}

	/**
	 * Pauses the page, its sound and ads, then stops the countdown so no tick fires while the
	 * activity is in the background.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		Logger.debug(logTag, "onPause");

		//ゲームタイマーPause
		if (webView != null) {
			try {
				webView.getClass().getMethod("onPause").invoke(webView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (webView != null) {
			if (webView.jsBridge != null) {
				pauseSound();
			}
		}
		if (app.getAdManager() != null) {
			app.getAdManager().onPause();
		}

		stopTimers();
		super.onPause();
	}

	/**
	 * WebView.pauseTimers acts on all WebViews in the process, which is why it is skipped when
	 * toTop is set.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onStop() {
		super.onStop();

		Logger.debug(logTag, "onStop");
		// Viewの終了
		if (app.getAdManager() != null) {
			app.getAdManager().onActivityStop(this);
		}

		//トップに戻る時はWebViewを止めない
		if (this.webView != null && !toTop) {
			webView.pauseTimers();
		}
		stopTimers();
	}

	//終了処理onDestroy
	@SuppressLint("NewApi")
	@Override
	public void onDestroy() {
		//終了
		Logger.debug(logTag, "onDestroy");

		// Same release steps as exitApp; after exitApp has already run, the fields are null and
		// these checks skip them.
		if (webView != null) {
			if (webView.jsBridge != null) {
				webView.jsBridge.releaseSound();
			}
		}
		//webView削除
		cleanWebView(webView);

		if (purchaseHelper != null) {
			Logger.debug(logTag, "onDestroy mPurchaseHelper.dispose()");
			purchaseHelper.dispose();
			purchaseHelper = null;
		}

		//タイマー終了
		stopTimers();
		super.onDestroy();
	}

	/**
	 * webView解放
	 *
	 * @param  inputView 消去するwebview
	 */
	private void cleanWebView(SgpWebView inputView) {

		// Stores inputView in the field first, and every step below works on that field. The field
		// is cleared once the view is destroyed.
		webView = inputView;

		Logger.debug(logTag, "webClean");

		if (webView != null) {

			// Detaching the clients first stops page callbacks from reaching this activity while
			// the view is torn down.
			webView.setWebChromeClient(null);

			webView.setWebViewClient(null);

			unregisterForContextMenu(webView);

			// Removal from the parent is attempted but may fail; destroy in finally still runs on
			// failure.
			try {
				ViewParent parent = webView.getParent();

				if (parent != null) {
					((ViewGroup) parent).removeView(webView);
				}
			} catch (Exception e) {

				Logger.error(logTag, "clear webView fail");
				e.printStackTrace();
			} finally {
				webView.destroy();
				webView = null;
				Logger.debug(logTag, "webClean finally");
			}

			Logger.debug(logTag, "webClean finish");

		} else {

			Logger.debug(logTag, "webClean null");
		}
		//毎回一緒
		stopTimers();

		// Resets the displayed remaining time so the next countdown starts from the default.
		heartBeatRemaining = 20;
	}

	/**
	 * 商品データ取得
	 *
	 * @param  view リロード先のwebview
	 */
	public void loadPurchaseList(final SgpWebView view) {
		Logger.info(logTag, "getPurchaseListCallBack start");

		// Without a billing helper the page still gets a callback, with a null product list.
		if (purchaseHelper == null) {
			Logger.debug(logTag, "getPurchaseListCallBack null is mPurchaseHelper");
			this.execPurchaseListCallback(view, null);
		} else {
			if (null == skuListLoader) {
				skuListLoader = new SkuListLoader(this);
			}

			// Asynchronous: the product list reaches the page only from inside this callback.
			skuListLoader.requestProductList(new ProductQueryTask.Callback() {
				@Override
				public void onResult(final int resultCode, final JSONObject bodyJson) {
					JSONObject aPurchases = null;
					switch (resultCode) {
					case 200:
						// Number of product entries in the response, used to split the request
						// into pages of 20.
						final int length = skuListLoader.getEntryCount(bodyJson);

						Logger.info(logTag, "onPfProductGetFinished length = " + length);
						skuRecords = skuListLoader.convertAllPfData(bodyJson);

						// Example: 45 entries give (45-1)/20 = 2, so the loop below runs for pages
						// 0, 1 and 2; 0 entries give 0 through Java division, so page 0 is still
						// requested once.
						final int repetitionCounts = (length - 1) / 20;
						int pageCount = 0;
						do {
							final Bundle apageBuf = skuListLoader.getRequestSkuBundle(bodyJson, pageCount);

							// Each page's result is merged into the JSON from the earlier pages,
							// so aPurchases grows across the loop.
							aPurchases = buildCallbackJson(purchaseHelper, apageBuf, aPurchases);

						} while (++pageCount <= repetitionCounts);

						// 商品情報の取得後の処理
						Logger.info(logTag, "to execGetPurcheseListCb");

						execPurchaseListCallback(view, aPurchases);

						break;
					// Any status other than 200 sends a null list, and the call below clears the
					// cached purchaseList.
					default:
						Logger.debug(logTag, "onPfProductGetFinished eroor");

						execPurchaseListCallback(view, null);

						Logger.debug(logTag, "to execGetPurcheseListCb");

						break;
					}
				}
			});
		}
	}

	/**
	 * 商品データ取得webview返入
	 *
	 * @param  view リロード先のwebview
	 * @param  pJson 商品情報データ
	 */
	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	private void execPurchaseListCallback(final SgpWebView view, JSONObject pJson) {

		// Caches the list for purchase prices and receipt recovery, then runs the page's callback
		// script with it.
		Logger.debug(logTag, "execGetPurcheseListCb start");

		purchaseList = pJson;

		// With no view to call back, the retry/cancel network dialog is shown instead.
		if (view == null) {
			showReloadDialog();

			Logger.error(logTag, "execGetPurcheseListCb webView is null showReloadDialog");

		} else {

			String script = JsScripts.getPurchaseListScript(purchaseList);

			Logger.info(logTag, "execGetPurcheseListCb script = " + script);

			// Before KitKat the script runs as a javascript: URL, since evaluateJavascript only
			// exists from API 19.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

				Logger.debug(logTag, "19以下");

				String loadScript = "javascript:" + script;
				view.loadUrl(loadScript);
			} else {
				view.evaluateJavascript(script, null);
			}
		}
	}

	/**
	 * Sends the offer wall result to the page using the same script path as the other callbacks,
	 * then resumes sound even if the view is gone.
	 */
	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	public void execTapjoyCallback(String execReslt) {

		String resultScript = JsScripts.execTapjoyScript(execReslt);

		Logger.debug(logTag, "execTapjoyCb param = " + execReslt + " script = " + resultScript);

		if (webView != null) {

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

				Logger.debug(logTag, "19以下");

				resultScript = "javascript:" + resultScript;

				webView.loadUrl(resultScript);
			} else {
				webView.evaluateJavascript(resultScript, null);
			}
		}
		resumeSound();
	}

	/**
	 * Passes the billing result to the helper; no super call is made, and a false return is only
	 * logged.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

		Logger.debug(logTag, "onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);

		if (!purchaseHelper.handleActivityResult(requestCode, resultCode, intent)) {

			Logger.debug(logTag, "onActivityResult !mPurchaseHelper.handleActivityResult(requestCode, resultCode, data) == false");
		}
	}

	// *****************************レシート未保存リカバリー（ここから）*****************************************

	public void recoveryBilling() {

		Logger.debug(logTag, "recoveryBilling");

		googleRecovery();
	}

	/**
	 * Resends purchases that are still unconsumed. A helper without a billing service is replaced
	 * and set up first, and the resend waits for setup success.
	 */
	private void googleRecovery() {

		Logger.debug(logTag, "googleRecovery");

		if (purchaseHelper == null || purchaseHelper.billingService == null) {
			purchaseHelper = new BillingHelper(this);
			purchaseHelper.startSetup(new BillingHelper.OnSetupListener() {

				@Override
				public void onSuccess(int status, String msg) {
					Logger.debug(logTag, "onIabSetupFinished status " + status + " meg " + msg);

					ArrayList<Purchase> purchases = purchaseHelper.getPurchases();
					if (purchases != null && purchases.size() > 0) {
						Logger.info(logTag, "Google未保存データ存在  レシート保存後リカバー");
						recoverReceipts(purchases);
					}
				}

				@Override
				public void onFailure(int status, String msg) {

					Logger.debug(logTag, "onSetupFailed status = " + status);
				}
			});

		} else {

			// The helper is already running, so owned purchases are read at once; an empty list
			// does nothing.
			ArrayList<Purchase> purchases = purchaseHelper.getPurchases();
			if (purchases != null && purchases.size() > 0) {
				Logger.info(logTag, "Google未保存データ存在  レシート再送信");
				recoverReceipts(purchases);
			}
		}
	}

	/**
	 * Uses the cached product list when present; otherwise it queries and pages it exactly like
	 * loadPurchaseList and then restores.
	 */
	private void recoverReceipts(final ArrayList<Purchase> purchases) {

		Logger.debug(logTag, "recoveryReceipt");

		if (purchaseList == null) {
			if (null == skuListLoader) {
				skuListLoader = new SkuListLoader(this);
			}

			skuListLoader.requestProductList(new ProductQueryTask.Callback() {
				@Override
				public void onResult(final int resultCode, final JSONObject bodyJson) {

					Logger.debug(logTag, "onPfProductGetFinished status = " + resultCode);
					JSONObject aPurchases = null;
					switch (resultCode) {
					case 200:

						final int length = skuListLoader.getEntryCount(bodyJson);

						Logger.info(logTag, "onPfProductGetFinished length = " + length);

						skuRecords = skuListLoader.convertAllPfData(bodyJson);

						final int repetitionCounts = (length - 1) / 20;

						Logger.info(logTag, "PF repetitionCounts = " + repetitionCounts);

						int pageCount = 0;
						do {
							final Bundle apageBuf = skuListLoader.getRequestSkuBundle(bodyJson, pageCount);
							aPurchases = buildCallbackJson(purchaseHelper, apageBuf, aPurchases);
						} while (++pageCount <= repetitionCounts);

						// Only a 200 result fills the cache; after a failure purchaseList stays
						// null and the restore below is skipped.
						purchaseList = aPurchases;

						break;
					default:
						Logger.debug(logTag, "onPfProductGetFinished eroor");

						break;
					}

					if (purchaseList != null) {
						restorePurchases(purchaseHelper, purchases, purchaseList);
					}
				}
			});
		} else {

			Logger.info(logTag, "Google未保存データ存在");
			// Cached list available, so no network query is needed.
			restorePurchases(purchaseHelper, purchases, purchaseList);

		}
	}

	// *****************************レシート未保存リカバリー（ここまで）*****************************************

	/**
	 * 商品購入コールバック
	 *
	 * @param webview      購入元webview
	 * @param productID    商品ID
	 * @param buyResult    購入結果
	 * @param purchaseJson 購入情報
	 */
	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	private void execPurchaseCallback(SgpWebView webview, String productID, int buyResult, String purchaseJson) {

		Logger.debug(logTag, "execPurchaseCallBack productId = " + productID + " status = " + buyResult + " param = " + purchaseJson);

		// Converts the billing or server code into the status the page expects; see
		// callbackReturnStatus.
		int resultStatus = callbackReturnStatus(buyResult);

		// Also replaces the activity's current view with the one passed in.
		webView = webview;

		if (webview != null) {

			String sendScript = JsScripts.execPurchaseScript(productID, resultStatus, purchaseJson);

			Logger.info(logTag, "sendScript = " + sendScript);

			// Sound resumes only when the script was sent, because a null view skips this whole
			// block.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				webview.loadUrl("javascript:" + sendScript);

			} else {
				webview.evaluateJavascript(sendScript, null);
			}
			resumeSound();
		}
	}

	/**
	 * ＪＳコールバックのステータス変換
	 *
	 * @param  buyResult 商品購入結果 成功時=>201 他
	 *
	 * @return 200 login完了
	 * 100 正常終了
	 * 900 課金APIエラー
	 * 902 購入エラー
	 * 903 その他のエラー(ペンディング中)
	 * 904 ログイン中フラグエラー
	 */
	public int callbackReturnStatus(int buyResult) {

		Logger.info(logTag, "callbackReturnStatus  status = " + buyResult);

		int responceStatus = 0;

		// Examples: 201 gives 100, 430 gives 902, 437 gives 904, 999 gives 903, -1005 gives 200,
		// and an unlisted code such as 7 or 900 falls to the default 900.
		switch (buyResult) {

		case -1005: {

			responceStatus = 200;

			break;
		}
		case 200:
		case 201: {
			responceStatus = 100;

			break;
		}

		case 430: {
			responceStatus = 902;

			break;
		}

		case 437: {
			responceStatus = 904;

			break;
		}

		case 500:
		case 999: {
			responceStatus = 903;

			break;
		}

		default: {
			responceStatus = 900;

			break;
		}
		}

		Logger.debug(logTag, "callbackReturnStatus status " + buyResult + " responceStatus = " + responceStatus);

		return responceStatus;
	}

	/**
	 * Creates a fresh helper and starts setup asynchronously; success is only logged.
	 */
	private void setUpPurchaseHelper() {

		Logger.debug(logTag, "setUpPurchaseHelper");

		purchaseHelper = new BillingHelper(this);

		purchaseHelper.startSetup(new BillingHelper.OnSetupListener() {

			@Override
			public void onSuccess(int status, String msg) {
				Logger.debug(logTag, "onIabSetupFinished status " + status + " meg " + msg);
			}

			@Override
			public void onFailure(int status, String msg) {
				Logger.debug(logTag, "onSetupFailed status " + status + " meg " + msg);

				// Failure is shown as a short toast on the host activity; the helper stays
				// assigned, so purchaseProduct's billingService check decides later.
				Toast.makeText(hostActivity, "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 商品購入処理
	 *
	 * @param productID 　商品ID
	 */
	public void purchaseProduct(final String productID) {

		// A null product ID is reported as -1005, which the page receives as status 200.
		if (productID == null) {//引数のproductIDをチェック
			execPurchaseCallback(webView, null, -1005, null);
		} else { //引数のproductIDが存在する場合

			// Refreshes the parameters read by sendLog and the receipt sender before this purchase
			// starts.
			initParams();

			// Billing not ready: the page gets 900 and no purchase flow starts.
			if (purchaseHelper == null || purchaseHelper.billingService == null) {
				execPurchaseCallback(webView, productID, 900, null);
			} else {
				Logger.debug(logTag, "mPurchaseHelper.inAppPurchase");
				// Log stages run in order: "1" before launch, "2" once the receipt payload is
				// built, "3" after the server reply, "4" after consumption, and "5" at every end
				// of the flow.
				sendLog(logSendName, authCode, productID, "1", null, null, null, null);
				purchaseHelper.launchPurchaseFlow(new BillingHelper.OnPurchaseListener() {
					@Override
					public void onPurchaseSucceeded(int status, String msg, final Purchase purchase) {

						// Price defaults to "0" when no product list is cached or the product has
						// no price entry.
						String price = "0";
						Logger.debug(logTag, "onPurchaseFinished status = " + status + " msg = " + msg);

						if (purchase != null) {

							Logger.debug(logTag, "null != purchase");

							if (purchaseList != null) {
								try {
									JSONObject pl = purchaseList.getJSONObject(productID);
									price = pl.getString("price");

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							// A null payload ends the purchase with status 900 without sending
							// anything to the server.
							String payload = PurchaseJson.buildPurchaseJson(purchase, price);

							if (payload == null) {

								Logger.error(logTag, "null == senderData");

								execPurchaseCallback(webView, productID, 900, null);

								sendLog(logSendName, authCode, productID, "5", purchase.getOrderId(), null, null, "900");

							} else {
								sendLog(logSendName, authCode, productID, "2", purchase.getOrderId(), null, null, null);

								if (receiptSender == null) {
									receiptSender = new GmReceiptSender(hostActivity, authCode, termId);
								}

								receiptSender.sendReceipt(new GmReceiptSender.ReceiptCallback() {
									@Override
									public void onResult(final int code, final boolean isConsume, final String param) {

										Logger.debug(logTag, "onReceiptSendFinished status " + code + " toConsume = " + isConsume + " param = " + param);
										sendLog(logSendName, authCode, productID, "3", purchase.getOrderId(), String.valueOf(code), null, null);

										// The server reply decides consumption; only a consumed
										// purchase with code 201 is reported to the ad manager.
										if (isConsume) {

											final boolean isConsumed = purchaseHelper.consumeItem(purchase);
											Logger.warning(logTag, "consumeItem isConsume = " + isConsumed + " purchase = " + purchase.getSku());

											sendLog(logSendName, authCode, productID, "4", purchase.getOrderId(), String.valueOf(code), String.valueOf(isConsumed), null);

											if (isConsumed) {
												if (code == 201) {

													PurchaseInfo skuRecode = null;

													if (skuRecords != null) {
														if (skuRecords.size() > 0) {
															skuRecode = skuRecords.get(purchase.getSku());
														}
													}
													// A SKU missing from skuRecords is still reported,
													// with price 0.
													if (skuRecode == null) {

														//渡す情報がない場合は空を渡す
														skuRecode = new PurchaseInfo();
														skuRecode.sku = purchase.getSku();
														skuRecode.price = 0;
													}

													if (app.getAdManager() != null) {
														Logger.debug(logTag, "購入結果をAdManagerに通知 skuRecode.sku = " + skuRecode.sku + " skuRecode.price " + skuRecode.price);

														app.getAdManager().onPurchaseFinished(hostActivity, app.getAuthCode(), skuRecode.sku, skuRecode.price);
													}
												}
											}

											// Reports the purchased SKU with the server code and
											// parameter, whether or not consumption succeeded.
											execPurchaseCallback(webView, purchase.getSku(), code, param);

											sendLog(logSendName, authCode, productID, "5", purchase.getOrderId(), String.valueOf(code), String.valueOf(isConsumed), String.valueOf(callbackReturnStatus(code)));

										} else {

											Logger.info(logTag, "productId = " + productID + " status = " + code);

											// Not consumed: the server code is passed on with no
											// parameter.
											execPurchaseCallback(webView, productID, code, null);

											sendLog(logSendName, authCode, productID, "5", purchase.getOrderId(), String.valueOf(code), null, String.valueOf(callbackReturnStatus(code)));
										}
									}
								}, payload);
							}
						} else {

							Logger.debug(logTag, "purchase is null");

							// A success callback without a purchase object is reported as 900.
							execPurchaseCallback(webView, productID, 900, null);

							sendLog(logSendName, authCode, productID, "5", null, String.valueOf(status), null, String.valueOf(callbackReturnStatus(status)));
						}
					}

					@Override
					public void onPurchaseFailed(int status, String msg) {

						Logger.debug(logTag, "onPurchaseErrow status = " + status + " msg = " + msg);

						// -1005 is passed through, so the page receives 200.
						if (status == -1005) {

							execPurchaseCallback(webView, productID, status, null);

							sendLog(logSendName, authCode, productID, "5", null, null, null, String.valueOf(callbackReturnStatus(status)));

						} else if (status == 7) {
							Logger.info(logTag, "アイテム所持");
							// Status 7: already owned purchases are restored with the cached
							// product list, then the page receives 200 through -1005.
							ArrayList<Purchase> purchases = purchaseHelper.getPurchases();
							if (purchases != null && purchases.size() > 0) {
								if (purchaseList != null) {
									restorePurchases(purchaseHelper, purchases, purchaseList);
									Logger.info(logTag, "makeRecovery");
								}
							}
							execPurchaseCallback(webView, productID, -1005, null);

							sendLog(logSendName, authCode, productID, "5", null, null, null, String.valueOf(callbackReturnStatus(status)));

						} else {

							// Every other failure reaches the page as 900.
							execPurchaseCallback(webView, productID, 900, null);

							sendLog(logSendName, authCode, productID, "5", null, null, null, String.valueOf(callbackReturnStatus(status)));
						}
					}
				}, 2, productID);
			}
		}
	}

	/**
	 * The gesture detector sees each touch first; only events it does not consume go to the
	 * default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (gestureDetector != null) {

			if (gestureDetector.onTouchEvent(event)) {
				Logger.debug(logTag, "onTouchEvent");

				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Dismisses and forgets the reload dialog; dismiss errors are ignored so the guard flag is
	 * still cleared.
	 */
	private void closeReloadDialog() {

		Logger.info(logTag, "closeReloadDialog");

		if (this.reloadDialog != null) {
			try {
				this.reloadDialog.dismiss();
			} catch (Exception e) {

			}
			this.reloadDialog = null;
		}
		this.reloadDialogShown = false;
	}

	/**
	 * Shown when the countdown expires: one button reloads url, the other restarts a 20-second
	 * countdown.
	 */
	private void showSelectReloadDialog() {
		Logger.debug(logTag, "showSelectReloadDialog");

		if (this.reloadDialogShown) {
			Logger.debug(logTag, "showSelectReloadDialog true return");
		} else {
			this.reloadDialogShown = true;

			final String[] titlePositiveNegatives = {getString(AppResources.StringIds.SGP_CAPTION_RELOAD), getString(AppResources.StringIds.SGP_CAPTION_WAIT)};

			this.reloadDialog = DialogHelper.showDialog(this, new DialogHelper.DialogCallback() {
				@Override
				public void onButtonClick(int which) {

					if (which == DialogInterface.BUTTON_POSITIVE) {
						closeReloadDialog();

						webView.loadPage(url);
					} else {
						// The timer's first tick is posted through the handler and runs after this
						// click handler, by which point closeReloadDialog has cleared
						// reloadDialog, so the tick counts down normally.
						startTimer(20);

						closeReloadDialog();
					}
				}
			}, getString(AppResources.StringIds.SGP_CAPTION_WAIT_TITLE), null, titlePositiveNegatives);
		}
	}

	/**
	 * リロードダイアログ出力
	 *
	 */
	@SuppressWarnings("deprecation")
	public void showReloadDialog() {

		// Network error prompt: retry reloads url, cancel exits the app.
		Logger.debug(logTag, "showReloadDialog mUrl = " + url);

		if (this.reloadDialogShown) {
			Logger.debug(logTag, "isShowReloadDialog true return");
		} else {
			this.reloadDialogShown = true;

			final String[] titlePositiveNegatives = {getResources().getString(AppResources.StringIds.SGP_CAPTION_RERTY), getResources().getString(android.R.string.cancel),};

			this.reloadDialog = DialogHelper.showDialog(this, new DialogHelper.DialogCallback() {
				@Override
				public void onButtonClick(int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// Only the guard is cleared here; reloadDialog stays set, so the next
						// timer tick dismisses it.
						reloadDialogShown = false;
						webView.loadPage(url);
					} else {
						closeReloadDialog();
						finishWithoutWebView();
					}
				}
			}, getString(AppResources.StringIds.SGP_MSG_ERR_NETWORK), null, titlePositiveNegatives);
		}
	}

	/**
	 * デバッグ用のハートビート秒数表示
	 */
	public void onHeartBeat(int pCount) {

		// The label is updated only when the heartbeat counter display is enabled.
		if (heartCounterShown) {
			if (heartBeatView != null) {

				heartBeatView.setText("heartBeat = " + pCount);
				heartBeatView.setTextSize(14);
				heartBeatView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
				heartBeatView.invalidate();

			}
		}
		// Every heartbeat restarts the countdown with pCount seconds, so a page calling this
		// regularly holds the reload prompt off.
		startTimer(pCount);
	}

	//再ログインやエラー時のトップへの遷移
	public void toTopActivity(SgpWebView view) {
		Logger.debug(logTag, "toTopActivity");

		// Set before the activity stops, so onStop leaves WebView timers running.
		toTop = true;

		if (view != null) {

			webView = view;

			cleanWebView(webView);

			Logger.debug(logTag, "view.webClean");
		}

		if (purchaseHelper != null) {

			// The helper is disposed here but the field keeps the disposed object.
			purchaseHelper.dispose();
			Logger.debug(logTag, "mPurchaseHelper dispose");
		}

		// The "TO_TOP" extra tells the top activity why it was opened; CLEAR_TOP removes
		// activities above it in the stack.
		Intent intent = new Intent(getApplication(), SgpTopActivity.class);
		intent.putExtra("TO_TOP", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();

	}

	//パーミッションチェック
	@SuppressLint("NewApi")
	protected void checkStoragePermission(int reqCode) {

		// checkSelfPermission needs API 23, which is why onStart calls this only on Marshmallow or
		// later.
		int grantResult = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

		Logger.debug(logTag, "checkSgpPermission isExternal = " + grantResult);

		// Permission missing: the countdown waits for the user's answer in
		// onRequestPermissionsResult.
		if (grantResult != PackageManager.PERMISSION_GRANTED) {

			String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
			this.requestPermissions(permission, reqCode);
		} else {
			Logger.debug(logTag, "権限有り to continueWeb");
			continueWeb();
		}
	}

	//パーミッション許可ダイアログをタップ時の処理
	@Override
	@SuppressLint("Override")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Logger.debug(logTag, "onRequestPermissionsResult requestCode = " + requestCode);

		int grantResultsLength = grantResults.length;
		Logger.debug(logTag, "grantResultsLength  = " + grantResultsLength);

		// Only the request made in onStart is handled; other codes are ignored.
		if (3 == requestCode) { //SGPCODEのみ対応

			// An empty result array, such as from an interrupted request, leaves the countdown
			// unstarted.
			if (grantResultsLength > 0) {

				boolean isChekResult = true;

				for (int grantResult : grantResults) {

					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						isChekResult = false;
						break;
					}
				}

				Logger.debug(logTag, "isChekResult = " + isChekResult);

				if (isChekResult) {

					Logger.debug(logTag, "許可");
					continueWeb();

				} else {

					Logger.debug(logTag, "拒否");

					// Marks the exit before the dialog so onResume skips the page and the timer;
					// either button then exits the app.
					exiting = true;

					DialogHelper.showConfirm(this, new DialogHelper.DialogCallback() {
						@Override
						public void onButtonClick(int which) {
							exitApp();
						}
					}, getString(AppResources.StringIds.SGP_MSG_ERR_EXTERNAL_STORAGE));
				}
			} else {
				Logger.debug(logTag, "grantResultsLength 0");
			}
		}
	}

	//Tapjoy用の処理
	public void showOfferWall(String reqParam) {

		// Opens the ad manager's offer wall; its result comes back through execTapjoyCallback.
		Logger.debug(logTag, "showOfferWall = " + reqParam);

		// Set before showing, so the onStart and onResume calls caused by the offer wall skip the
		// countdown and sound restart.
		tapjoyShown = true;

		app.getAdManager().showOfferWall(reqParam);
	}
}
