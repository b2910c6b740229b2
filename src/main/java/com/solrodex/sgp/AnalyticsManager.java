/*
 * Sends app events to several analytics SDKs (Facebook app events, Adjust, Tapjoy, Crashlytics
 * Answers), and each SDK is used only when its key string exists in the app resources. initialize
 * must run first: it stores the activity and resource holder, creates the Facebook logger, starts
 * Adjust and, when a Tapjoy key exists, fetches placement names from the server. connectTapjoy
 * later connects Tapjoy, and its listener sets the user ID and requests content for each fetched
 * name. The placement listener keeps the placements map holding only placements with content
 * available, and showOfferWall reads that map to show content or to tell a webview activity to
 * close its offer wall. Public flags such as adjustLaunchSent keep one-time events from firing
 * again until they are cleared.
 */
package com.solrodex.sgp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.solrodex.sgp.activity.BaseActivity;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.NetworkUtils;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.http.PostRequestTask;
import com.solrodex.sgp.http.ServiceUrls;
import com.solrodex.sgp.logging.Logger;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.Currency;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONObject;

public class AnalyticsManager {
	static final String TAG = AnalyticsManager.class.getSimpleName();

	/**
	 * Set only in initialize when an Adjust app token is found; every Adjust call in this class
	 * checks it first.
	 */
	private boolean adjustEnabled = false;
	/**
	 * Stays null when no Facebook app id exists; sendAchievedLevelEvent and sendTutorialEndEvent
	 * also create it lazily if initialize did not.
	 */
	private AppEventsLogger facebookLogger = null;
	private BaseActivity mActivity = null;
	public SgpResource mResource = null;
	public String mAuthCode = null;
	/**
	 * Filled asynchronously by fetchPlacementList, so it is null until the server answers and is
	 * reset to null after a failed answer.
	 */
	public String[] placementNames = null;
	/**
	 * Keyed by placement name; entries are added or removed only in onRequestSuccess, depending on
	 * whether the placement has content available.
	 */
	public HashMap<String, TJPlacement> placements = null;
	
	public boolean adjustLaunchSent = false;
	public boolean adjustTutorialSent = false;
	public String achievedLevel = null;
	/**
	 * Remembered by resumeTapjoy so resumeConnectListener knows which placement to request once
	 * the connection succeeds.
	 */
	public String mCurrentPlacementName = null;
	
	private boolean fabricEnabled = false;
	
	/**
	 * mResource is filled only when null, so a resource holder set earlier is kept across repeated
	 * calls.
	 */
	public void initialize(BaseActivity activity) {
		Logger.info(TAG, "Create");
		
		mActivity = activity;
		Context context = mActivity.getApplicationContext();
		if (mResource == null) {
			mResource = mActivity.getSgpResource();
		}
		
		fabricEnabled = activity.isFabricEnabled();

		String appId;
		appId = mResource.getResourceString("FACEBOOK_APPID");
		if (!TextUtils.isEmpty(appId)) {
			Logger.debug(TAG, "create FACEBOOK_APPID facebookAppId " + appId );
			facebookLogger = AppEventsLogger.newLogger(context);
		}
		
		appId = mResource.getResourceString("ADJUST_APP_TOKEN");
		Logger.debug(TAG, "AdjustToken = " + appId);
		if (!TextUtils.isEmpty(appId)) {
			// Log level choice: an attached debugger gives VERBOSE; otherwise an svno equal to
			// SVNO_RELEASE gives ASSERT, and any other svno gives ERROR. Example: release svno and
			// no debugger gives ASSERT.
			int svno = mResource.getSvno();
			
			try {
				String env = null;
				// The environment follows isRelease alone, independently of the svno used for the
				// log level.
				if (mResource.isRelease()) {
					env = AdjustConfig.ENVIRONMENT_PRODUCTION;
				} else {
					env = AdjustConfig.ENVIRONMENT_SANDBOX;
				}
				
				LogLevel level = null;
				boolean isDebugger = Debug.isDebuggerConnected();
				Logger.debug(TAG, "Adjust isDebugger = " + isDebugger);
				if (isDebugger) {
					level = LogLevel.VERBOSE;
				} else if (SgpResource.SVNO_RELEASE == svno) {
					level = LogLevel.ASSERT;
				} else {
					level = LogLevel.ERROR;
				}
				Logger.debug(TAG, "Adjust level = " + level);
				
				AdjustConfig config = new AdjustConfig(mActivity, appId, env);
				config.setLogLevel(level);
				Adjust.onCreate(config);
			} catch (Exception e) {
				Logger.error(TAG, "Exception Adjust " + e.toString());
			}
			
			// Set after the try block, so it becomes true whenever a token exists, whether or not
			// Adjust.onCreate completed.
			adjustEnabled = true;
		}
		
		
		//Tapjoy
		appId = mResource.getResourceString("TAPJOY_SDK_KEY");
		if (!TextUtils.isEmpty(appId)) {
			// The fetch runs only while no names are loaded, so repeated initialize calls do not
			// request the list again.
			if (null == placementNames) {
				Logger.debug(TAG, "create getPlacementList" );
				fetchPlacementList(context);
			}
		}
	}
	
