/*
 * Runs the startup screen: it checks network, storage and permission, lays the my-page, movie and
 * Facebook buttons over a 1920x1080 key visual, and sends the player on to SgpWebviewActivity once
 * an account is resolved. A my-page tap calls CreateApi when no auth code is stored and GetPlayApi
 * otherwise, while a Facebook login calls GetWithFbApi or GetOnlyFbApi, which on 404 chain to
 * LinkApi or CreateOnlyFbApi. The response listeners store the returned identity in app as each
 * case needs, connect Tapjoy when TAPJOY_SDK_KEY is set, and end in playContinue, which starts the
 * web screen once and finishes this activity. The isEventStarted flag blocks a second request
 * while one is pending and is cleared when an error, a cancel or the movie screen's return lets
 * the user try again. Failures go through handleTaskError to retry or error dialogs, and billing
 * setup in onCreate resends stored purchase receipts alongside the login flow.
 */
package com.solrodex.sgp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.solrodex.sgp.AppResources;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.TermEntry;
import com.solrodex.sgp.api.CreateApi;
import com.solrodex.sgp.api.CreateOnlyFbApi;
import com.solrodex.sgp.api.GetOnlyFbApi;
import com.solrodex.sgp.api.GetPlayApi;
import com.solrodex.sgp.api.GetWithFbApi;
import com.solrodex.sgp.api.LinkApi;
import com.solrodex.sgp.api.ResponseListener;
import com.solrodex.sgp.appinfo.AppInfo;
import com.solrodex.sgp.appinfo.ViewUtil;
import com.solrodex.sgp.billing.BillingHelper;
import com.solrodex.sgp.billing.SkuListLoader;
import com.solrodex.sgp.common.NetworkUtils;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.http.ProductQueryTask;
import com.solrodex.sgp.http.ServiceUrls;
import com.solrodex.sgp.http.UrlFetchTask;
import com.solrodex.sgp.logging.Logger;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 起動画面.
 *
 */
@SuppressLint("NewApi")
public class SgpTopActivity extends BaseActivity {
	static final String TAG = SgpTopActivity.class.getSimpleName();
	/** ターミナルstatus プレイ制限 */
	private final int limitPlayCode = 98;
	/** ターミナルstatus 未対応 */
	private final int unsupportedCode = 99;
	/** ターミナルstatus	ストレージが取得できない場合 */
	private final int externalStorageCode = 97;
	/** View初期化済かどうかのフラグ */
	private boolean isViewSetting = false;
	/** 幅 */
	private int topBaseWidth = 0;
	/** 高さ */
	private int topBaseHeight = 0;

	/**
	 * Root of the key visual; its measured width and height drive the margins and button sizes
	 * computed in setupImageView.
	 */
	private RelativeLayout topBaseLayout; // Topベース
	/**
	 * Looked up by createMyPageButton or setupImageView, whichever runs first; its activated state
	 * marks a request in progress.
	 */
	private ImageButton myPageButton; // マイページボタン
	/**
	 * Looked up the same way as the my-page button; onActivityResult resets its activated state
	 * when the movie screen returns.
	 */
	private ImageButton movieButton; // Movieボタン

	/** Facebook認証ボタンの実体 */
	private LoginButton facebookLoginButton = null;
	/** Facebook認証コールバック */
	private CallbackManager callbackManager;
	/** Facebook認証ボタンの幅 */
	private int facebookWidth = 0;
	/** 再送情報のJSON */
	private JSONObject recoveryJson = null;
	/** Facebook認証時のID保管 */
	private String facebookIdTemp = null;

	// -- フラグ
	/** 走行アプリからショートカットからTOPアプリへ戻ってくるかのフラグ */
	private boolean toTopFlag = false;
	/** 通知からTOPへ戻ってくるかのフラグ */
	private boolean toGcmFlag = false;
	/** 2重起動チェック用フラグ */
	private boolean isEventStarted = false;
	/** 起動フラグ */
	private boolean isStarted = false; // 1回目かどうかのフラグ

	/** CRT API レスポンスリスナ */
	private final ResponseListener createApiListener = new ResponseListener() {
		// Stores the new identity in app before installAdManager and Tapjoy use the auth code,
		// then hands off to playContinue; an exception clears isEventStarted so the my-page button
		// can be tapped again, and its message is shown only when logging is enabled.
		@Override
		public void onSuccess(int statusCode, TermEntry entry) {
			Logger.info(TAG, "createAPIListener onFinished status = " + statusCode);
			try {
				app.setTermId(entry.getTermId());
				app.setAuthCode(entry);
				app.setInvitationCode(entry.getInvitationCode());

				// 広告
				String authCode = entry.getAuthCode();
				Logger.debug(TAG, "新規、広告SDK installAdManager");
				installAdManager(authCode);
				// Tapjoy
				String tapJoyKey =  resource.getResourceString("TAPJOY_SDK_KEY");
				if (!TextUtils.isEmpty(tapJoyKey)) {
					connectTapjoy(tapJoyKey, authCode);
					Logger.warning(TAG, "TapjoyConnect");
				}

				// WEB画面生成
				playContinue();
			} catch (Exception e) {
				isEventStarted = false;
				if (Logger.isEnabled()) showMessage("createAPIListener : error :" + e.getMessage());
			}
		}

		// Non-Facebook failures pass false, so a retry after a connection error goes back through
		// CreateApi or GetPlayApi rather than a Facebook API.
		@Override
		public void onFailure(int statusCode) {
			Logger.error(TAG, "createAPIListener onError status = " + statusCode);
			handleTaskError(statusCode, false);
		}
	};

	/** GET ユーザ情報取得API レスポンスリスナ */
	private final ResponseListener getApiListener = new ResponseListener() {
		@Override
		public void onSuccess(int statusCode, TermEntry entry) {
			Logger.warning(TAG, "SgpGetAPI getAPIListener onFinished");
			try {
				// A positive status means play is restricted; the restriction dialog exits the
				// app, so playContinue is skipped. Unlike the create path, the auth code and term
				// id already in app are kept and only the invitation code is refreshed.
				if (entry.getStatus() > 0) {
					Logger.info(TAG, "プレイ制限");
					showTerminalStatus(limitPlayCode);
				} else {
					app.setInvitationCode(entry.getInvitationCode());
					// Tapjoy
					String tapJoyKey =  resource.getResourceString("TAPJOY_SDK_KEY");
					if (!TextUtils.isEmpty(tapJoyKey)) {
						connectTapjoy(tapJoyKey, entry.getAuthCode());
						Logger.warning(TAG, "TapjoyConnect");
					}

					// WEB画面生成
					playContinue();
				}
			} catch (Exception e) {
				isEventStarted = false;
				if (Logger.isEnabled()) showMessage("getAPIListener error :" + e.getMessage());
			}
		}

		@Override
		public void onFailure(int statusCode) {
			Logger.debug(TAG, "getAPIListener onError status = " + statusCode);
			handleTaskError(statusCode, false);
		}

	};

