/*
 * Base activity for the app's screens. It sets up a full-screen, untitled window, links the
 * activity to the shared SgpApplication and its ad manager, and turns a back press or a long press
 * into exit, return or menu actions. The options menu shows or hides debug items depending on the
 * subclass and the release flag. The purchase path runs restorePurchases, which matches leftover
 * purchases against a callback list built by buildCallbackJson and fillCallbackList, logs them,
 * then posts a ReceiptRunnable. That runnable sends the receipt, consumes the item and notifies
 * the ad manager. onCreate has to run first, because almost everything else reads the app and
 * config fields it fills.
 */
package com.solrodex.sgp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.solrodex.sgp.AppResources;
import com.solrodex.sgp.AppResources.MenuRes;
import com.solrodex.sgp.AppResources.StringIds;
import com.solrodex.sgp.AppResources.ViewIds;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.billing.BillingHelper;
import com.solrodex.sgp.billing.GmReceiptSender;
import com.solrodex.sgp.billing.Purchase;
import com.solrodex.sgp.billing.PurchaseJson;
import com.solrodex.sgp.billing.SkuListLoader;
import com.solrodex.sgp.billing2.PurchaseInfo;
import com.solrodex.sgp.billing2.SkuDetails;
import com.solrodex.sgp.AppConfig;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.dialog.DialogHelper;
import com.solrodex.sgp.http.ServiceUrls;
import com.solrodex.sgp.gcm.SgpNotificationUtil;
import com.solrodex.sgp.appinfo.AppInfo;
import com.solrodex.sgp.appinfo.DebugFragment;
import com.solrodex.sgp.appinfo.ViewUtil;
import com.solrodex.sgp.logging.LogSendTask;
import com.solrodex.sgp.logging.Logger;
import com.solrodex.sgp.logging.QueryBuilder;
import com.solrodex.sgp.web.WebConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses get the full-screen, untitled window set up in onCreate. The activity is its own
 * gesture listener, so a long press on any touch the activity receives opens the options menu.
 */
public abstract class BaseActivity extends Activity implements OnGestureListener{
	static final String TAG = BaseActivity.class.getSimpleName();
	
	protected boolean debugFragmentShown;
	protected DebugFragment debugFragment;
	/**
	 * Target for the ad manager, the menu opened on long press, and the dialogs shown from
	 * callbacks. It is this activity after setupWindow and can be replaced through
	 * setHostActivity.
	 */
	BaseActivity hostActivity = null;
	SgpApplication app = null;
	AppConfig config = null;
	/**
	 * Static, so a single flag is shared by every instance in the process. The heart menu item
	 * flips it through toggleHeartCounter.
	 */
	public static boolean heartCounterShown = false;
	/**
	 * Names listed in the web host dialog. While this is null, showWebHostDialog returns without
	 * showing anything.
	 */
	protected static String [] webVmMembers = null;
	GestureDetector gestureDetector = null;
	
	// 課金関連
	HashMap<String, PurchaseInfo> skuRecords = null; 
	protected BillingHelper billingHelper;
	/**
	 * Created lazily in restorePurchases. ReceiptRunnable.run calls it directly, so runnables are
	 * posted only after restorePurchases has set it.
	 */
	private GmReceiptSender receiptSender;
	SkuListLoader skuListLoader;
	protected String appId = null;
	protected String appName = null;
	protected String logSendName = null;
	protected String authCode;
	protected String userAgent = null;
	protected SgpResource resource;

	protected String termId;
	/**
	 * Cached result of getRemodelingState, kept as a decimal string once computed.
	 */
	protected String remodelingState = null;
	protected boolean tapjoyShown = false;
	
	/**
	 * Set once the WebView version key has been recorded, so sendCrashlytics records that key at
	 * most once per instance.
	 */
	public boolean crashlyticsWebViewSent;
	