	public void setActivity(BaseActivity activity) {
		// A null activity is ignored and the current one is kept.
		if (null != activity) {
			Logger.debug(TAG, "setActivity " + activity.getClass().getSimpleName());
			mActivity = activity;
		}
	}
	
	/**
	 * Sends the launch event only while adjustLaunchSent is false; the auth code is attached as a
	 * callback parameter only when it is not empty.
	 */
	public void adjustSendLaunchEvent(String authCode) {
		Logger.debug(TAG, "AdjustSendLaunchEvent isAdjust = " + adjustEnabled + " isAdjustLaunch = " + adjustLaunchSent + " authCode " + authCode);
		
		if (adjustEnabled && !adjustLaunchSent) {
			
			String eventId = mActivity.getSgpResource().getResourceString("ADJUST_LAUNCH");
			if (!TextUtils.isEmpty(eventId)) {
				AdjustEvent event = new AdjustEvent(eventId);
				if (null != event) {
					if (!TextUtils.isEmpty(authCode)) {
						event.addCallbackParameter("auth_code", authCode);
					}
					
					Adjust.trackEvent(event);
					adjustLaunchSent = true;
					Logger.debug(TAG, "AdjustSendLaunchEvent send");
				}
			}
		}
	}
	
	/**
	 * The level is stored in achievedLevel even when no Facebook logger can be made.
	 */
	public void sendAchievedLevelEvent(String achieved) {
		String appId = mResource.getResourceString("FACEBOOK_APPID");
		achievedLevel = achieved;
		
		if (!TextUtils.isEmpty(appId) && facebookLogger == null) {
			facebookLogger = AppEventsLogger.newLogger(mActivity);
		}
		
		if (facebookLogger != null) {
			Logger.info(TAG, "send EVENT_NAME_ACHIEVED_LEVEL eventValue = " + achieved);
			Bundle bundle = new Bundle();
			bundle.putString("fb_level", achieved);
			facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL,
                bundle);
		}
	}
	
	public void sendTutorialEndEvent() {
		Logger.debug(TAG, "FacebookSendTutorialEndEvent");
		String appId = mResource.getResourceString("FACEBOOK_APPID");
		if (!TextUtils.isEmpty(appId) && facebookLogger == null) {
			facebookLogger = AppEventsLogger.newLogger(mActivity);
		}
		
		if (facebookLogger != null) {
			// Logged with a value of 1 and no parameters.
			facebookLogger.logEvent( AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL , 1);
			Logger.debug(TAG, "AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL");
		}
	}
	
	/**
	 * Same one-shot pattern as the launch event, guarded by adjustTutorialSent and needing a
	 * non-empty ADJUST_TUTORIAL_CLEAR token.
	 */
	public void adjustSendTutorialClearEvent(String authCode) {
		Logger.debug(TAG, "ADJUST_TUTORIAL_CLEAR isAdjust " + adjustEnabled + " isAdjustTutorialSend " + adjustTutorialSent);
		if (adjustEnabled && !adjustTutorialSent) {
			String tutorialID = mActivity.getSgpResource().getResourceString("ADJUST_TUTORIAL_CLEAR");
			Logger.debug(TAG, "tutorialID = " + tutorialID + " authCode " + authCode);
			if (!TextUtils.isEmpty(tutorialID)) {
				AdjustEvent event = new AdjustEvent(tutorialID);
				if (event != null) {
					Adjust.trackEvent(event);
					event.addCallbackParameter("auth_code", authCode);
					adjustTutorialSent = true;
					Logger.warning(TAG, "AdjustSendTutorialEndEvent send");
				}
			}
		}
	}

	/**
	 * Reuses onPurchaseFinished with sku "NewUser" and price 0, which that method treats as a
	 * registration rather than a purchase.
	 */
	public void installNewUser(BaseActivity activity, final String authCode) {
		Logger.debug(TAG, "install NewUser authCode " + authCode);
		onPurchaseFinished(activity, authCode, "NewUser", 0);
	}
	
	/**
	 * The opening movie screen is chosen only when the application can create a new id and
	 * OPENING_MOVIE is non-empty; otherwise the top screen opens. The intent is built and started
	 * from mActivity; the parameter is used only for its application and resources.
	 */
	public void onInstalled(final Activity activity, final android.content.Intent referrerIntent) {
		Logger.debug(TAG, "installed");
		
		SgpApplication application = (SgpApplication)activity.getApplication();
		SgpResource resource = new SgpResource(activity);
		if (application != null) {
			String openingMovie = resource.getResourceString("OPENING_MOVIE");
			Intent intent = null;
			if (application.canCreateNewId() && !TextUtils.isEmpty(openingMovie)) {
				intent = new Intent(mActivity.getApplication(), SgpMovieActivity.class);
			} else {
				intent = new Intent(mActivity.getApplication(), SgpTopActivity.class);
			}
			
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
		}
	}
	
	/**
	 * Lifecycle calls reach Tapjoy only when a key is configured and a connection already exists.
	 */
	public void onActivityStart(Activity activity) {
		String appId = mActivity.getSgpResource().getResourceString("TAPJOY_SDK_KEY");
		if (!TextUtils.isEmpty(appId) && Tapjoy.isConnected()) {
			Logger.debug(TAG, "Tapjoy.onActivityStart");
			Tapjoy.onActivityStart(activity);
		}
	}

	public void onActivityStop(Activity activity) {
		String appId = mActivity.getSgpResource().getResourceString("TAPJOY_SDK_KEY");
		if (!TextUtils.isEmpty(appId) && Tapjoy.isConnected()) {
			Logger.debug(TAG, "Tapjoy.onActivityStop(activity);");
			Tapjoy.onActivityStop(activity);
		}
	}
	
	/**
	 * Adjust resume and pause are forwarded only when Adjust was enabled in initialize.
	 */
	public void onResume(Context context) {
		if (adjustEnabled) {
			Adjust.onResume();
		}
	}
	
	public void onPause() {
		Logger.debug(TAG, "pause");
		
		if (adjustEnabled) {
			Adjust.onPause();
		}
	}
	
	/**
	 * mAuthCode is stored before the null check, so a null authCode still overwrites it. Example:
	 * sku "gem" price 120 logs a 120 yen Facebook purchase, an Adjust custom event with 120 JPY
	 * revenue, a Tapjoy purchase and an Answers purchase. With sku "NewUser" only the Facebook
	 * registration and Adjust new-user events are sent.
	 */
	public void onPurchaseFinished(BaseActivity activity, final String authCode, final String sku, int price) {
		Logger.debug(TAG, "finishedPurchase sku = " + sku + " price " + price);
		mAuthCode = authCode;
		
		if (null == authCode || null == sku) return;
		
		SgpResource resource = activity.getSgpResource();
		// An exact, case-sensitive match; any other sku counts as a paid purchase.
		boolean isNewUser = sku.compareTo("NewUser") == 0;
		Logger.debug(TAG, "finishedPurchase isNewUser = " + isNewUser);
		
		// Each SDK block catches its own exceptions, so a failure in one does not stop the others.
		if (facebookLogger != null) {
			try {
				
				if (isNewUser) {
					facebookLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
					Logger.debug(TAG, "finishedPurchase EVENT_NAME_COMPLETED_REGISTRATION");
				} else {
					// Currency for Locale.JAPAN is the yen, matching the "JPY" used by the other
					// SDKs below.
					facebookLogger.logPurchase(BigDecimal.valueOf(price),
						Currency.getInstance(Locale.JAPAN));
					Logger.debug(TAG, "finishedPurchase logPurchase = " + price);
				}
			} catch (Exception e) {
			}
		}

		if (adjustEnabled) {
			try {
				AdjustEvent event;
				if (isNewUser) {
					String newUserId  = resource.getResourceString("ADJUST_NEWUSER_EVENT_TOKEN");
					event = new AdjustEvent(newUserId);
					event.addCallbackParameter("auth_code", authCode);
					Adjust.trackEvent(event);
					Logger.debug(TAG, "finishedPurchase Adjust isNewUser");
				} else {
					String eventId = resource.getResourceString("ADJUST_CUSTOM_EVENT_TOKEN");
					event = new AdjustEvent(eventId);
					event.addCallbackParameter("auth_code", authCode);
					event.setRevenue(price, "JPY");
					Adjust.trackEvent(event);
					Logger.debug(TAG, "finishedPurchase Adjust eventId = " + eventId);
				}
			} catch (Exception e) {
			}
		}

		String appId = resource.getResourceString("TAPJOY_SDK_KEY");
		// Tracked whenever a key exists, without checking Tapjoy.isConnected.
		if (!isNewUser && !TextUtils.isEmpty(appId)) {
			Tapjoy.trackPurchase(sku, "JPY", price, null);
			Logger.warning(TAG, "Tapjoy.trackPurchase = " + sku + " price = " + price);
		}
		
		if (fabricEnabled && !isNewUser) {
			Logger.warning(TAG, "Crashlytics logPurchase  " + sku + " price = " + price);
			try {
				Answers.getInstance().logPurchase(new PurchaseEvent()
	            	.putItemPrice(BigDecimal.valueOf(price))
	            	.putCurrency(Currency.getInstance("JPY"))
	            	.putItemId(sku)
	            	.putSuccess(true));
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * The auth code is stored before any early return, so a later connect success can use it. When
	 * already connected, only the user ID is updated; otherwise connectListener sets it after
	 * connecting.
	 */
	public void connectTapjoy(Context context, String appId, String authCode) {
		Logger.info(TAG, "connectTapjoy tapjoyKey = " + appId + " authCode = " + authCode);
		mAuthCode = authCode;
		if (TextUtils.isEmpty(appId)) return;
		
		if (false == NetworkUtils.isNetworkConnected(mActivity)) {
			return;
		}
		
		if (!Tapjoy.isConnected()) {
			Hashtable<String, String> flags = new Hashtable<String, String>();
			
			//로컬 디바이스번호(IFA)의 이용 정지
			flags.put("TJC_OPTION_DISABLE_PERSISTENT_IDS", "true");
			
			// Tapjoy logging is turned on for every non-release build.
			if (!mResource.isRelease()) {
				flags.put("TJC_OPTION_ENABLE_LOGGING", "true");
				Logger.info(TAG, "connectTapjoy ENABLE_LOGGING true *****");
			}
			
			Logger.info(TAG, "***** Tapjoy connect実行 *****");
			Tapjoy.connect(context, appId, flags, connectListener);
		} else {
			Logger.error(TAG, "***** Tapjoy connect 済み setUserId = " + authCode);
			Tapjoy.setUserID(authCode);
		}
	}
	
	/**
	 * Unlike connectTapjoy, this connects regardless of the current connection state, and
	 * resumeConnectListener then requests only placeName.
	 */
	public void resumeTapjoy(Context context, String appId, String placeName) {
		Logger.error(TAG, "resumeTapjoy tapjoyKey = " + appId + " currentPlacementName = " + placeName);
		mCurrentPlacementName = placeName;
		
		if (TextUtils.isEmpty(appId)) return;
		if (false == NetworkUtils.isNetworkConnected(mActivity)) {
			return;
		}
		Hashtable<String, String> flags = new Hashtable<String, String>();
		
		//로컬 디바이스번호(IFA)의 이용 정지
		flags.put("TJC_OPTION_DISABLE_PERSISTENT_IDS", "true");
		
		if (!mResource.isRelease()) {
			flags.put("TJC_OPTION_ENABLE_LOGGING", "true");
			Logger.info(TAG, "connectTapjoy ENABLE_LOGGING true *****");
		}
		
		Logger.info(TAG, "***** Tapjoy connect実行 resume *****");
		Tapjoy.connect(context, appId, flags, resumeConnectListener);
	}
	
	public void setAuthCode(String authCode) {
		mAuthCode = authCode;
	}	
	
	/**
	 * Every path that does not call showContent calls notifyOfferWallClosed, so the webview is
	 * told to close whenever nothing can be shown right away, including a missing key, no network
	 * or no connection.
	 */
	public void showOfferWall(String name) {
		Logger.info(TAG, "selectShowOfferWall name = " + name);
		if (mResource == null) {
			mResource = mActivity.getSgpResource();
		}
		
		String tapjoyKey = mResource.getResourceString("TAPJOY_SDK_KEY");
		if (!TextUtils.isEmpty(tapjoyKey)) {
			Logger.info(TAG, "selectShowOfferWall tapjoySdkKey = " + tapjoyKey);
			
			if (NetworkUtils.isNetworkConnected(mActivity)) {
				if (Tapjoy.isConnected()) {
					// The map may still be null when no connect listener has run yet.
					if (null == placements) {
						placements = new HashMap<String, TJPlacement>();
					}

					boolean isConstains = placements.containsKey(name);
					Logger.info(TAG, "ShowPlacement isConstains = " + isConstains + " name = " + name);
					
					if (isConstains) {
						TJPlacement tjPlacement = placements.get(name);
						String infoName = tjPlacement.getName();
						
						if (tjPlacement.isContentReady()) {
							Logger.info(TAG, "ShowPlacement isContentReady showContent " + infoName);
							tjPlacement.showContent();
						} else {
							// Both branches request content again, so a later call may find the
							// placement ready.
							if (tjPlacement.isContentAvailable()) {
								Logger.info(TAG, "ShowPlacement isContentAvailable requestContent " + infoName);
								tjPlacement.requestContent();
								
								notifyOfferWallClosed(tjPlacement.getName());
							} else {
								Logger.warning(TAG, "ShowPlacement not isContentAvailable " + infoName);
								tjPlacement.requestContent();
								
								notifyOfferWallClosed(tjPlacement.getName());
							}
						}
					} else {
						// The new placement is not stored here; it enters the map only through
						// onRequestSuccess when content is available.
						TJPlacement tjPlacement = new TJPlacement(mActivity.getApplicationContext(), name, mTJPlacementListener);
						tjPlacement.requestContent();
						notifyOfferWallClosed(name);
					}
				} else {
					resumeTapjoy(mActivity.getApplicationContext(), tapjoyKey, name);
					Logger.debug(TAG, "!Tapjoy.isConnected resumeTapjoy");
					
					notifyOfferWallClosed(name);
				}
			} else {
				Logger.info(TAG, "selectShowOfferWall !NetworkUtils.isConnected");
				notifyOfferWallClosed(name);
			}
		} else {
			Logger.info(TAG, "selectShowOfferWall not TAPJOY_SDK_KEY");
			notifyOfferWallClosed(name);
		}
	}
	
	public void notifyOfferWallClosed(String name) {
		Logger.warning(TAG, "offTapjoyShows name = " + name);
		// Only a webview activity closes its offer wall; for any other current activity this only
		// logs.
		if (mActivity instanceof SgpWebviewActivity) {
			mActivity.closeOfferWall(name);
			Logger.debug(TAG, "no Tapjoy offTapjoyShow");
		}
	}

	/**
	 * Posts to the native URL; on a status of 200 in the JSON body it reads data.tapjoy.placement,
	 * strips brackets and quotes and splits on commas. Example: ["a","b"] gives {"a","b"}; spaces
	 * are kept, so ["a", "b"] gives "a" and " b".
	 */
	public void fetchPlacementList(Context context) {
		if (null == context) {
			Logger.info(TAG, "getPlacementList null == context");
		}
		ServiceUrls urls = new ServiceUrls(context);
		String tapjoyApi = urls.getNativeUrl();
		Logger.info(TAG, "tapjoyApi = " + tapjoyApi);
		PostRequestTask requestTask = new PostRequestTask(SgpUtility.getUserAgent(context));
		requestTask.setCallback(new PostRequestTask.Callback() {
			@Override
			public void onResult(JSONObject json) {
				try {
					// A missing status becomes -1 and clears the names; a status that is not an
					// Integer throws and is cleared in the catch.
					int status = json.has("status") ? (Integer) json.get("status") : -1;
					if (HttpURLConnection.HTTP_OK == status) {
						JSONObject tempJson = null;
						
						// With status 200 but no data field, placementNames keeps its previous
						// value.
						if (json.has("data")) {
							tempJson = (JSONObject)json.get("data");
							tempJson = tempJson.getJSONObject("tapjoy");
							
							String placement = tempJson.getString("placement");
							if (placement != null) {
								placement = placement.replaceAll("\\[", "");
								placement = placement.replaceAll("\\]", "");
								
								String[] placementStrings = placement.split(",");
								int length = placementStrings.length;
								
								// split always returns at least one element, so an empty placement
								// string yields one empty name.
								if (length > 0) {
									placementNames = new String[length];
									for (int index = 0; index < length; index++) {
										String name = placementStrings[index].replaceAll("\"","");
										
										placementNames[index] = name;
									}
								}
							}
						}
					} else {
						placementNames = null;
					}
				} catch (Exception e) {
					placementNames = null;
				}
			}
		});
	
		requestTask.execute(tapjoyApi);
	}
	
	/**
	 * On success it sets debug mode from the release flag and sets the user ID, falling back to
	 * the application's auth code, then sets the GCM sender and requests content for each fetched
	 * name. Results reach mTJPlacementListener, which fills the map; if no names were fetched yet,
	 * nothing is requested.
	 */
	private TJConnectListener connectListener = new TJConnectListener()
	{
		@Override
		public void onConnectSuccess() {			
			if (null == mResource) {
				mResource = mActivity.getSgpResource();
			}
			Tapjoy.setDebugEnabled(!mResource.isRelease());
					
			// User IDを設定
			if (null == mAuthCode) {
				SgpApplication application = (SgpApplication)mActivity.getApplication();
				mAuthCode = application.getAuthCode();
			}
			Tapjoy.setUserID(mAuthCode);
			final String senderId = mResource.getResourceString("GCM_SENDER_ID");
					
			Logger.warning(TAG, "Tapjoy onConnectSuccess setUserID = " + mAuthCode + " senderId = " + senderId);
					
			// Tapjoy ライブラリに固有のGCM Sender IDを設定
			Tapjoy.setGcmSender(senderId);
							
			if (null == placements) {
				placements = new HashMap<String, TJPlacement>();
			}
					
			if (null != placementNames && placementNames.length > 0) {
				try {
					for (String name : placementNames) {
						Logger.info(TAG, "** name ** " + name);
						
						TJPlacement tjPlacement = new TJPlacement(mActivity.getApplicationContext(), name, mTJPlacementListener);
						tjPlacement.requestContent();
					}
				} catch (Exception e) {
					Logger.error(TAG, "onConnectSuccess Exception");
				}
			}
		}
		@Override
		public void onConnectFailure() {
	    // 接続に失敗しました。
			Logger.error(TAG, "Tapjoy connect failed!");
		}
	};

	/**
	 * After connecting, it closes the offer wall first and then requests only
	 * mCurrentPlacementName, so a later showOfferWall can find it ready.
	 */
	private TJConnectListener resumeConnectListener = new TJConnectListener()
	{
		@Override
		public void onConnectSuccess() {			
			Logger.warning(TAG, "Tapjoy resume onConnectSuccess mCurrentPlacementName = " + mCurrentPlacementName);
			
			if (null == mResource) {
				mResource = mActivity.getSgpResource();
			}
			Tapjoy.setDebugEnabled(!mResource.isRelease());
					
			// User IDを設定
			if (null == mAuthCode) {
				SgpApplication application = (SgpApplication)mActivity.getApplication();
				mAuthCode = application.getAuthCode();
			}
			Tapjoy.setUserID(mAuthCode);
			String senderId = mResource.getResourceString("GCM_SENDER_ID");
			
			Logger.info(TAG, "Tapjoy resume onConnectSuccess setUserID = " + mAuthCode + " senderId = " + senderId);
					
			// Tapjoy ライブラリに固有のGCM Sender IDを設定
			Tapjoy.setGcmSender(senderId);
			if (null == placements) {
				placements = new HashMap<String, TJPlacement>();
			}
			
			//close
			notifyOfferWallClosed(mCurrentPlacementName);
					
			if (mCurrentPlacementName != null) {
				try {
					TJPlacement tjPlacement = new TJPlacement(mActivity.getApplicationContext(), mCurrentPlacementName, mTJPlacementListener);
					tjPlacement.requestContent();
				} catch (Exception e) {
					Logger.error(TAG, "resume onConnectSuccess Exception");
				}
			}
		}
		@Override
		public void onConnectFailure() {
    // 接続に失敗しました。
			Logger.error(TAG, "Tapjoy resume connect failed!");
		}
	};
	
	/**
	 * Shared by all placements created in this class; it is the only code that writes to the
	 * placements map.
	 */
	private TJPlacementListener mTJPlacementListener = new TJPlacementListener()
	{   
		@Override
		public void onRequestSuccess(TJPlacement placement) {
			String name = placement.getName();
			Logger.warning(TAG, "mTJPlacementListener onRequestSuccess " + name);
			
			if (placement.isContentAvailable()) {
				Logger.info(TAG, "onRequestSuccess put");
				// Keyed by name, so a repeated request replaces the earlier placement of the same
				// name.
				placements.put(name, placement);
			} else {						
				Logger.info(TAG, "onRequestSuccess !isContentAvailable remove");
		    placements.remove(name);
			}
		}
	  
		@Override
		public void onRequestFailure(TJPlacement placement, TJError error) {
			//コンテンツの取得に失敗したとき		
			Logger.info(TAG, "onRequestFailure error: " + error.message);
		}
	  
		@Override
		public void onContentDismiss(TJPlacement placement) {
			// コンテンツのviewを閉じた時に呼び出されます。
			Logger.info(TAG, "onContentDismiss for tjplacement " + placement.getName());
			// Content is requested again after dismissal so the next show has fresh content, and
			// then the webview is told the wall closed.
			placement.requestContent();
		
			Logger.info(TAG, "onContentDismiss offTapjoyShows");
			notifyOfferWallClosed(placement.getName());
		}
		
		@Override
		public void onContentReady(TJPlacement placement) {
			// コンテンツviewがすぐに表示できるときに呼び出されます。
			Logger.info(TAG, "onContentReady tjplacement.getName(): " + placement.getName());
		}
		
		@Override
		public void onContentShow(TJPlacement placement) {
			Logger.info(TAG, "onContentShow = " + placement.getName());
			// コンテンツを提供しているviewが表示されたときに呼び出されます。
		}
		
		// Reward requests are ignored.
		@Override
		public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quanlity) {
		}
		
		@Override
		public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String itemId){
			Logger.debug(TAG, "Tapjoy onPurchaseRequest");
		}
	};
}