	/** GET ユーザ情報取得API レスポンスリスナ */
	private final ResponseListener getOnlyFbListener = new ResponseListener() {
		@Override
		public void onSuccess(int statusCode, TermEntry entry) {
			Logger.info(TAG, "getOnlyFBAPIListener onFinished pfUser = " + entry);
			try {
				// Facebook paths also log out of Facebook before showing the restriction dialog.
				if (entry.getStatus() > 0) {
					Logger.info(TAG, "getOnlyFBListener onFinished プレイ制限");
					logOutFacebook();
					showTerminalStatus(limitPlayCode);
				} else {
					// Only 200 and 404 are acted on. 200 means the Facebook id already has an
					// account, which is adopted as in the create path but without
					// installAdManager; 404 chains to CreateOnlyFbApi with the same entry, whose
					// reply reaches createOnlyFbListener.
					if (statusCode == 200) {
						// すでに登録済みの場合
						app.setTermId(entry.getTermId());
						app.setAuthCode(entry);
						app.setInvitationCode(entry.getInvitationCode());

						// Tapjoy
						String tapJoyKey = resource.getResourceString("TAPJOY_SDK_KEY");
						if (!TextUtils.isEmpty(tapJoyKey)) {
							connectTapjoy(tapJoyKey, entry.getAuthCode());
							Logger.warning(TAG, "TapjoyConnect");
						}

						// WEB画面生成
						playContinue();
					} else if (statusCode == 404) {
						// 新規
						String url = new ServiceUrls(hostActivity).getCreateUrl();
						Logger.warning(TAG, "SgpGetOnlyFBAPI → 404 → SgpCreateOnlyFBAPI");
						new CreateOnlyFbApi(url, getUserAgent(), getRemodelingState()).request(createOnlyFbListener, entry);
					}
				}
			} catch (Exception e) {
				isEventStarted = false;
				logOutFacebook();
				if (Logger.isEnabled()) showMessage("getOnlyFBListener error :" + e.getMessage());
			}
		}

		@Override
		public void onFailure(int statusCode) {
			Logger.debug(TAG, "getOnlyFBListener onError status = " + statusCode);
			// Facebook failures pass true, so the retry dialog resends the stored Facebook id and
			// a non-connection error logs out of Facebook.
			handleTaskError(statusCode, true);
		}

	};

	/** CRT API レスポンスリスナ */
	private final ResponseListener createOnlyFbListener = new ResponseListener() {

		@Override
		public void onSuccess(int statusCode, TermEntry entry) {
			Logger.info(TAG, "SgpCreateOnlyFBAPI onFinished pfUser = " + entry);
			try {
				if (entry.getStatus() > 0) {
					Logger.info(TAG, "createOnlyFBListener onFinished プレイ制限");
					logOutFacebook();
					showTerminalStatus(limitPlayCode);
				} else {
					// Only 201 proceeds; this is the one Facebook path that calls
					// installAdManager, matching the plain create path.
					if (statusCode == 201) { // 新規
						app.setTermId(entry.getTermId());
						app.setAuthCode(entry);
						app.setInvitationCode(entry.getInvitationCode());
						// 広告
						String authCode = entry.getAuthCode();
						Logger.debug(TAG, "SgpCreateOnlyFBAPI 新規、広告SDK installAdManager");
						installAdManager(authCode);
						// Tapjoy
						String tapJoyKey =  resource.getResourceString("TAPJOY_SDK_KEY");
						if (!TextUtils.isEmpty(tapJoyKey)) {
							connectTapjoy(tapJoyKey, authCode);
							Logger.warning(TAG, "createOnlyFBListener TapjoyConnect");
						}
						// WEB画面生成
						playContinue();
					}
				}
			} catch (Exception e) {
				isEventStarted = false;
				logOutFacebook();
				if (Logger.isEnabled()) showMessage("createOnlyFBListener error :" + e.getMessage());
			}
		}

		@Override
		public void onFailure(int statusCode) {
			Logger.debug(TAG, "createOnlyFBListener onError status = " + statusCode);
			handleTaskError(statusCode, true);
		}

	};

	/** GET with Facebook API レスポンスリスナ */
	private final ResponseListener getWithFbListener = new ResponseListener() {
		@Override
		public void onSuccess(int statusCode, TermEntry entry) {
			Logger.info(TAG, "getWithFBListener onFinished pfUser = " + entry);
			try {
				if (entry.getStatus() > 0) {
					Logger.info(TAG, "getWithFBListener onFinished プレイ制限");
					logOutFacebook();
					showTerminalStatus(limitPlayCode);
				} else {
					// 200 means the Facebook id maps to an account. If its auth code equals the
					// one stored in app, only the term id and invitation code are updated;
					// otherwise, including when app holds no auth code, the user must confirm
					// before the stored identity is overwritten.
					if (statusCode == 200) {
						String localAuth = app.getAuthCode();
						String newAuth = entry.getAuthCode();
						Logger.warning(TAG, "SgpGetWithFBAPI getWithFBListener compare authCode");
						if (!TextUtils.isEmpty(localAuth) && (localAuth.compareTo(newAuth) == 0)) {
							Logger.debug(TAG, "** 既存AuthCodeあり：変更なし **");
							 // AuthCode変更なし
							app.setTermId(entry.getTermId());
							app.setInvitationCode(entry.getInvitationCode());
							// AuthCode変更無し:Tapjoy
							String tapJoyKey =  resource.getResourceString("TAPJOY_SDK_KEY");
							if (!TextUtils.isEmpty(tapJoyKey)) {
								connectTapjoy(tapJoyKey, newAuth);
								Logger.debug(TAG, "SgpGetWithFBAPI getWithFBListener TapjoyConnect");
							}
							// WEB画面生成
							playContinue();
						} else { // AuthCodeが変更された場合
							Logger.debug(TAG, "**既存AuthCodeあり：変更あり**");
							DialogHelper.showOkCancelWithTitle(hostActivity, new DialogHelper.DialogCallback() {
								@Override
								public void onButtonClick(int which) {
									// Confirm overwrites term id, auth code and invitation code;
									// the ad manager gets the new auth code only when a Tapjoy key
									// is set and the manager exists.
									if (which == DialogInterface.BUTTON_POSITIVE) {
										app.setTermId(entry.getTermId());
										app.setAuthCode(entry);
										app.setInvitationCode(entry.getInvitationCode());
										// AuthCode変更有り:Tapjoy
										String tapJoyKey =  resource.getResourceString("TAPJOY_SDK_KEY");
										if (!TextUtils.isEmpty(tapJoyKey)) {
											if (app.getAdManager() != null) {
												app.getAdManager().setAuthCode(newAuth);
											}
											connectTapjoy(tapJoyKey, newAuth);
											Logger.warning(TAG, "getWithFBListener TapjoyConnect");
										}
										// WEB画面生成
										playContinue();
									} else {
										// AuthCode変更ダイアログ キャンセルの場合
										Logger.debug(TAG, "上書きキャンセル、更新なし");
										// Cancel returns the screen to idle: button deactivated,
										// guard cleared and Facebook session dropped, so the user
										// can tap again or log in with another account.
										myPageButton.setActivated(false);
										isEventStarted = false;
										logOutFacebook();
									}
								}
							}, getString(AppResources.StringIds.SGP_MSG_CONFIRM_FACEBOOK), getString(AppResources.StringIds.SGP_TITLE_CONFIRM_FACEBOOK));
						}
					} else if (statusCode == 404) {
						// 404 means this Facebook id has no account yet, so the existing terminal
						// account is linked to it through LinkApi, with a null third argument; its
						// reply goes to linkListener.
						ServiceUrls urls = new ServiceUrls(hostActivity);
						String user_agent = getUserAgent();
						String link = urls.getLinkUrl();
						Logger.info(TAG, "SgpGetWithFBAPI → 404 → SgpLinkAPI");
						new LinkApi(link, user_agent, null).request(linkListener, entry);
					}
				}
			} catch (Exception e) {
				isEventStarted = false;
				logOutFacebook();
				if (Logger.isEnabled()) showMessage("getWithFBListener error :" + e.getMessage());
			}
		}

		@Override
		public void onFailure(int statusCode) {
			Logger.debug(TAG, "getWithFBListener onError status = " + statusCode);
			handleTaskError(statusCode, true);
		}
	};

