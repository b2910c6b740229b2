/*
 * Wraps a bound Google Play in-app billing service for one Activity. startSetup binds the service
 * and reports through OnSetupListener. launchPurchaseFlow opens the purchase screen, and the
 * Activity must pass its result to handleActivityResult, which turns it into a Purchase for the
 * stored OnPurchaseListener. getProductDetails, getPurchases and consumeItem call the bound
 * service synchronously and return null or false on failure instead of throwing. Everything after
 * setup relies on billingService, which only the connection callback sets, and dispose clears the
 * application, activity, listener and connection.
 */
package com.solrodex.sgp.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.a.a.a.a$a;
import com.a.a.a.a_2;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.billing2.PurchaseInfo;
import com.solrodex.sgp.billing2.SkuDetails;
import com.solrodex.sgp.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * 課金 v3用のヘルパークラス
 */
public class BillingHelper {
	/**
	 * ログ
	 */
	private static final String TAG = BillingHelper.class.getSimpleName();

	
	/**
	 * Billingサービス接続 コールバック
	 *
	 * @see ServiceConnection
	 */
	private ServiceConnection serviceConnection;

	/**
	 * 課金サービス
	 */
	public a_2 billingService;

	/**
	 * アプリケーションインスタンス
	 */
	private SgpApplication app = null;

	/**
	 * Activityインスタンス
	 */
	private Activity activity;
	
	/**
	 * アプリパッケージ名
	 */
	private String packageName;

	
	/**
	 * 購入リクエスト識別ID
	 */
	private int requestCode;

	/**
	 * 購入タイプ
	 */
	private String purchaseType; 
	
	/**
	 * セットアップ完了フラグ
	 */
	private boolean setupDone = false;
	
	/**
	 * セットアップ失敗フラグ
	 */
	private boolean setupFailed = false;
	
	/**
	 * 破棄フラグ
	 *
	 */
	private boolean disposed = false;
	
	/**
	 * 課金ヘルパー 初期化完了コールバック
	 */
	public interface OnSetupListener {
		/**
		 * Receives code 0 only after the service answered 0 and setupDone was set, so other
		 * methods may be called from inside this callback.
		 */
		public void onSuccess( int code, String message );
		/**
		 * Codes passed here are 333 when already connected or set up, 3 when no matching service
		 * or package manager is found, -1001 on RemoteException, or the nonzero value the service
		 * returned.
		 */
		public void onFailure( int code, String message );
	}
	
	/**
	 * 課金ヘルパー 要求完了時のコールバック
	 */
	public interface OnPurchaseListener {
		/**
		 * Also called with a nonzero code and a null purchase when the screen returned RESULT_OK
		 * but the response code was not 0, so check code before using purchase.
		 */
		public void onPurchaseSucceeded( int code, String message, Purchase purchase );
		/**
		 * Codes passed here are a nonzero service response from launchPurchaseFlow, -1001 or -1004
		 * for exceptions there, -1002 for null or unparsable result data, -1005 for a cancel, and
		 * -1006 for any other result code.
		 */
		public void onPurchaseFailed( int code, String message );
	}
	
	/**
	 * 購入結果コールバック。
	 */
	private OnPurchaseListener purchaseListener;
	
	/**
	 * 商品一覧のクエリ発行時間
	 */
	private long lastQueryTime = 0L;
	
	/**
	 * 商品詳細情報
	 */
	private HashMap< String, PurchaseInfo > productCache = null;
	
	/**
	 * 商品情報
	 */
	private ArrayList< SkuDetails > skuList = null;
	
	/**
	 * レスポンスコード
	 */
	private HashMap< String, Integer > responseCodes = null;

	/**
	 * ヘルパークラス
	 *
	 */
	public BillingHelper(Activity activity) {
		super();
		// A null Activity is rejected at once because the application and the package name are
		// read from it.
		if(activity == null)
			throw new RuntimeException();
		
		this.activity = activity;
		// The cast needs the Activity to belong to an SgpApplication; any other application class
		// throws ClassCastException here.
		this.app = (SgpApplication)this.activity.getApplication();
		this.packageName = this.app.getPackageName();
	}