	/**
	 * Returns false when the application reference is not set yet, for example before onCreate.
	 */
	public boolean isFabricEnabled() {
		boolean isCrashlytics = false;
		if (app != null) isCrashlytics = app.getCrashlytics();
		return isCrashlytics;
	}
	public void keepScreenOn(){
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	public void clearKeepScreenOn(){
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.info(TAG,"onCreate");
		// Passing true requests FEATURE_NO_TITLE. Window features must be requested before any
		// content view is set, so subclasses should set their layout only after this super call.
		setupWindow(true);
	}
	private void setupWindow(boolean isBaseActivity){
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(this, this);
		}
		hostActivity = this;
		app = (SgpApplication) getApplication();
		if (app == null) finish();
		config = app.getConfig();
		// The first activity to get here becomes the ad manager's activity. Later ones leave it
		// unchanged unless setHostActivity repoints it.
		if (app.getAdManager() == null) {
			Logger.debug(TAG,"onCreate setAdManager");
			app.setAdManager(this);
		}

		// Adding FULLSCREEN and clearing FORCE_NOT_FULLSCREEN together hide the status bar even if
		// a theme forced it visible.
		getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		// FEATURE_NO_TITLE でタイトルなし
		if (isBaseActivity) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
	} 
	/**
	 * Also repoints the ad manager, so this must be called after onCreate, when app is set.
	 */
	public void setHostActivity(BaseActivity activity){
		hostActivity = activity;
		app.getAdManager().setActivity(hostActivity);
	}
	/**
	 * The back key is consumed on both down and up, so the system's default back handling never
	 * runs. Only the up event triggers handleBackCaller, which gives one action per press. Every
	 * other key goes to the normal dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		Logger.debug(TAG, "dispatchKeyEvent");
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				handleBackCaller();
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
	    return result;
	}
	/**
	 * Uses the application context so the ad manager holds no reference to this activity. Does
	 * nothing if no ad manager is registered.
	 */
	protected void connectTapjoy(String eventId, String authCode) {
		Logger.error(TAG, "TapjoyConnect authCode = " + authCode);
		if (app.getAdManager() != null) {
			app.getAdManager().connectTapjoy(getApplicationContext(), eventId, authCode);
			Logger.warning(TAG, "connectTapjoy");
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuRes.sgp_menu_layout, menu);
        // The extra debug item has id Menu.FIRST. It matches none of the ids checked in
        // onOptionsItemSelected, so it ends in the final branch, confirmInit.
        if (config.isDebugMode()) {
			MenuItem mi = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE,
					getString(StringIds.SGP_CAPTION_INIT));
			mi.setIcon(android.R.drawable.ic_menu_delete);
		}
        MenuItem topItem = menu.findItem(ViewIds.sgpMenuItemToTop);
        MenuItem historyItem = menu.findItem(ViewIds.sgpMenuItemHistory);
		MenuItem pushItem = menu.findItem(ViewIds.sgpMenuItemPush);
        MenuItem hostItem = menu.findItem(ViewIds.sgpMenuItemHost);
		MenuItem heartItem = menu.findItem(ViewIds.sgpMenuItemHeart);
		MenuItem anaItem = menu.findItem(ViewIds.sgpAnalyze);
		MenuItem offerwall = menu.findItem(ViewIds.sgpMenuTapjoyOffeewall);
		MenuItem coin = menu.findItem(ViewIds.sgpMenuTapjoyCoin);
		// A fresh local resource that shadows the field, used only to read the release flag and
		// svno.
		SgpResource resource = new SgpResource(this);
		boolean isRelease = resource.isRelease();
		int svNo = resource.getSvno();
		Logger.warning(TAG, "isRelease = " + isRelease + " svno = " + svNo);
		// Top screen: the to-top, offer wall and coin items are hidden; host and heart appear only
		// when svno equals 2; push and analyze appear only in non-release builds. Other subclasses
		// keep the layout's defaults, apart from the history item, which is hidden below.
		if(this instanceof SgpTopActivity){
			Logger.debug(TAG, "SgpTopActivity");
			if (topItem != null) topItem.setVisible(false);
			if (pushItem != null)pushItem.setVisible(!isRelease);
			if (hostItem != null) {
				hostItem.setVisible(false); 
				if (svNo == 2) hostItem.setVisible(true);
			}
			if (offerwall != null) offerwall.setVisible(false);
			if (coin != null) coin.setVisible(false);
			if (heartItem != null) {
				heartItem.setVisible(false);
				if (svNo == 2) heartItem.setVisible(true);
			}
			if (anaItem != null) anaItem.setVisible(!isRelease);
		} 
		// Web view screen: host is always hidden, and every other debug item follows the release
		// flag. For example, with isRelease false they are all visible.
		if(this instanceof SgpWebviewActivity){
			if (topItem != null) topItem.setVisible(!isRelease);
			if (pushItem != null) pushItem.setVisible(!isRelease);
			if (hostItem != null) hostItem.setVisible(false);
			if (heartItem != null) heartItem.setVisible(!isRelease);
			if (anaItem != null) anaItem.setVisible(!isRelease);
			if (offerwall != null) offerwall.setVisible(!isRelease);
			if (coin != null) coin.setVisible(!isRelease);
		}
		if (historyItem != null) historyItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.debug(TAG,"onOptionsItemSelected");
		if (item.getItemId() == ViewIds.sgpMenuItemAbout) {
			showVersionDialog();
		} else if (item.getItemId() == ViewIds.sgpMenuItemExit) {
			confirmExit();
		} else if (item.getItemId() == ViewIds.sgpMenuItemToTop) {
			// Only the web view screen acts on this item. It relaunches the top screen with
			// CLEAR_TOP and a TO_TOP extra, then frees its views and finishes, so the web view
			// does not stay behind the top screen.
			if (this instanceof SgpWebviewActivity) {
				Intent intent = new Intent(getApplication(), SgpTopActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TO_TOP", true);
				startActivity(intent);
				ViewUtil.recycle(findViewById(ViewIds.container));
				ViewUtil.recycle(findViewById(ViewIds.sgpWebviewBase));
				finish();
			}
		} else if (item.getItemId() == ViewIds.sgpMenuItemHistory) {
		} else if (item.getItemId() == ViewIds.sgpMenuItemPush) {
			sendTestPush();
		} else if (item.getItemId() == ViewIds.sgpMenuItemHost) {
			showWebHostDialog();
		} else if(item.getItemId() == ViewIds.sgpMenuTapjoyOffeewall){
			app.getAdManager().showOfferWall("launchOfferwall");
		} else if ( item.getItemId() == ViewIds.sgpMenuTapjoyCoin) {
			app.getAdManager().showOfferWall("noCoins");
		} else if (item.getItemId() == ViewIds.sgpMenuItemHeart) {
			toggleHeartCounter();
		} else if (item.getItemId() == ViewIds.sgpAnalyze) {
			toggleDebugFragment();
		} else {
			confirmInit();
		}
        return true;
	}
	/**
	 * The first show adds one DebugFragment to the container and the back stack. Later toggles
	 * only hide or show that same instance. commitAllowingStateLoss lets the toggle run even after
	 * the state has been saved.
	 */
	private void toggleDebugFragment() {
		if (debugFragmentShown) {
			FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
			fragTransaction.hide(debugFragment);
			fragTransaction.commitAllowingStateLoss();
			debugFragmentShown = false;
		} else {
			FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
			if (debugFragment == null) {
				Logger.debug(TAG, "new debugFragment");
				debugFragment = new DebugFragment();
				fragTransaction.add(ViewIds.container, debugFragment, "debugFragment");
				fragTransaction.addToBackStack(null);
			} else {
				fragTransaction.show(debugFragment);
			}
			fragTransaction.commitAllowingStateLoss();
			debugFragmentShown = true;
		}
	}
	private void toggleHeartCounter() {
		heartCounterShown = !heartCounterShown;
		Logger.debug(TAG, "menuShowCounter isMenuShowheartCounter = " + heartCounterShown);
	}
	private void sendTestPush() {
		Logger.debug(TAG, "menuPushAction");
		SgpNotificationUtil.generateNotification(this.getApplicationContext(), "★test_push_message★");
	}
	/**
	 * Created on first use and reused afterwards.
	 */
	public SgpResource getSgpResource(){
		if (resource == null) resource = new SgpResource(this);
		return resource;
	}
	@SuppressLint("InflateParams")
	private void showVersionDialog(){
		Logger.debug(TAG,"viewVersion");
		try {
			String title = getSgpResource().getResourceString("APP_NAME");
    		LayoutInflater inflater = LayoutInflater.from(this);
    		View view = inflater.inflate(AppResources.layout.sgp_version_dialog_layout, null);
            TextView build_View = (TextView) view.findViewById(ViewIds.sgpVersionBuild);
            AppInfo appInfo = AppInfo.getInstance(this);
            int buildVersion = appInfo.getVersionCode();
            String buildText = String.format("Version %s", appInfo.getVersionName());
            if (buildVersion > 0) buildText += String.format(Locale.US, "  (build %d)", buildVersion);
            build_View.setText(buildText);
        	// Final so the copy listener can capture it. When it is empty, the invitation label
        	// and its row are hidden.
        	final String invCode = app.getInvitationCode();
            if (!TextUtils.isEmpty(invCode)) {
            	TextView inviteText = (TextView) view.findViewById(ViewIds.sgpVersionInvite);
            	inviteText.setText(invCode);
            } else {
            	TextView inviteLabel = (TextView) view.findViewById(ViewIds.sgpVersionLabelInvite);
            	inviteLabel.setVisibility(View.GONE);
            	view.findViewById(ViewIds.sgpVersionInvitBase).setVisibility(View.GONE);
            }
        	// With no linked account, both the label and the value are removed from the layout.
        	String googleId = app.getGoogleId();
        	TextView idText = (TextView) view.findViewById(ViewIds.sgpVersionLinked);
            if (!TextUtils.isEmpty(googleId)) {
            	idText.setText(googleId);
            } else {
	            view.findViewById(ViewIds.sgpVersionLabelLinked).setVisibility(View.GONE);
		        idText.setVisibility(View.GONE);
            }
            Button copyButton = (Button)view.findViewById(ViewIds.sgpVersionCopyButton);
            copyButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ClipboardManager cbm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					ClipData.Item item = new ClipData.Item(invCode);
					String[] mimeType = {ClipDescription.MIMETYPE_TEXT_PLAIN};
					// The clipboard entry uses the invitation code both as its label and as its
					// plain-text content.
					cbm.setPrimaryClip(new ClipData(new ClipDescription(invCode, mimeType), item));
					DialogHelper.showMessage(hostActivity, getString(StringIds.SGP_MSG_INFO_COPIED_CLIPBOARD));
				}
			});
			DialogHelper.showDialogWithView(this, null, null, title, 
				new String[] { getString(android.R.string.ok) }, view);
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
	}
	private void confirmExit() {
		Logger.debug(TAG,"confirmExit");
		// Only the positive button exits. Cancel or dismiss leaves the app running.
		DialogHelper.showOkCancel(this, new DialogHelper.DialogCallback() {
			@Override
			public void onButtonClick(int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					exitApp();
				}
			}
		}, getString(StringIds.SGP_MSG_CONFIRM_EXIT));
	}
	/**
	 * Moves the task to the background, then ends this process. No lifecycle callback is
	 * guaranteed to run after killProcess.
	 */
	protected void exitApp() {
		Logger.debug(TAG,"exitApp");
		clearKeepScreenOn();
		moveTaskToBack(true);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	private void confirmInit() {
		// On confirm, data files are deleted for both flag values, then the app exits. If deletion
		// throws, the trace is printed and the process keeps running.
		DialogHelper.showOkCancel(this, new DialogHelper.DialogCallback() {
			@Override
			public void onButtonClick(int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					try {
						SgpUtility.deleteDataFile(hostActivity, null, true);
						SgpUtility.deleteDataFile(hostActivity, null, false);
						exitApp();
					} catch (Exception e) {
						e.printStackTrace();
					}
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		}, getString(StringIds.SGP_MSG_CONFIRM_INIT));
	}
	/**
	 * The int extra "resultCode" marks a screen launched for a result. A missing extra reads as 0
	 * and shows the exit dialog, while any positive value finishes with RESULT_OK.
	 */
	private void handleBackCaller(){
		int requestCode = getIntent().getIntExtra("resultCode", 0);
		Logger.debug(TAG,"backCallerActivity requestCode = " + requestCode);
		if (requestCode > 0) {
			finishWithResult(RESULT_OK);
			finish();
			return;
		}
		confirmExit();
	}
	/**
	 * Sends the result with no data intent, so the caller sees only RESULT_OK.
	 */
	private void finishWithResult(int resultCode){
		setResult(resultCode, null);
		this.finish();
	}
	protected void showMessage(String msg) {
		DialogHelper.showMessageWithTitle(this, msg, null);
	}
	/**
	 * Returning false leaves the down event unconsumed. The detector still starts long-press
	 * timing on it.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
    	// Opens the menu of the host activity, which can differ from this one after
    	// setHostActivity.
    	hostActivity.openOptionsMenu();
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
	/**
	 * Called only for touches that no view consumed. When the detector does not claim the event,
	 * the default handling gets it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(gestureDetector != null && gestureDetector.onTouchEvent(event)){
			return true;
		}
		return super.onTouchEvent(event);
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onPause() {
		// Clears the flag on every pause, so a screen that wants it must call keepScreenOn again
		// after resuming.
		clearKeepScreenOn();
		super.onPause();
	}
	/**
	 * NEW_TASK together with CLEAR_TASK discards the current task, so the launcher activity starts
	 * from scratch.
	 */
	public void restartPlay(){
		Logger.debug(TAG,"restartPlay");
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
	protected void finishWithoutWebView(){
		exitApp();
	}
	/**
	 * The callback ignores which button was pressed, so any button opens the store page, finishes
	 * and ends the process.
	 */
	public void downloadNewVersion() {
		Logger.debug(TAG, "downloadNewVersion()");
        String msg = getString(StringIds.SGP_MSG_INFO_USE_NEW_VERSION);
		DialogHelper.DialogCallback callback = new DialogHelper.DialogCallback() {
			@Override
			public void onButtonClick(int which) {
				// Builds the Google Play details page address from this package's name.
				String storeUrl = "https://play.google.com/store/apps/details?id=" + getApplication().getPackageName();
				Uri parsedUri = Uri.parse(storeUrl);
				Logger.debug(TAG, "downloadNewVersion uri " + parsedUri);
		        Intent intent = new Intent(Intent.ACTION_VIEW, parsedUri);
		        // NO_HISTORY keeps the store activity out of the back stack.
		        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		        startActivity(intent);
		        clearKeepScreenOn();
		        finish();
		        android.os.Process.killProcess(android.os.Process.myPid());
			}
		};
		DialogHelper.showConfirmWithTitle(this, callback, msg, resource.getResourceString("APP_NAME"));
	}
	/**
	 * Returns null when the helper is missing or no product details come back. Otherwise it
	 * returns fillCallbackList's result, which may be the caller's callbackList with entries
	 * added.
	 */
	protected JSONObject buildCallbackJson(BillingHelper helper, Bundle skuDetails, JSONObject callbackList){
		JSONObject object = null;
		if (helper != null) {
			HashMap<String, SkuDetails> googleDataMap = helper.getProductDetails(skuDetails);
			if(googleDataMap != null) {
				object = fillCallbackList(googleDataMap, callbackList);
			}
		}
		return object;
	}
	// 課金レスポンスデータからCallback用スキューリスト生成
	private JSONObject fillCallbackList(HashMap<String, SkuDetails> googleDataMap, JSONObject callbackList){
		// A null map logs and returns the passed list unchanged, which may itself be null.
		if (googleDataMap == null) {
			Logger.debug(TAG,"createCallBackList googleDataMap null");
		} else {
			// Entries are keyed by product id, so a repeated id overwrites the earlier entry.
			if (callbackList == null) callbackList = new JSONObject();
			for (String key: googleDataMap.keySet()) {
				JSONObject json = new JSONObject();
				SkuDetails value = googleDataMap.get(key);
				try {
					String name = value.getTitle();
					// Trims the title at the first parenthesis. For example, "Gold Pack (Game)"
					// has start 10 and becomes "Gold Pack ", keeping the trailing space. A title
					// with no parenthesis, or one starting with it (start 0), is kept whole.
					int start = name.indexOf("(");
					if (start > 0) name = name.substring(0, start);
					json.put("name", name);
					json.put("price", value.getPrice());
					callbackList.put(value.getProductId(), json);
				} catch (JSONException e) {
					Logger.error(TAG,"createCallBackList JSONException");
					e.printStackTrace();
				}
			}
		}
		return callbackList;
	}
	/**
	 * Item 0 is "default", and every member adds one entry, so the url indexes run one behind the
	 * item indexes. For example, members {"a","b"} give items ["default","a","b"], and choosing
	 * item 2 uses urls[1].
	 */
	private void showWebHostDialog(){
		Logger.info(TAG,"showWebDebug");
		if (webVmMembers == null) {
			//do nothing
			return;
		}
		if (logSendName == null) logSendName = resource.getResourceString("LOG_SEND_NAME");
		String hostToUpper = logSendName.toUpperCase();
		int vmLength = webVmMembers == null || webVmMembers.length <= 0 ? 0: webVmMembers.length;
		String items[] = new String[vmLength + 1];
		final String[] urls = new String[vmLength];
		int i = 0;
		items[i] = "default";
		for (String name : webVmMembers) {
			// Each address is built from the member name and the upper-cased log send name.
			String url = "https://vm-" + name + ".dev-host.example/" + hostToUpper + "/";
			urls[i] = url;
			items[i+1] = name;
			Logger.error(TAG,"showWebDebug webVMMembers names = " + name);
			i ++;
		}
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert).setTitle("web host 選択ダイアログ")
				.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// set singleItems
						Logger.debug(TAG,"whichButton = " + whichButton);
						// The choice takes effect on tap. Item 0 turns off server debug and clears
						// the host, and the OK button only logs and closes.
						if (whichButton == 0) {
							WebConfig.setServerDebug(false);
							WebConfig.setHostUrl(null);
							Logger.info(TAG,"setHost null");
						} else {
							setDebugUrl(urls[whichButton-1]);
						}
					}
				}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Logger.debug(TAG,"OK whichButton = " + which);
					}
				}).show();
	}
	/**
	 * Applied through WebConfig's static setters rather than an instance, so it is not tied to
	 * this activity.
	 */
	public void setDebugUrl(String url) {
		Logger.info(TAG,"setDebugURL = " + url);
		WebConfig.setServerDebug(true);
		WebConfig.setHostUrl(url);
	}
	/**
	 * Builds a new ServiceUrls on every call and returns its base URL.
	 */
	public String getGsUrl() {
		ServiceUrls urls = new ServiceUrls(this);
		return urls.getBaseUrl();
	}
	/**
	 * Sends a receipt, then consumes the purchase on request. The price field carries the receipt
	 * JSON built in restorePurchases and passed through to sendReceipt.
	 */
	protected class ReceiptRunnable implements Runnable {
		public BillingHelper provider;
		public Purchase purchase;
		public String price;
		
		public ReceiptRunnable(BillingHelper helper, Purchase purchase, String price) {
			this.provider = helper;
			this.purchase = purchase;
			this.price = price;
		}
		@Override
		public void run() {
			receiptSender.sendReceipt(new GmReceiptSender.ReceiptCallback() {
				@Override
				public void onResult(int statusCode, boolean toConsume, String productId) {
					// With no purchase there is nothing to log or consume, so the result is
					// dropped.
					if (purchase == null) return; 
					Logger.debug(TAG,"onReceiptSendFinished status " + statusCode + " toConsume = " + toConsume);
					// Every result is logged with handle mode "3" and the status code, before any
					// consumption.
					sendLog(logSendName, authCode, purchase.getSku(), "3", purchase.getToken(),
							String.valueOf(statusCode), null, null);
					// レシート送信成功ステータスのみ消費実行
					if (toConsume) {
						// Without a helper, the item cannot be consumed, so the flow stops after
						// the warning.
						if (provider == null) {
							Logger.warning(TAG,"mReceiptSender.sendReceipt null == helper");
							return;
						}
						// The consume attempt is logged with mode "4" and its outcome, whether it
						// succeeded or not.
						boolean isConsumed = provider.consumeItem(purchase);
						sendLog(logSendName, authCode, purchase.getSku(), "4", purchase.getToken(),
								String.valueOf(statusCode), String.valueOf(isConsumed), null);
						if (isConsumed) {
							// The ad manager is told only after a successful consume with status
							// 201. When no stored record matches the sku, a record with price 0 is
							// reported.
							if (statusCode == 201) {
								PurchaseInfo skuRecode = null;
								if(skuRecords != null && skuRecords.size() > 0){
									skuRecode = skuRecords.get(purchase.getSku());
								}
								if (skuRecode == null) {
									skuRecode = new PurchaseInfo();
									skuRecode.sku = purchase.getSku();
									skuRecode.price = 0;
								}
								
								if (app.getAdManager() != null) {
									Logger.debug(TAG, "購入結果をAdManagerに通知 skuRecode.sku = " + 
											skuRecode.sku + " skuRecode.price " + skuRecode.price);
									// Reports with the application's auth code rather than the
									// cached authCode field.
									app.getAdManager().onPurchaseFinished(hostActivity, app.getAuthCode(), skuRecode.sku, skuRecode.price);
								}
							}
						}
					}
				}
			}, price);
		}
	}
	// 残った消費履歴をサーバへ送信
	protected void restorePurchases(BillingHelper helper, ArrayList<Purchase> purchases, JSONObject callbackList){
		// Only purchases whose sku is a key in callbackList get a receipt, so callbackList must
		// not be null.
		Logger.info(TAG,"makeRecovery");
		if (receiptSender == null) {
			receiptSender = new GmReceiptSender(this, app.getAuthCode(), app.getTermId());
		}
		for(Purchase p : purchases){
			try {
				String purchaseSku = p.getSku();
				Logger.info(TAG,"makeRecovery purchase.getSku() = " + purchaseSku);
				if (callbackList.has(purchaseSku)) {
					// レシート投げ
					String originJson = callbackList.getJSONObject(purchaseSku).getString("price");
					String receiptJson = PurchaseJson.buildPurchaseJson(p, originJson);
					if (receiptJson != null) {
						// Fills authCode, termId and logSendName before the mode "2" log uses
						// them.
						initParams();
						sendLog(logSendName, authCode, p.getSku(), "2", p.getToken(), null, null, null);
						if (receiptSender == null) {
							receiptSender = new GmReceiptSender(hostActivity, authCode, termId);
						}
						// Each receipt runs on a Handler bound to the calling thread's looper, one
						// second later. All of them are posted in the same loop with the same
						// delay, so three purchases all run about one second later, back to back.
						new Handler().postDelayed(new ReceiptRunnable(helper, p, receiptJson), 1000);
					}
				} else {
					Logger.info(TAG,"makeRecovery not sku");
				}
			} catch (JSONException e) {
				Logger.debug(TAG,"makeRecovery JSONException");
				e.printStackTrace();
			}
		}
	}
	/**
	 * Each field is filled only while it is null, so the first value read sticks and repeated
	 * calls just log.
	 */
	protected void initParams() {
		if (resource == null) resource = new SgpResource(this);
		if (appId == null) appId = resource.getResourceString("APPID");
		if (appName == null) appName = resource.getResourceString("APP_NAME");
		if (logSendName == null) logSendName = resource.getResourceString("LOG_SEND_NAME");
		Logger.info(TAG, "paramSetting before mAuthCode = " + authCode);
		if (authCode == null) authCode = app.getAuthCode();
		Logger.info(TAG, "paramSetting mAuthCode = " + authCode);
		Logger.info(TAG, "paramSetting before mTermId = " + termId);
		if (termId == null)	termId = app.getTermId();
		Logger.info(TAG, "paramSetting mTermId = " + termId);
	}
	/**
	 * Builds one query from all eight values and runs it on a new LogSendTask each time. Null
	 * arguments are passed through to QueryBuilder.
	 */
	protected void sendLog(String logSendName, String authCode, String productId, String handleMode,
			String purchaseToken, String responseCode, String isConsumeCode, String billingCode) {
		String queryString = QueryBuilder.buildPurchaseQuery(logSendName, authCode,
				productId, handleMode, purchaseToken, responseCode, isConsumeCode, billingCode);
		LogSendTask mLogSendTask = new LogSendTask();
		mLogSendTask.execute(queryString);
	}
	/**
	 * Resets the offer-wall flag on every screen, but only the web view subclass forwards the
	 * message to its callback.
	 */
	public void closeOfferWall(String message){
		Logger.debug(TAG, "closeOfferWall name = " + message);
		tapjoyShown = false;
		if(this instanceof SgpWebviewActivity){
			((SgpWebviewActivity)this).execTapjoyCallback(message);
		}
	}
	/**
	 * Computed once per instance, then cached.
	 */
	protected String getUserAgent(){
		if (userAgent == null) userAgent = SgpUtility.getUserAgent(this);
		return userAgent;
	}
	/**
	 * Values: 1 on an emulator, 9 when SgpUtility reports remodeling, 0 otherwise. The emulator
	 * check wins, so an emulator always gives "1". The string is cached after the first call.
	 */
	public String getRemodelingState(){
		if(remodelingState == null){
			int state = 0;
			if (isEmulator()) {
				state = 1;
			} else if (SgpUtility.checkRemodeling(getApplicationContext())) {
				state = 9;
			}
			remodelingState = String.valueOf(state);
		}
		return remodelingState;
	}
	/**
	 * Can be true only while Logger is enabled. For example, a product named "vbox86p" has index 0
	 * and counts, while "myvbox" does not.
	 */
	private boolean isEmulator(){
		boolean isEmu = Logger.isEnabled() && (Build.PRODUCT.indexOf("vbox") == 0
				|| Build.PRODUCT.equals("sdk")
				|| Build.PRODUCT.equals("google_sdk"));
		return isEmu;
	}
	/**
	 * Empty keys or values are skipped, and any exception from the library is logged rather than
	 * thrown.
	 */
	public void setCrashlyticsString(String key, String value){
		try {
			if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
				Crashlytics.setString(key, value);
				Logger.info(TAG, "setString key " + key + " value " + value);
			}
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
	}
	/**
	 * Does nothing unless crash reporting is on. When the base URL is a prefix of url, only the
	 * remainder is stored. A null or empty url becomes "", which setCrashlyticsString skips, so
	 * the previous url value stays.
	 */
	public void sendCrashlytics(String url, String uaString) {
		Logger.info(TAG, "sendCrashlytics url " + url);
		Logger.info(TAG, "sendCrashlytics uaString " + uaString);
		if (app == null || !app.getCrashlytics()) return;
		if (!TextUtils.isEmpty(url)) {
			String baseUrl = getGsUrl();
			if (!TextUtils.isEmpty(baseUrl) && url.startsWith(baseUrl)) {
				url = url.substring(baseUrl.length());
			}
		} else {
			url = "";
		}
		setCrashlyticsString("url", url);
		Logger.info(TAG, "sendCrashlytics url " + url);
		if (!crashlyticsWebViewSent && !TextUtils.isEmpty(uaString)) {
			// Keeps the first space-separated token from "Chrome" on. For example, "Mozilla/5.0
			// (Linux) Chrome/NN.0 Mobile" gives "Chrome/NN.0". start must be positive, so an agent
			// that begins with "Chrome" is not used.
			int start = uaString.indexOf("Chrome");
			if (start > 0) {
				uaString = uaString.substring(start, uaString.length());
				String uaSpl[] = uaString.split(" ");
				if (uaSpl != null && uaSpl.length > 0) {
					setCrashlyticsString("webView", uaSpl[0]);
					crashlyticsWebViewSent = true;
					Logger.info(TAG, "sendCrashlytics webView " + uaSpl[0]);
				}
			}
		}
	}
}