	/** LinkAPI  レスポンスリスナ */
	private final ResponseListener linkListener = new ResponseListener() {
		@Override
		public void onSuccess(int statusCode, TermEntry entry) {
			// A successful link leaves the identity stored in app unchanged and only connects
			// Tapjoy with the returned auth code before starting the web screen.
			Logger.info(TAG, "SgpLinkAPI linkListener onFinished pfUser = " + entry);
			try {
				// Tapjoy
				String tapJoyKey =  resource.getResourceString("TAPJOY_SDK_KEY");
				if (!TextUtils.isEmpty(tapJoyKey)) {
					connectTapjoy(tapJoyKey, entry.getAuthCode());
					Logger.warning(TAG, "linkListener TapjoyConnect");
				}
				// WEB画面生成
				playContinue();
			} catch (Exception e) {
				isEventStarted = false;
				logOutFacebook();
				if (Logger.isEnabled()) showMessage("linkListener error :" + e.getMessage());
			}
		}

		@Override
		public void onFailure(int statusCode) {
			Logger.debug(TAG, "linkListener onError status = " + statusCode);
			handleTaskError(statusCode, true);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: setupTopLayout registers the first layout listener, the Facebook id is
		// cleared so a previous session's id is not resent, and checkConnected either builds the
		// views or shows the retry dialog. findViews then runs again whether or not the network
		// check passed, so the buttons and Facebook callback exist even while the retry dialog is
		// up.
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate");
		setContentView(AppResources.layout.sgp_top_layout_land);

		// 背景のサイズ、位置を設定する
		setupTopLayout();

		// アプリ起動の度にリセット
		app.setFacebookId(null);
		// 2重起動チェック設定
		isEventStarted = false;
		isStarted = false;
		// NW接続チェック
		checkConnected();
		findViews();

		// 課金
		if (billingHelper == null) initBilling();
		// 広告SDK
		app.getAdManager().setAuthCode(app.getAuthCode());
		// The VM URL list is fetched only when getSvno() returns 2 and VM_API is configured.
		if (resource.getSvno() == 2) {
			String vm = resource.getResourceString("VM_API");
			if (!TextUtils.isEmpty(vm)) {
				postVmUrl(vm);
			}
		}
	}


	/**
	 * VMの取得URL POST.
	 * @param url 取得URL
	 */
	private void postVmUrl(String url) {
		// The result arrives through the listener rather than a return value; until then
		// webVmMembers keeps whatever it held.
		Logger.debug(TAG, "vmUrlpost api = " + url);

		UrlFetchTask task = new UrlFetchTask(getUserAgent());
		task.setListener(new UrlFetchTask.ResultListener() {
			@Override
			public void onUrlsReceived(String[] urls) {
				Logger.debug(TAG, "vmUrlpost onPostJsonFinished");

				// A null result keeps the previous webVmMembers.
				if (urls != null) {
					webVmMembers = urls;
				}
			}
		});
		task.execute(url);
	}

	/**
	 * ネットワーク接続チェック
	 */
	private void checkConnected() {
		Logger.debug(TAG, "checkConnected");
		if (NetworkUtils.isNetworkConnected(this)) {
			continueCreate();
		} else {
			showConnectRetryDialog();
		}
	}

	/**
	 * 処理開始.
	 */
	private void continueCreate() {
		Logger.debug(TAG, "continueCreate");
		// The network is checked again here because both retry dialogs call this method directly;
		// while offline the same retry dialog reopens until the user connects or cancels.
		if (!NetworkUtils.isNetworkConnected(this)) {
			showConnectRetryDialog();
			return;
		}
		try {
			try {
				// checkStorage signals failure by throwing; showTerminalStatus(97) then shows a
				// dialog whose only button exits the app.
				SgpUtility.checkStorage(this);
			} catch (Exception e) {
				// ストレージが無い場合は継続しない
				showTerminalStatus(externalStorageCode);
				Logger.debug(TAG, "checkStorage false");
				return;
			}

			findViews();

			// インテントフィルタ
			Intent intent = getIntent();
			// The TO_TOP and GCM extras are read here and consumed by onResume, which resets them
			// after resuming WebView timers.
			if (intent != null) {
				toTopFlag = intent.getBooleanExtra("TO_TOP", false);
				toGcmFlag = intent.getBooleanExtra("GCM", false);
				Logger.warning(TAG, "intent toTopFlg = " + toTopFlag + " toGcm = " + toGcmFlag);
			}
		} catch (Exception e) {
			Logger.error(TAG, "continueCreate Exception");
			if (Logger.isEnabled())
				showMessage("SgpTopActivity.continueCreate : error :" + e.getMessage());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// From Marshmallow on, storage permission is checked at each start with request code 2,
		// the code onRequestPermissionsResult matches; on older versions no runtime check runs
		// here.
		if (AppInfo.isMarshmallowOrLater()) {
			Logger.warning(TAG, "isOverLollipop");
			checkStoragePermission(2);
		}
	}

	/**
	 * ステータスコードに応じてエラー画面を表示
	 */
	private void showTerminalStatus(int viewNo) {
		// Each of the three handled codes opens showStartupError, whose only button exits the app.
		Logger.debug(TAG, "terminalStatus viewNo = " + viewNo);

		try {
			switch (viewNo) {
			// Case labels need constants. These fields are final with constant initializers. Other
			// values do nothing.
			case externalStorageCode: // 外部ストレージが取得できない場合
				showStartupError(AppResources.StringIds.SGP_MSG_ERR_EXTERNAL_STORAGE);
				break;
			case limitPlayCode:
				// プレイ制限
				showStartupError(AppResources.StringIds.SGP_MSG_ERR_LIMIT_PLAY);
				break;
			case unsupportedCode:
				// 未対応
				showStartupError(AppResources.StringIds.SGP_MSG_ERR_UNSUPPORTED);
				break;
			default:
				break;
			}

		} catch (Exception e) {
			if (Logger.isEnabled())
				showMessage("SgpTopActivity.terminalStatus: error :"+ e.getMessage());
		}
	}


	/**
	 * マイページボタン設定.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void createMyPageButton() {
		// Called on every findViews, so the click listener is replaced and the activated state
		// reset each time.
		if (myPageButton == null) {
			myPageButton = (ImageButton) findViewById(AppResources.ViewIds.sgpMyPageBtn);
		}
		myPageButton.setActivated(false);

		myPageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.debug(TAG, "createStartFunction isEventStarted = " + isEventStarted);

				// isEventStarted is set before the request starts and cleared only by error,
				// cancel or exception paths, so a second tap while a request is pending does
				// nothing.
				if (!isEventStarted) {
					myPageButton.setActivated(true);
					isEventStarted = true;
					//  取得したTermId、AuthCodeを取得
					String authCode = app.getAuthCode();
					TermEntry user = new TermEntry(app.getTermId(), app.getAuthCode(), null, null);
					Logger.debug(TAG, "mMyPageBtn click user = " + user);

					ServiceUrls urls = new ServiceUrls(hostActivity);
					// An empty or null auth code means this terminal has never registered, so
					// CreateApi creates the account; otherwise GetPlayApi fetches the existing
					// one.
					if (TextUtils.isEmpty(authCode)) { // 初回
						Logger.info(TAG, "SgpCreateAPI start");
						String create = urls.getCreateUrl();
						new CreateApi(create, getUserAgent(), getRemodelingState()).request(createApiListener, user);
					} else {
						Logger.info(TAG, "SgpGetAPI start");
						String play = urls.getGetUrl();
						new GetPlayApi(play, getUserAgent(), getRemodelingState()).request(getApiListener, user);
					}
				}
			}
		});
	}

	/**
	 * Movie(Movieビューアー)設定
	 */
	private void createMovieButton() {
		if (movieButton == null) {
			movieButton = (ImageButton) findViewById(AppResources.ViewIds.sgpMovieBtn);
		}

		// The movie screen is opened for a result; onActivityResult clears the guard and the
		// button's activated state when the result code is 2.
		movieButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.info(TAG, "createMoviewFunction isEventStarted = "+ isEventStarted);

				if (!isEventStarted) {
					movieButton.setActivated(true);
					isEventStarted = true;

					Intent intent = new Intent(SgpTopActivity.this, SgpMovieActivity.class);
					intent.putExtra("FORTOP", true);
					intent.putExtra("request_code", 1);
					startActivityForResult(intent, 2);
				}
			}
		});
	}

	/**
	 * Facebookログイン関連.
	 */
	private void createFacebookLogin() {
		// Created once and kept so onActivityResult forwards the login result to the same instance
		// the button registered with.
		if (callbackManager == null) {
			callbackManager = CallbackManager.Factory.create();
		}

		// Registration happens only on the first call, since later findViews calls see a non-null
		// button.
		if (facebookLoginButton == null) {
			facebookLoginButton = (LoginButton) findViewById(AppResources.ViewIds.sgpTopFacebookBtn);
			facebookLoginButton.setReadPermissions("user_friends");
			facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onError(FacebookException exception) {
					Logger.error(TAG, "Facebook onError");
					logOutFacebook();
				}

				@Override
				public void onCancel() {
					Logger.debug(TAG, "Facebook onCancel");
					logOutFacebook();
				}

				@Override
				public void onSuccess(LoginResult loginResult) {
					Logger.info(TAG, "onSuccess isEventStarted = " + isEventStarted);

					// Failed or cancelled logins only log out; a success while another request is
					// pending is ignored.
					if (!isEventStarted) {
						isEventStarted = true;
						String fbId = loginResult.getAccessToken().getUserId();
						app.setFacebookId(fbId);
						Logger.debug(TAG, "onSuccess facebookId = " + fbId);
						//  取得したTermId、AuthCodeを取得
						if (authCode == null)
							authCode = app.getAuthCode();
						if (termId == null)
							termId = app.getTermId();

						// authCode and termId are filled only when empty, so the first
						// values read here are kept for later logins and retries.
						ServiceUrls urls = new ServiceUrls(hostActivity);
						TermEntry user = new TermEntry(termId, authCode, null, fbId);
						// With a stored auth code the Facebook id is checked against that account
						// through GetWithFbApi; without one the Facebook id alone decides through
						// GetOnlyFbApi. Both use the same get URL.
						if (!TextUtils.isEmpty(authCode)) {// 既存AuthCodeあり
							String getWithFb = urls.getGetUrl();
							Logger.info(TAG, "SgpGetWithFBAPI");
							new GetWithFbApi(getWithFb, getUserAgent(), getRemodelingState()).request(getWithFbListener, user);
						} else {
							String onlyFb = urls.getGetUrl();
							Logger.info(TAG, "SgpGetOnlyFBAPI");
							new GetOnlyFbApi(onlyFb, getUserAgent(), getRemodelingState()).request(getOnlyFbListener, user);
						}
					}
				}
			});
		}
	}

	/**
	 * WebViewのタイマー再開.
	 */
	private void resumeWebViewTimers() {
		Logger.debug(TAG, "webViewResumeTimers");
		// WebView.resumeTimers acts on all WebViews in the process, so a temporary instance is
		// enough; it is destroyed right afterwards.
		WebView webView = new WebView(this);
		webView.stopLoading();
		webView.resumeTimers();
		webView.destroy();
		webView = null;
	}

	/**
	 * 起動時失敗ダイアログ表示.
	 *
	 * @param resId メッセージ.
	 */
	private void showStartupError(int resId) {
		Logger.debug(TAG, "startupError msgId = " + resId);
		// Views are built first so the screen behind the dialog is set up; the dialog's only
		// button exits the app.
		findViews(); // View初期化

		DialogHelper.showConfirm(hostActivity, new DialogHelper.DialogCallback() {
			@Override
			public void onButtonClick(int which) {
				exitApp();
			}
		}, getString(resId));
	}

	// State
	@Override
	public void onResume() {
		super.onResume();
		Logger.warning(TAG, "onResume isEventStarted isEventStarted = "	+ isEventStarted + " isViewSetting = " + isViewSetting);
		// Timers are resumed only when the activity was opened with the TO_TOP or GCM extra;
		// clearing both flags makes later resumes skip this.
		if (toTopFlag || toGcmFlag) { // 走行アプリからショートカットからTOPアプリへ戻ってくる場合
			Logger.debug(TAG, "onResume = " + toTopFlag+ " toGcm = " + toGcmFlag);
			// 通知から一時停止状態になっている場合は、再開する
			resumeWebViewTimers();
			// フラグリセット
			toTopFlag = false;
			toGcmFlag = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Logger.debug(TAG, "onDestroy");
		// The billing helper is disposed and dropped before the superclass teardown.
		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
		super.onDestroy();
	}

	/**
	 * 背景のサイズ、位置を設定する.
	 */
	@Deprecated
	private void setupTopLayout() {
		// 1回目のときのみ
		Logger.debug(TAG, "layoutSetting isViewSetting = " + isViewSetting);
		// Lookup, background and software layer are applied only the first time; later calls only
		// add another layout listener below.
		if (null == topBaseLayout) {
			Logger.debug(TAG, "layoutSetting null == mTopBase");
			topBaseLayout = (RelativeLayout) findViewById(AppResources.ViewIds.topBaseContent);

			if (resource == null) {
				resource = getSgpResource();
			}
			String name = resource.getResourceString("TOP_KEY_VISUAL");
			Logger.debug(TAG, "layoutSetting name = " + name);
			if (!TextUtils.isEmpty(name)) {
				@SuppressWarnings("deprecation")
				Drawable topImage = resource.getResourceDrawable(name);
				topBaseLayout.setBackground(topImage);
				Logger.debug(TAG, "mTopBase setBackground");
			}
			topBaseLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		if (topBaseLayout != null) {
			// Each call adds a one-shot global layout listener that removes itself after firing;
			// setupImageView runs only on the first firing overall because isViewSetting stays
			// true, and by then the layout has a measured width and height rather than zero.
			topBaseLayout.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							if (!isViewSetting) {
								setupImageView();
								isViewSetting = true;
							}

							// removeOnGlobalLayoutListener exists from API 16; older versions use
							// the deprecated name.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								topBaseLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							} else {
								topBaseLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							}
						}
					});
		}
	}

	/** 画像の設定を行う
	 */
	private void setupImageView() {
		Logger.debug(TAG, "setupImageView");

		// These are the root layout's own params; the margins set below letterbox the content to a
		// 16:9 area.
		ViewGroup.MarginLayoutParams brandMargin = (ViewGroup.MarginLayoutParams) topBaseLayout.getLayoutParams();

		// 各ビューのMargin設定
		resource = getSgpResource();
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;

		// Width and height are captured once; later runs keep the first measured size.
		if (topBaseWidth == 0) {
			topBaseWidth = topBaseLayout.getWidth();
		}
		if (topBaseHeight == 0) {
			topBaseHeight = topBaseLayout.getHeight();
		}

		WindowManager windowManager = getWindowManager();
		Display activityDisplay = windowManager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		activityDisplay.getMetrics(metrics);
		float density = metrics.density; // density pixel ratio
		Logger.debug(TAG, "density " + density);

		// 縦横比が違う場合の調整
		// 1920x1080ベース
		double baseRatio = 1920.0 / 1080.0; // 16:9
		// Example: a 1920x1200 view gives viewRatio 1.6, below 1.78, so top = (1200 -
		// 1920*1080/1920)/2 = 60 and bottom 60. A 2400x1080 view gives 2.22, so left = (2400 -
		// 1080*1920/1080)/2 = 240 and right 240. An exact 16:9 view keeps all four margins at
		// zero.
		double viewRatio = (double) topBaseWidth / (double) topBaseHeight;
		if (baseRatio > viewRatio) { //baseがワイドの場合、上下に余白
			Logger.debug(TAG, "上下に余白");
			// top
			top = (int) ((topBaseHeight - topBaseWidth * 1080.0 / 1920.0) / 2);
			bottom = top;
		} else if (baseRatio < viewRatio) { // baseが縦長の場合、左右に余白
			Logger.debug(TAG, "左右に余白");
			// left
			left = (int) ((topBaseWidth - topBaseHeight * 1920.0 / 1080.0) / 2);
			right = left;
		}
		brandMargin.setMargins(left, top, right, bottom);

		// edgeWidth and edgeHeight are the 16:9 area inside the margins; for the 2400x1080 example
		// they are 1920 and 1080. Button positions below are fractions of this area.
		int edgeWidth = topBaseWidth - left * 2;
		int edgeHeight = topBaseHeight - top * 2;

		// Facebook
		if (resource.getResourceString("FACEBOOK_BTN_X") != null
				&& resource.getResourceString("FACEBOOK_BTN_Y") != null) {
			// FACEBOOK_BTN_X and FACEBOOK_BTN_Y are fractions: 0.5 with edgeWidth 1920 gives
			// facebookLeft 960. They go through Double.parseDouble, so a non-numeric value throws
			// out of this method.
			double facebookX = Double.parseDouble(resource
					.getResourceString("FACEBOOK_BTN_X"));
			double facebookY = Double.parseDouble(resource
					.getResourceString("FACEBOOK_BTN_Y"));
			int facebookLeft = (int) (facebookX * edgeWidth);
			int facebookTop = (int) (facebookY * edgeHeight);

			LinearLayout space = (LinearLayout) findViewById(AppResources.ViewIds.facebookSpase);
			ViewGroup.MarginLayoutParams spaseMargin = (ViewGroup.MarginLayoutParams) space.getLayoutParams();

			// タブレット用facebookボタンのmargin調整
			if (AppInfo.isAppIdMatch(resource, "96")) { // APP_ID=96のとき(NSEF)
				if (facebookWidth == 0) {
					facebookWidth = space.getWidth();
				}
				Logger.warning(TAG, "APP_NSEF facebookWidth = " + facebookWidth);
				// For app id 96 the top margin takes facebookLeft, and the right margin is
				// topBaseWidth minus facebookTop, the measured space width and 15 dp (density *
				// 15, e.g. 45 px at density 3.0).
				spaseMargin.setMargins(0, facebookLeft, topBaseWidth - facebookTop - facebookWidth - (int)(density * 15), 0);
			} else if (AppInfo.isAppIdMatch(resource, "83")) { // APP_ID=83のとき
				// App id 83 and every other app id get the same margins: top is topBaseWidth minus
				// facebookLeft and right is facebookTop.
				spaseMargin.setMargins(0, topBaseWidth - facebookLeft, facebookTop, 0);
			}else {
				spaseMargin.setMargins(0, topBaseWidth - facebookLeft, facebookTop, 0);
			}
			space.setLayoutParams(spaseMargin);
		} else {
			// 非表示
			((LinearLayout) findViewById(AppResources.ViewIds.facebookSpase)).setVisibility(View.INVISIBLE);
		}

		// マイページボタン
		if (myPageButton == null) {
			myPageButton = (ImageButton) findViewById(AppResources.ViewIds.sgpMyPageBtn);
		}
		// Sizes scale from 1920x1080 design pixels: MYPAGE_BTN_BASE_WIDTH 400 with edgeWidth 960
		// gives 200 px. Integer.parseInt means these keys must be whole numbers.
		if (resource.getResourceString("MYPAGE_BTN_BASE_WIDTH") != null
				&& resource.getResourceString("MYPAGE_BTN_BASE_HEIGHT") != null) {
			// 1920x1080ベースのサイズ
			int baseBtnWidth = Integer.parseInt(resource.getResourceString("MYPAGE_BTN_BASE_WIDTH"));
			int baseBtnHeight = Integer.parseInt(resource.getResourceString("MYPAGE_BTN_BASE_HEIGHT"));
			FrameLayout.LayoutParams myPageParam = new FrameLayout.LayoutParams(
					(int) (baseBtnWidth * edgeWidth / 1920.0), (int) (baseBtnHeight
							* edgeHeight / 1080.0));
			myPageButton.setLayoutParams(myPageParam);
		}
		// Position margins are fractions of the design area and are applied to whatever params the
		// button now has, so they land on the params the size step just created.
		if (resource.getResourceString("MYPAGE_BTN_X") != null
				&& resource.getResourceString("MYPAGE_BTN_Y") != null) {
			// 1920x1080ベースの座標
			double baseBtnX = Double.parseDouble(resource.getResourceString("MYPAGE_BTN_X"));
			double baseBtnY = Double.parseDouble(resource.getResourceString("MYPAGE_BTN_Y"));
			ViewGroup.MarginLayoutParams myPageMargin = (ViewGroup.MarginLayoutParams) myPageButton.getLayoutParams();
			myPageMargin.setMargins((int) (baseBtnX * edgeWidth), (int) (baseBtnY * edgeHeight), 0, 0);
			myPageButton.setLayoutParams(myPageMargin);
		}

		// PV動画
		if (movieButton == null) {
			movieButton = (ImageButton) findViewById(AppResources.ViewIds.sgpMovieBtn);
		}
		// Movie button size uses the same 1920x1080 scaling as the my-page button.
		if (resource.getResourceString("MOVIE_BTN_BASE_WIDTH") != null
				&& resource.getResourceString("MOVIE_BTN_BASE_HEIGHT") != null) {
			int baseMovieWidth = Integer.parseInt(resource
					.getResourceString("MOVIE_BTN_BASE_WIDTH"));
			int baseMovieHeight = Integer.parseInt(resource
					.getResourceString("MOVIE_BTN_BASE_HEIGHT"));
			FrameLayout.LayoutParams movieParam = new FrameLayout.LayoutParams(
					(int) ((baseMovieWidth * edgeWidth) / 1920.0),
					(int) ((baseMovieHeight * edgeHeight) / 1080.0));
			movieButton.setLayoutParams(movieParam);
		}
		// Without both MOVIE_BTN_X and MOVIE_BTN_Y the movie button is hidden, even if its size
		// was set above.
		if (resource.getResourceString("MOVIE_BTN_X") != null
				&& resource.getResourceString("MOVIE_BTN_Y") != null) {
			double baseMovieX = Double.parseDouble(resource.getResourceString("MOVIE_BTN_X"));
			double baseMovieY = Double.parseDouble(resource.getResourceString("MOVIE_BTN_Y"));
			ViewGroup.MarginLayoutParams movieMargin = (ViewGroup.MarginLayoutParams) movieButton.getLayoutParams();
			movieMargin.setMargins((int) (edgeWidth * baseMovieX), (int) (edgeHeight * baseMovieY), 0, 0);
			movieButton.setLayoutParams(movieMargin);
		} else {
			// MOVIE_BTN_Y が無い場合、動画ボタンなし
			movieButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * プレイ継続.
	 */
	private void playContinue() {
		// isStarted makes this one-shot for the activity's life: the first caller builds the top
		// URL, hides the start screen, records auth and term ids in Crashlytics when enabled,
		// starts SgpWebviewActivity with NEW_TASK and CLEAR_TOP and finishes this activity. Later
		// callers, such as a maintenance 555 after a success, only log.
		Logger.warning(TAG, "playContinue isEventStarted " + isEventStarted + " isStarted = " + isStarted);

		try {
			if (isStarted) { // 2重起動しない
				Logger.debug(TAG, "playContinue return");
			} else {
				isStarted = true;
				// Topに遷移
				String url = createTopUrl();
				Intent intent = new Intent(getApplicationContext(),SgpWebviewActivity.class);
				intent.putExtra("URL", url);
				Logger.debug(TAG, "url: = " + url);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// 一時的に非表示
				ViewUtil.hideView(findViewById(AppResources.ViewIds.container));
				ViewUtil.hideView(findViewById(AppResources.ViewIds.sgpTopBase));

				// クラッシュ解析関連
				if (app.getCrashlytics()) {
					// ★AUTHの利用状況
					Crashlytics.setString("auth", app.getAuthCode());
					Crashlytics.setString("term", app.getTermId());
				}

				startActivity(intent);
				finish();
			}
		} catch (Exception e) {
			if (Logger.isEnabled()) {
				showMessage("SgpTopActivity.playContinue: error :" + e.getMessage());
			}
		}
	}

	/**
	 * Topの呼出URLを取得.
	 * @return URL
	 */
	private String createTopUrl() {
		// appId is read from resources once and cached; an empty value yields the bare my-page
		// URL, otherwise getGsParam("?") is appended to it.
		ServiceUrls urls = new ServiceUrls(this);
		if (appId == null) {
			appId = resource.getResourceString("APPID");
		}
		String url = "";
		if (TextUtils.isEmpty(appId)) {
			url = urls.getMyPageUrl();
		} else {
			url = urls.getMyPageUrl() + app.getGsParam("?");
		}
		Logger.info(TAG, "createTopUrl topUrl = " + url);
		return url;
	}

	/**
	 * 広告オブジェクトを生成.
	 * @param authCode AUTHコード
	 */
	private void installAdManager(String authCode) {
		Logger.debug(TAG, "installAdManager");
		// The ad manager is created once and kept in app. install runs on every call with
		// the given auth code.
		if (app.getAdManager() == null) {
			app.setAdManager(this);
		}
		app.getAdManager().installNewUser(this, authCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The movie branch tests resultCode 2, not the request code used to start the movie
		// screen. Other results are forwarded only when requestCode is 64206; an exception there
		// ends in showAfterError("AP", 500), which shows CODE:AP500 and exits.
		Logger.debug(TAG, "onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
		if (2 == resultCode) { // SgpMovieActivityから
			Logger.debug(TAG, "for SgpMovieActivity");
			isEventStarted = false;
			super.onActivityResult(requestCode, resultCode, data);

			if (movieButton == null) {
				movieButton = (ImageButton) findViewById(AppResources.ViewIds.sgpMovieBtn);
			}
			if (movieButton != null) {
				movieButton.setActivated(false); // ボタン非活性化
			}
		} else { // facebook
			if (requestCode == 64206) {
				try {
					super.onActivityResult(requestCode, resultCode, data);
					callbackManager.onActivityResult(requestCode, resultCode, data);					
				} catch (Exception e) {
					if (Logger.isEnabled()) showMessage("SgpTopActivity.onActivityResult: error :" + e.getMessage());
					Logger.debug(TAG, "afterError(AP, 500)");
					showAfterError("AP", 500);
				}
			}
		}
	}

	/**
	 * エラー発生時
	 *
	 * @param hed エラー種類.
	 * @param statusCode 失敗時のコード.
	 */
	private void showAfterError(String hed, int statusCode) {
		// Passes isStart false, so the dialog never retries; codes that do not exit just close it.
		showAfterErrorDialog(hed, statusCode, false);
	}


	/**
	 * エラー発生時ダイアログ
	 *
	 * @param hed エラー種類.
	 * @param statusCode 失敗時のコード.
	 * @param isStart 再試行を行う場合.
	 */
	private void showAfterErrorDialog(final String hed, final int statusCode, final boolean isStart) {
		// Picks a message by status code and decides whether OK exits the app or, when isStart is
		// true, clears the guard and reruns continueCreate. 432, 434, 404 and 433 do not exit; 0
		// exits when isStart is true and otherwise just closes; any other code exits.
		Logger.error(TAG, "afterError hed = " + hed + " status = " + statusCode + " isStart = " + isStart);
		String msg = "";
		boolean exitFlg = false;

		findViews();

		switch (statusCode) {
		case 432:
			msg = getString(AppResources.StringIds.SGP_MSG_ERR_ACCOUNT_UPPER_LIMIT);
			break;
		case 434: // 招待コード不正エラー
			Logger.debug(TAG, "招待コード不正エラー");
			msg = getString(AppResources.StringIds.SGP_MSG_ERR_INVALID_INVITATION_CODE);
			break;
		case 404:// アカウント不明
			msg = getString(AppResources.StringIds.SGP_MSG_ERR_ACCOUNT_UNKNOWN);
			Logger.debug(TAG, "404 msg " + msg);
			break;
		case 433:// Google IDが紐付き登録されていない
			msg = getString(AppResources.StringIds.SGP_MSG_ERR_NOT_REGISTER_GOOGLEID);
			Logger.debug(TAG, "433 紐付き登録エラー msg " + msg);
			logOutFacebook();
			break;
		// 499 shows no dialog and restarts through restartPlay.
		case 499:
			Logger.debug(TAG, "旧バージョン");
			restartPlay(); // アプリ再起動
			return;
		case 0: // 接続エラー
			exitFlg = isStart;
			// The code line is the header followed by 000, e.g. GS000.
			msg = getString(AppResources.StringIds.SGP_MSG_ERR_NETWORK) + String.format("\nCODE:%s000", hed);
			break;
		default: // その他エラー
			exitFlg = true;
			msg = getString(AppResources.StringIds.SGP_MSG_ERR_OTHER);
			// Positive codes are zero-padded to three digits: header GS with 503 gives CODE:GS503,
			// with 7 gives CODE:GS007; negative codes show SGPWA01 instead.
			if (statusCode > 0) {
				msg = msg + String.format(Locale.US,"\nCODE:%s%03d", hed, statusCode);
			} else {
				msg = msg + "\nCODE:SGPWA01";
			}
			break;
		}

		// 終了
		Logger.debug(TAG, "retryFlg retryFlg = " + false + " exitFlg = " + exitFlg);
		final boolean exitFlag = exitFlg;
		DialogHelper.showConfirm(hostActivity, new DialogHelper.DialogCallback() {
			@Override
			public void onButtonClick(int which) {
				if (exitFlag) {
					exitApp();
				} else if (isStart) { // 再試行
					isEventStarted = false;
					continueCreate();
				}
			}
		}, msg);
	}


	/**
	 * View取得.
	 */
	private void findViews() {
		// Runs from onCreate, continueCreate, permission handling, startup errors and error
		// dialogs; each call rebinds the button listeners and adds another layout listener. An
		// exception in button setup is shown only when logging is enabled and does not stop
		// setupTopLayout.
		Logger.debug(TAG, "findViews");
		try {
			// マイページ設定
			createMyPageButton();
			// Movie設定
			createMovieButton();
			// Facebook設定
			createFacebookLogin();

		} catch (Exception e) {
			if (Logger.isEnabled()) showMessage("SgpTopActivity.findViews error :" + e.getMessage());
		}

		// 背景のサイズ、位置を設定する
		setupTopLayout();
	}

	/**
	 * ネットワーク再接続ダイアログ.
	 */
	private void showConnectRetryDialog() {
		// Retry calls continueCreate, which rechecks the network; cancel exits the app.
		Logger.debug(TAG, "checkConnectDialogShow");
		String[] buttons = { getString(AppResources.StringIds.SGP_CAPTION_RERTY),
				getString(android.R.string.cancel) };
		DialogHelper.showDialog(this, new DialogHelper.DialogCallback() {
			@Override
			public void onButtonClick(int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					continueCreate();
				} else {
					exitApp();
				}
			}

		}, getString(AppResources.StringIds.SGP_MSG_ERR_NETWORK), null, buttons);
	}


	/**
	 * ネットワーク再接続ダイアログ.
	 *
	 * @param isFacebook Facebook連携の場合true.
	 */
	private void showConnectRetryDialogs(final boolean isFacebook) {
		// Shown after a connection error from any API; retry rebuilds the request from the
		// identity stored in app rather than resending the failed one.
		Logger.debug(TAG, "checkConnectDialogShows isFacebook = " + isFacebook);
		String[] buttons = { getString(AppResources.StringIds.SGP_CAPTION_RERTY),
				getString(android.R.string.cancel) };

		// もう一度リトライを実行する
		DialogHelper.showDialog(this, new DialogHelper.DialogCallback() {
			@Override
			public void onButtonClick(int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Logger.error(TAG, "checkConnectDialogShows isEventStarted true");
					// handleTaskError cleared the flag before this dialog, so a retry takes it
					// again. The Facebook branch picks its API by the authCode field, as set at login,
					// not by the auth code read here.
					isEventStarted = true;
					if (isFacebook) {
						facebookIdTemp = app.getFacebookId();
					} else {
						facebookIdTemp = null;
					}
					// termId is filled from app only when null, while the entry itself takes
					// app.getTermId() directly.
					String authCode = app.getAuthCode(); //  取得したTermId、AuthCodeを取得
					if (termId == null)
						termId = app.getTermId();
					TermEntry user = new TermEntry(app.getTermId(), authCode, null, facebookIdTemp);

					ServiceUrls urls = new ServiceUrls(hostActivity);
					if (isFacebook) {
						String getApiFb = urls.getGetUrl();
						if (!TextUtils.isEmpty(SgpTopActivity.this.authCode)) { // 既存AuthCodeあり
							Logger.info(TAG, "SgpGetWithFBAPI user = " + user);
							new GetWithFbApi(getApiFb, getUserAgent(), getRemodelingState()).request(getWithFbListener, user);
						} else {
							Logger.info(TAG, "SgpGetOnlyFBAPI user = " + user);
							new GetOnlyFbApi(getApiFb, getUserAgent(), getRemodelingState()).request(getOnlyFbListener, user);
						}
					} else {
						if (TextUtils.isEmpty(authCode)) { // 初回
							Logger.info(TAG, "SgpCreateAPI start");
							String createApi = urls.getCreateUrl();
							new CreateApi(createApi, getUserAgent(), getRemodelingState()).request(createApiListener, user);
						} else {
							Logger.info(TAG, "SgpGetAPI start");
							String getApi = urls.getGetUrl();
							new GetPlayApi(getApi, getUserAgent(), getRemodelingState()).request(getApiListener, user);
						}
					}
				} else {
					exitApp();
				}
			}
		}, getString(AppResources.StringIds.SGP_MSG_ERR_NETWORK), null, buttons);
	}


	/**
	 *  課金の初期化とレシート再送信.
	 */
	private void initBilling() {
		// 課金Helperイニシャライズ
		billingHelper = new BillingHelper(this);

		// Google Playの課金機能を読み込み
		final SgpTopActivity topActivity = this;
		// Setup success reads stored purchases; with none there is nothing to resend. Otherwise
		// the product list is fetched to build recoveryJson, which restorePurchases uses with the
		// receipts; an existing recoveryJson is reused without a new fetch.
		billingHelper.startSetup(new BillingHelper.OnSetupListener() {
			@Override
			public void onSuccess(int status, String msg) {
				// 購入履歴を取得する
				ArrayList receipts = billingHelper.getPurchases();
				int size = 0;
				if (receipts != null) {
					size = receipts.size();
					Logger.info(TAG, "Googleデータ存在 size = " + size);
				}

				if (receipts == null || receipts.size() == 0) {
					Logger.info(TAG, "Googleデータ無し リトライ処理終了");
				} else {
					Logger.info(TAG, "Googleデータ存在 レシート再送信");
					// 商品一覧を取得しておく(行われていない場合のみ)
					if (recoveryJson == null) {
						if (skuListLoader == null) {
							skuListLoader = new SkuListLoader(hostActivity);
						}

						skuListLoader.requestProductList(new ProductQueryTask.Callback() {
							@Override
							public void onResult(int status, JSONObject json) {
								Logger.debug(TAG, "onPfProductGetFinished status = " + status);
								switch (status) {
								case 200: // 正常
									int length = skuListLoader.getEntryCount(json);
									// Products are requested in pages of 20 with an inclusive
									// loop: length 45 gives loopNum 2 and pages 0, 1 and 2, length
									// 40 also gives pages 0 to 2, and length 0 still requests page
									// 0. buildCallbackJson merges each page into allGet.
									int loopNum = length / 20;
									Logger.info(TAG, "onPfProductGetFinished length = " + length);
									// 購入情報のセット
									skuRecords = skuListLoader.convertAllPfData(json);
									// 取得したオブジェクトと再送情報のセット
									JSONObject allGet = null;
									for (int i = 0; i <= loopNum; i++ ) {
										Bundle requestSku = skuListLoader.getRequestSkuBundle(json, i);
										allGet = buildCallbackJson(billingHelper, requestSku, allGet);
									}
									recoveryJson = allGet;
									break;
								default:
									Logger.debug(TAG, "onPfProductGetFinished eroor");
									break;
								}

								// Checked after any status; a failed product query leaves
								// recoveryJson null, so nothing is resent.
								if (recoveryJson != null) {
									Logger.info(TAG, "mWebSendJson 取得  makeRecoveryData");
									restorePurchases(billingHelper, receipts, recoveryJson);
								}
							}
						});
					} else {
						Logger.debug(TAG, "mWebSendJson 存在 makeRecoveryData");
						restorePurchases(billingHelper, receipts, recoveryJson);
					}
				}
			}

			@Override
			public void onFailure(int status, String msg) {
				String errMsg = msg;
				// Status 3 replaces the helper's message with the billing-unavailable text.
				if (status == 3) { // 課金利用不可
					errMsg = ((Activity) topActivity).getString(AppResources.StringIds.SGP_MSG_ERR_BILLING_UNAVAILABLE);
				}

				// メッセージ表示
				showBillingErrorDialog(errMsg);
				Logger.debug(TAG, "showBillingErrorDialog");

				setupTopLayout();
			}
		});
	}

	/**
	 * Facebook解除.
	 */
	public void logOutFacebook() {
		// Ends the SDK session and clears both stored copies of the Facebook id so a retry does
		// not send it; isEventStarted is left for callers to clear.
		Logger.info(TAG, "doFacebookLogout isEventStarted = " + isEventStarted);
		LoginManager.getInstance().logOut();
		// iD削除
		app.setFacebookId(null); // 端末から
		facebookIdTemp = null; // API呼ぶ引数
	}

	/**
	 * alert表示処理.
	 *
	 */
	private void showBillingErrorDialog(String message) {
		Logger.debug(TAG, "showBillingErrorDialog message = " + message);
		// OKのみボタン
		String[] buttons = {"OK"};
		DialogHelper.showDialog(this, new DialogHelper.DialogCallback() {
			@Override
			public void onButtonClick(int which) {
				// Only the OK button clears the guard.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					isEventStarted = false;
					return;
				}
			}

		}, message, null, buttons);
	}


	 // Android Marshmallow権限対応
	@Override
	@SuppressLint("Override")
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Handles only request code 2 with at least one result; an empty result array does
		// nothing. All granted builds the views; any denial shows the storage message and exits on
		// its button.
		Logger.debug(TAG, "onRequestPermissionsResult requestCode = " + requestCode);

		final int length = grantResults.length;
		Logger.debug(TAG, "grantResultsLength  = " + length);

		if (2 == requestCode
				&& length > 0) {
			boolean isChekResult = true;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					isChekResult =  false;
					break;
				}

			}

			Logger.debug(TAG, "isChekResult = " + isChekResult);
			if (isChekResult) {
				Logger.debug(TAG, "許可");
				findViews();
			} else {
				Logger.debug(TAG, "拒否");
				DialogHelper.showConfirm(this, new DialogHelper.DialogCallback() {
					@Override
					public void onButtonClick(int which) {
						exitApp();
					}

				}, getString(AppResources.StringIds.SGP_MSG_ERR_EXTERNAL_STORAGE));
			}
		}
	}

	/**
	 * ストレージパーミッションチェック
	 * @param requestCode リクエストコード
	 */
	@SuppressLint("NewApi")
	protected void checkStoragePermission(int requestCode) {
		// checkSelfPermission and requestPermissions exist from API 23; onStart calls this only on
		// Marshmallow or later, and the result returns through onRequestPermissionsResult.
		final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		int grantResult = checkSelfPermission(permission);
		Logger.debug(TAG, "checkSgpPermission isExternal = " + grantResult);
		if (PackageManager.PERMISSION_GRANTED != grantResult) { // permissionが拒否されている場合
			requestPermissions(new String[] {permission}, requestCode);
		} else {
			Logger.debug(TAG, "権限有り");
			findViews(); // View初期化
		}
	}


	/**
	 * タスクエラー時の処理.
	 * @param statusCode ステータスコード
	 * @param isFacebook Facebook連携がある場合trueを指定
	 */
	private void handleTaskError(int statusCode, boolean isFacebook) {
		// Three outcomes: 0 clears the guard and offers a retry of the same kind of request; 555
		// goes straight to the web screen through playContinue; any other code logs out of
		// Facebook, even after a non-Facebook call, and shows the GS error dialog with retry
		// enabled.
		Logger.debug(TAG, "afterTaskError status = " + statusCode
				+ " isFacebook = " + isFacebook
				+ " isEventStarted = " + isEventStarted);
		if (statusCode == 0) { // 接続エラー
			isEventStarted = false;
			showConnectRetryDialogs(isFacebook);
		} else if (statusCode == 555) { // メンテナンス中はTOP画面まで遷移する
			Logger.debug(TAG, "メンテナンス中");
			playContinue();  // WEB画面生成
		} else {
			logOutFacebook();
			showAfterErrorDialog("GS", statusCode, true);
		}
	}


}