	/**
	 * 課金サービスへの接続を開始する。
	 *
	 * @param listener 初期化結果のコールバック
	 */
	public void startSetup(final OnSetupListener listener) {
		// isConnected is already true while a bind is still pending, and also after the service
		// disconnected, so a second call reports 333 instead of binding twice; only dispose clears
		// that state.
		if (isConnected()) {
			if (listener != null)
				listener.onFailure(333, "startSetup isConnect() return");
			return;
		}

		checkNotDisposed();

		if (this.setupDone && listener != null)
			listener.onFailure(333, "IAB helper is already set up.");

		// These callbacks run later on the main thread after bindService, so the captured listener
		// may fire after startSetup has returned.
		this.serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Logger.debug(TAG, "Billing service disconnected.");
				// Clearing billingService makes the query, purchase and consume methods return
				// null or false, but serviceConnection is kept, so isConnected stays true.
				billingService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after dispose is ignored so that a disposed helper
				// does not regain a service.
				if (disposed)
					return;
				billingService = a$a.a(service);
				try {
					// 課金 v3 のサポート確認
					int response = billingService.a(3, packageName, "inapp");
					// Any nonzero answer becomes the onFailure code, and setupDone stays false, so
					// consumeItem later logs a not-set-up error.
					if (response != 0) {
						if (listener != null)
							listener.onFailure(response, "Error checking for billing v3 support.");
						setupFailed = false;
						return;
					}
					setupDone = true;
					disposed = false;
				} catch (RemoteException e) {
					if (listener != null)
						listener.onFailure(-1001, "RemoteException while setting up in-app billing.");
					e.printStackTrace();
					return;
				}
				if (listener != null)
					listener.onSuccess(0, "Setup successful.");
			}
		};

		// The intent is pinned to the Play Store package so that only that package's billing
		// service can be bound.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// サービスが見つからない場合の処理
		if (this.app != null && this.app.getPackageManager() != null) {
			// Three paths end in code 3: no application or package manager, a null query result,
			// or an empty list. bindService is attempted only when at least one matching service
			// exists.
			if (this.app.getPackageManager().queryIntentServices(serviceIntent, 0) == null) {
				if (listener != null)
					listener.onFailure(3, "Billing service unavailable on device.");
				Logger.debug(TAG, "null == queryIntentServices");
			} else if (!this.app.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
				// BIND_AUTO_CREATE starts the service if needed, and the outcome reaches
				// onServiceConnected rather than this method.
				this.app.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			} else if (listener != null) {
				listener.onFailure(3, "Billing service unavailable on device.");
			}
		} else if (listener != null) {
			listener.onFailure(3, "Billing service unavailable on device.");
		}
	}

	/**
	 * 課金サービスとの接続を破棄する。
	 */
	public void dispose() {
		// setupDone is reset even when nothing was bound, but the other references are cleared
		// only when a connection object exists.
		this.setupDone = false;
		if (this.serviceConnection != null) {
			// unbindService throws if the connection is not registered; the exception is only
			// logged, so the finally block always clears the references.
			try {
				if (this.app != null)
					this.app.unbindService(this.serviceConnection);
			} catch (Exception e) {
				Logger.debug(TAG, "dispose Exception");
			} finally {
				// After this the helper cannot be set up again: app stays null, so a later
				// startSetup reports code 3.
				this.disposed = true;
				this.app = null;
				this.serviceConnection = null;
				this.billingService = null;
				this.purchaseListener = null;
				this.activity = null;
			}
		}
	}

	/**
	 * Only logs; callers carry on regardless of the disposed flag.
	 */
	private void checkNotDisposed() {
		if (this.disposed)
			Logger.error(TAG, "checkNotDisposed mDisposed == true ");
	}

	/**
	 * Google Playの購入画面から戻った結果を処理する。
	 *
	 * @param requestCode 購入時に指定した識別ID
	 * @param resultCode Activityの結果コード
	 * @param data Google Playから渡されたデータ
	 * @return 購入リクエストの結果として処理した場合はtrue
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		Logger.debug(TAG, "handleActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
		// this.requestCode starts at 0 and is set only by launchPurchaseFlow. Results with any
		// other code return false so the Activity can handle them itself.
		if (requestCode != this.requestCode) {
			Logger.debug(TAG, "requestCode != mRequestCode");
		} else {
			checkNotDisposed();
			// Result data that is null for this request is reported as -1002 and still counts as
			// handled.
			if (data == null) {
				Logger.error(TAG, "handleActivityResult data == null");
				if (this.purchaseListener != null) {
					this.purchaseListener.onPurchaseFailed(-1002, "Null data in IAB result");
					Logger.debug(TAG, "mPurchaseListener != null");
				}
				handled = true;
			} else {
				// Read before the resultCode check because the cancel and error paths log its
				// description. An extra of an unexpected type throws a RuntimeException out of
				// this method.
				int responseCode = getResponseCodeFromIntent(data);
				Logger.debug(TAG, "resultcode = " + responseCode);
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				// Only RESULT_OK together with response 0 builds a Purchase, using the
				// purchaseType that launchPurchaseFlow stored.
				if (resultCode == Activity.RESULT_OK && responseCode == 0) {
					Logger.debug(TAG, "Successful resultcode resultCode = " + resultCode);
					Logger.info(TAG, "Purchase data: " + purchaseData);
					Purchase purchase;
					try {
						purchase = new Purchase(this.purchaseType, purchaseData, dataSignature);
						purchase.getSku();
					} catch (JSONException e) {
						Logger.error(TAG, "onPurchaseErrow Failed to parse purchase data JSONException.");
						e.printStackTrace();
						if (this.purchaseListener != null)
							this.purchaseListener.onPurchaseFailed(-1002, "Failed to parse purchase data.");
						// Returns true because the result belonged to this request even though
						// parsing failed.
						return true;
					}
					if (this.purchaseListener != null) {
						this.purchaseListener.onPurchaseSucceeded(0, "Success", purchase);
						Logger.debug(TAG, "onPurchaseFinished RESULT_OK");
					}
				} else if (resultCode == Activity.RESULT_OK) {
					Logger.debug(TAG, "resultCode == Activity.RESULT_OK");
					if (this.purchaseListener != null)
						this.purchaseListener.onPurchaseSucceeded(responseCode, "Problem purchashing item.", null);
				} else if (resultCode == Activity.RESULT_CANCELED) {
					Logger.debug(TAG, "Purchase canceled - Response: " + getResponseDescription(responseCode));
					if (this.purchaseListener != null)
						this.purchaseListener.onPurchaseFailed(-1005, "User canceled.");
				} else {
					Logger.error(TAG, "Purchase failed. Result code: " + Integer.toString(resultCode)
							+ ". Response: " + getResponseDescription(responseCode));
					if (this.purchaseListener != null)
						this.purchaseListener.onPurchaseFailed(-1006, "Unknown purchase response.");
				}
				// Every branch for a matching requestCode marks the result as handled, whether the
				// purchase succeeded or not.
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * 指定された商品情報をHashMapとして取得できます。（Google Playから直接）
	 *
	 * @param querySkus 取得する商品IDのリストを含むBundle
	 * @return 指定した商品IDをkeyとしたHashMap
	 */
	public HashMap< String, SkuDetails > getProductDetails(Bundle querySkus) {
		Logger.warning(TAG, "getProductListFromGoogle");
		HashMap< String, SkuDetails > sl = null;
		
		// Returns null for a null bundle, no service, no connection, a RemoteException, a nonzero
		// RESPONSE_CODE or any exception while parsing. A map is returned only when the code is 0,
		// and it is empty when the list is empty.
		if (querySkus == null) {
			Logger.debug(TAG, "getProductListFromGoogle bundle is null");
		} else if (this.billingService == null) {
			Logger.debug(TAG, "getProductListFromGoogle mService is null");
		} else if (!isConnected()) {
			Logger.debug(TAG, "getProductListFromGoogle !isConnect()");
		} else {
			Bundle skuDetails = null;
			try {
				skuDetails = this.billingService.a(3, packageName, "inapp", querySkus);
				Logger.debug(TAG, "getProductListFromGoogle mPackageName = " + packageName);
			} catch (RemoteException e) {
				Logger.error(TAG, "getSkuDetails RemoteException");
					e.printStackTrace();
					return sl;
			}
			
			try {
				// レスポンスコード
				int code = skuDetails.getInt("RESPONSE_CODE");
				Logger.debug(TAG, "code = " + code);
				if (code == 0) {
					ArrayList<String> detailList = skuDetails.getStringArrayList("DETAILS_LIST");
					HashMap< String, SkuDetails > details = new HashMap< String, SkuDetails >();
					int dataSize = details.size();
					Logger.info(TAG, "detailsList sizes = " + dataSize);
					//商品一覧取得
					for (String thisResponse : detailList) {
						// Entries are keyed by getProductId, so a product id that appears twice in
						// the response keeps the last entry.
						SkuDetails d = new SkuDetails("inapp", thisResponse);
						details.put(d.getProductId(), d);
					}
					sl = details;
				} else if (code == 3) {
					sl = null;
				} else {
					Logger.error(TAG, "code その他");
					sl = null;
				}
			} catch (Exception e) {
					e.printStackTrace();
					Logger.error(TAG, "getProductListFromGoogle Exception");
			}
		}
		return sl;
	}

	/**
	 * 商品購入 Google Playの購入画面を起動する。
	 *
	 * @param resultListener 購入結果のコールバック
	 * @param requestCode 結果を返す際の識別用ID
	 * @param productId 商品ID
	 */
	public void launchPurchaseFlow( OnPurchaseListener resultListener,
			int requestCode,
			String productId )
	{
		Logger.debug( TAG, "inAppPurchase productId = " + productId + " requestCode = " + requestCode );
		// Recorded for handleActivityResult, which builds the Purchase with this type.
		this.purchaseType = "inapp";

		// Stored before the request so that every failure below, and the later activity result,
		// reach this listener; it replaces any earlier listener.
		this.purchaseListener = resultListener;

		// Needs a successful startSetup because billingService is used without a null check.
		try {
			// 商品購入のリクエスト発行
			Bundle buyIntentBundle = this.billingService.a(3, packageName, productId, "inapp", null);
			// レスポンスコードの取得
			int response = getResponseCodeFromBundle(buyIntentBundle);

			Logger.debug(TAG, "inAppPurchase response = " + response);

			// A nonzero code from the response bundle goes to onPurchaseFailed unchanged; for
			// example, 7 is logged as "7:Item Already Owned".
			if (response != 0) {
				Logger.error(TAG, "Unable to buy item, Error response: " + getResponseDescription(response));
				if(purchaseListener != null)
					purchaseListener.onPurchaseFailed( response, "Unable to buy item, Error response" );
			}
			else {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Stored before launching so handleActivityResult can match the returning result.
				// It stays set even if the launch then throws.
				this.requestCode = requestCode;
				Logger.debug(TAG, "inAppPurchase " + productId + ". Request code: " + requestCode);
				// 購入画面を起動する
				this.activity.startIntentSenderForResult(   pendingIntent.getIntentSender(),
						requestCode,
						new Intent(),
						0, 0, 0);
			}
		}
		catch (IntentSender.SendIntentException e) {
			// Failing to send the PendingIntent maps to -1004, after requestCode was already
			// stored.
			Logger.error(TAG, "SendIntentException productId " + productId);
			e.printStackTrace();
			if (this.purchaseListener != null) {
				Logger.debug(TAG, "onPurchaseFinished IABHELPER_SEND_INTENT_FAILED");
				this.purchaseListener.onPurchaseFailed(-1004, "IABHELPER_SEND_INTENT_FAILED");
			}
		}
		catch (RemoteException e) {
			// A RemoteException from the service maps to -1001.
			Logger.error(TAG, "RemoteException while launching purchase flow for productId " + productId);
			e.printStackTrace();
			if (this.purchaseListener != null) {
				Logger.debug(TAG, "onPurchaseFinished IABHELPER_REMOTE_EXCEPTION");
				this.purchaseListener.onPurchaseFailed( -1001, "IABHELPER_REMOTE_EXCEPTION");
			}
		}
	}

	/**
	 * Google Playから渡された購入結果のIntentからレスポンスコードを取得する。
	 *
	 * @param intent 購入結果のIntent
	 * @return レスポンスコード
	 */
	private int getResponseCodeFromIntent(Intent intent) {
		// A missing RESPONSE_CODE counts as 0. Integer and Long values are accepted, with a Long
		// narrowed by cast, and any other type throws a RuntimeException.
		Object code = intent.getExtras().get("RESPONSE_CODE");
		if (code == null) {
			Logger.error(TAG, "RESPONSE_CODE = null Intent with no response code, assuming OK (known issue)");
			return 0;
		}
		else if (code instanceof Integer)
			return ((Integer) code).intValue();
		else if (code instanceof Long)
			return (int) ((Long) code).longValue();
		else {
			Logger.error(TAG, "Unexpected type for intent response code.");
			Logger.error(TAG, code.getClass().getName());
			throw new RuntimeException("Unexpected type for intent response code: " + code.getClass().getName());
		}
	}

	private int getResponseCodeFromBundle(Bundle bundle) {
		// Same rules as getResponseCodeFromIntent, applied to the request bundle. A
		// RuntimeException thrown here is not caught by launchPurchaseFlow, which catches only
		// SendIntentException and RemoteException.
		Object code = bundle.get("RESPONSE_CODE");
		if (code == null) {
			Logger.debug(TAG, "Bundle with null response code, assuming OK (known issue)");
			return 0;
		}
		else if (code instanceof Integer)
			return ((Integer) code).intValue();
		else if (code instanceof Long)
			return (int) ((Long) code).longValue();
		else {
			Logger.error(TAG, "Unexpected type for bundle response code.");
			Logger.error(TAG, code.getClass().getName());
			throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
		}
	}

	/**
	 * レスポンスコードから文字列に。
	 *
	 * @param code
	 */
	private static String getResponseDescription( int code ) {
		// Indexed directly by the service response code, so only 0 to 8 have an entry.
		String codes[] = { "0:OK",
				"1:User Canceled",
				"2:Unknown",
				"3:Billing Unavailable",
				"4:Item unavailable",
				"5:Developer Error",
				"6:Error",
				"7:Item Already Owned",
				"8:Item not owned"
		};

		// Entry i describes code -1000 - i, so entry 0 is reached only by code -1000.
		String iabhelper_codes[] = { "0:OK",
				"-1001:Remote exception during initialization", // IABHELPER_REMOTE_EXCEPTION = -1001;
				"-1002:Bad response received",                  // IABHELPER_BAD_RESPONSE = -1002;
				"-1003:Purchase signature verification failed",	// IABHELPER_VERIFICATION_FAILED = -1003;
				"-1004:Send intent failed",						// IABHELPER_SEND_INTENT_FAILED = -1004;
				"-1005:User cancelled",							// IABHELPER_USER_CANCELLED = -1005;
				"-1006:Unknown purchase response",				// IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
				"-1007:Missing token",							// IABHELPER_MISSING_TOKEN = -1007;
				"-1008:Unknown error",							// IABHELPER_UNKNOWN_ERROR = -1008;
				"-1009:Subscriptions not available",			// IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
				"-1010:Invalid consumption attempt"				// IABHELPER_INVALID_CONSUMPTION = -1010;
		};

		String code_name ;

		// For example, -1004 gives index 4 and "-1004:Send intent failed", while -1011 gives index
		// 11, past the 11 entries, and gets the unknown-helper text. Codes from -999 to -1, and 9
		// or more, fall to ":Unknown".
		if( code <= -1000 ) {
			int index = -1000 - code;
			if (index >= 0 && index < iabhelper_codes.length)
				code_name = iabhelper_codes[index];
			else
				code_name = String.valueOf(code) + ":Unknown IAB Helper Error";
		}
		else if (code < 0 || code >= codes.length) {
			code_name = String.valueOf(code) + ":Unknown";
		}
		else {
			code_name = codes[code];
		}

		return code_name;
	}

	/**
	 * セットアップ済みかを確認し、未完了の場合はログを出力する。
	 *
	 * @param operation 実行しようとした操作名
	 */
	private void checkSetupDone(String operation) throws IllegalStateException {
		// Only logs; despite the throws clause it never throws, so the caller's catch does not
		// run.
		if (!this.setupDone)
			Logger.error(TAG, "Illegal state for operation (" + operation + "): IAB helper is not set up.");
	}

	/**
	 * 購入の消費（コンシューム）を行う。
	 *
	 * @param purchase 消費対象の商品
	 * @return 消費に成功した場合はtrue
	 */
	public boolean consumeItem(Purchase purchase) {
		// purchase must be non-null because it is dereferenced before any check.
		Logger.debug(TAG, "consumeItem purchase = " + purchase.getSku());
		boolean consumeValue = false;
		
		// Without a bound service there is nothing to call, so the result is false.
		if (this.billingService == null)
			return consumeValue;
		
		checkNotDisposed();
		try {
			checkSetupDone("consume");
		} catch(IllegalStateException e) {
			Logger.error(TAG, "consumeItem IllegalStateException");
			return consumeValue;
		}
		// Only "inapp" purchases are consumed here; any other type returns false.
		if ( ! purchase.itemType.equals("inapp")) {
			Logger.error(TAG, "consumeItem IabException Items of type '" + purchase.itemType + "' can't be consumed.");
			return consumeValue;
		}
		String token = purchase.getToken();
		String sku = purchase.getSku();
		if ( token == null || token.equals("")  || sku == null || sku.equals("")) {
			Logger.error(TAG, "consumeItem is missing token = " + token + " sku = " + sku + " ");
		}

		try {
			int response = this.billingService.b(3, packageName, token);

			// True only when the service answers 0; other codes and a RemoteException leave false.
			if (response == 0) {
				Logger.debug(TAG, "Successfully consumed sku: " + sku);
				consumeValue = true;
			} else {
				Logger.debug(TAG, "Error consuming consuming sku " + sku + ". " + getResponseDescription(response));
			}

		} catch (RemoteException e) {
			Logger.error(TAG, "RemoteException  while consuming. PurchaseInfo: " + purchase);
			e.printStackTrace();
		}
		
		return consumeValue;
	}

	private boolean isConnected() {
		// True as soon as startSetup has created the connection object, before the service is
		// actually bound.
		return this.serviceConnection != null || this.billingService != null;
	}

	/**
	 * 未消費のアイテム購入イベントのリストを取得する。
	 *
	 * @return 未消費の購入がある場合はそのリスト、無い場合や取得に失敗した場合はnull
	 */
	public ArrayList<Purchase> getPurchases() {
		// Stays null with no service, on RemoteException, on a nonzero code, with an empty or
		// missing data list, with a missing signature list, or when an exception occurs before the
		// list is created.
		ArrayList<Purchase> purchases = null;
		
		if (billingService == null)
			return purchases;

		Bundle ownedItems;
		try {
			ownedItems = billingService.a(3, packageName, "inapp", (String) null);
		} catch (RemoteException e) {
			Logger.error(TAG, "getPurchasesData RemoteException");
			e.printStackTrace();
			return purchases;
		}
		
		try {
			// 上記API実行時に設定される
			int code = ownedItems.getInt("RESPONSE_CODE");
			Logger.debug(TAG, "responseCode = " + code);
			if ( code == 0) {
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

				int dataSize = purchaseDataList.size();
				Logger.debug(TAG, "getPurchasesData dataSize = " + dataSize);
				//購入後のものがないか一覧出す
				if ( purchaseDataList != null && purchaseDataList.size() > 0) {
					if ( signatureList != null ) {
						int listSize = purchaseDataList.size();
						Logger.debug(TAG, "getPurchasesData purchaseDataList.size() = " + listSize);
						purchases = new ArrayList< Purchase >();
						// Data and signature lists are paired by index. If a Purchase fails to
						// parse midway, or the signature list is shorter, the catch below keeps
						// the entries built so far and that partial list is returned.
						for (int l = 0; l < purchaseDataList.size(); l++) {
							Purchase purchase;
							purchase = new Purchase("inapp", purchaseDataList.get(l), signatureList.get(l));
							Logger.debug(TAG, "getPurchasesData purchase [" + l + "] = " + purchase.getSku());
							purchases.add(purchase);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(TAG, "getPurchasesData Exception");
		}

		return purchases;
	}

}
