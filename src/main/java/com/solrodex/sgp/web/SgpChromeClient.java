/*
 * Intercepts script dialogs and console output from the WebView, and uses alert and confirm text
 * as a command channel from the page to native code. Alert text is matched against fixed commands
 * or prefixes and forwarded to JavascriptBridge or the host activity. The alert is then always
 * confirmed without showing any dialog. Confirm answers a sound query natively and otherwise shows
 * a real OK/cancel dialog. Console messages go to Logger by level.
 */
package com.solrodex.sgp.web;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.solrodex.sgp.activity.BaseActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.logging.Logger;

class SgpChromeClient extends WebChromeClient
{
	static final String logTag = SgpChromeClient.class.getSimpleName();

	/** 親アクティビティ */
	private final BaseActivity activity;

	/**
	 * The same bridge instance that SgpWebView creates once in setup and shares with this client.
	 */
	private JavascriptBridge bridge = null;

	/**
	 * コンストラクタ
	 * @param ac 親アクティビティ
	 * @param bridge JavascriptBridge
	 */
	public SgpChromeClient(final BaseActivity ac, final JavascriptBridge bridge)
	{
		this.activity = ac;
		this.bridge = bridge;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
			final JsResult result)
	{
		// 結果を返す前に例外が発生した場合のみキャンセルする
		boolean isResultPending = true;

		try {
			// "get_sound" is answered without any UI: confirm means sound is on, and cancel means
			// it is off or there is no bridge.
			if (message.compareTo("get_sound") == 0) {
				boolean isSound = false;
				if (bridge != null) {
					isSound = bridge.getSound();
				}

				isResultPending = false;

				if (isSound) {
					result.confirm();
				} else {
					result.cancel();
				}
			} else {
				// Cleared before the dialog is built because the dialog's buttons now own the
				// result, so the finally block must not cancel it.
				isResultPending = false;

				new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new AlertDialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new AlertDialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						}).create().show();
			}
		} finally {
			if (isResultPending) {
				result.cancel();
			}
		}
			
		// Returning true tells the WebView that this client handles the confirm, so no default
		// dialog appears.
		return true;
	}

	@Override
	public boolean onJsAlert (WebView view, String url, String message,
			JsResult result)
	{
		if (message != null) {
			int idx = message.indexOf("heartbeat");	// だめなログをout
			// Only messages that start with "heartbeat" are kept out of the debug log.
			// "heartbeat:30" is not logged, but "x heartbeat" is.
			if (idx != 0) {
				Logger.debug(logTag, "onJsAlert message " + message);
			}
		}

		// Each return below still runs the finally block, so every alert is confirmed and the
		// page's alert() returns at once. Checks run in order, and the first match wins.
		try {
			if (message.compareTo("regist_account") == 0 ) {
				bridge.registAccount();
				return true;
			} else if (message.compareTo("change_account") == 0 ) {
				bridge.changeAccount();
				return true;
				// 購入処理
			} else if (message.compareTo("start_billing") == 0) {
				return true;
				// サウンド
			} else if (message.compareTo("sound_on") == 0 ) {
				bridge.setSound(true);
				return true;
			} else if (message.compareTo("sound_off") == 0 ) {
				bridge.setSound(false);
				return true;
			} else if ( message.indexOf("play_bgm:") == 0) {
				// The prefix includes the colon, so "play_bgm:title" plays "title" on loop through
				// the bridge.
				int i = "play_bgm:".length();
				String soundName = message.substring(i);
				bridge.playBgm(soundName);
				return true;
			} else if ( message.compareTo("stop_bgm") == 0 ) {
				bridge.stopBgm();
				return true;
			} else if ( message.indexOf("play_se:") == 0 ) {
				int i = "play_se:".length();
				String sdName = message.substring(i);
				bridge.playSe(sdName);
				return true;
			} else if ( message.compareTo("stop_se") == 0 )  {
				bridge.stopSe();
				return true;
			} else if ( message.indexOf("to_clipboard:") == 0 ) {
				int i = "to_clipboard:".length();
				String clipboardText = message.substring(i);
				bridge.toClipboard(clipboardText);
				return true;
			} else if (message.compareTo("view_offer_wall") == 0) {
				return true;
			} else if (message.compareTo("restart") == 0) {
				activity.restartPlay();
				return true;
			} else if (message.indexOf("play_movie:") == 0) {
				int i = "play_movie:".length();
				String movie_path = message.substring(i);
				bridge.playMovie(movie_path);
				return true;
			} else if (message.compareTo("clear_history") == 0) {
				view.clearHistory();
				return true;
			} else if (message.compareTo("enable_backbutton") == 0) {
				return true;
			} else if (message.indexOf("get_purchaseList") == 0) {
				Logger.debug(logTag, "JS_GET_PURCHASE_LIST");
				((SgpWebviewActivity)activity).loadPurchaseList((SgpWebView)view);
			return true;
			} else if (message.indexOf("execPurchase") == 0) {
				Logger.debug(logTag, "JS_EXEC_PURCHASE");
				// One separator character after the command is skipped, so "execPurchase:item01"
				// purchases "item01".
				int i = "execPurchase".length() + 1;
				String itemCode = message.substring(i);
				Logger.debug(logTag, "execPurchase message = " + message + " param = " + itemCode);
				((SgpWebviewActivity)activity).purchaseProduct(itemCode);
				Logger.debug(logTag, "toExecPurchaseCallBack param = " + itemCode);
			return true;
			} else if (message.indexOf("goToTop") == 0) {
				((SgpWebviewActivity)activity).toTopActivity((SgpWebView)view);
				Logger.debug(logTag, "goToTop");
				// Background music is stopped after the switch to the top screen has been
				// requested.
				bridge.stopBgm();
			return true;
			} else if (message.compareTo("tutorial_clear") == 0) {
				Logger.info(logTag, "JS_SEND_TUTORIAL_END_EVENT");

				// The end event is sent before the clear event.
				bridge.sendTutorialEndEvent();
				bridge.sendTutorialClearEvent();
			return true;
			} else if (message.startsWith("SGP") == false) {
				if (message.indexOf("heartbeat") == 0) {
					// "heartbeat:30" gives a timeout of 30. Non-numeric or non-positive values are
					// ignored. The value appears as a toast only while
					// BaseActivity.heartCounterShown is set.
					int i = "heartbeat".length() + 1;
					int timeout = -1;
					String timeout_str = message.substring(i);
					try {
						timeout = Integer.parseInt(timeout_str);
					} catch (NumberFormatException e) {
						timeout = -1;
					}
					if (timeout > 0) {
						((SgpWebviewActivity)activity).onHeartBeat(timeout);
						if (BaseActivity.heartCounterShown) {
							Toast toast = Toast.makeText(activity, timeout_str, Toast.LENGTH_SHORT);
							toast.show();
						}
					}
					return true;
				} else {
					Logger.debug(logTag, "message = " + message);
					return true;
				}
			}

			// Skips "SGP" plus one separator, so "SGP:game_status:12" leaves "game_status:12",
			// which then sends level "12".
			int i = "SGP".length() + 1;
			String sgpData = message.substring(i);
				Logger.debug(logTag, "SGP sgpEventName = " + sgpData);
				if (sgpData.startsWith("tapjoy")) {
					// The offer-wall command also skips one separator character before its
					// parameter.
					int j = "tapjoy".length() + 1;
					String offerWallParam = sgpData.substring(j);
					Logger.debug(logTag, "Tapjoy showOfferWall param = " + offerWallParam);
					((SgpWebviewActivity)activity).showOfferWall(offerWallParam);
				} else if (sgpData.indexOf("game_status:") == 0) {
					int j = "game_status:".length();
				String status = sgpData.substring(j);
					Logger.debug(logTag, "FacebookCustomEvent JS_SDK_LOG param = " + status);
					bridge.sendAchievedLevelEvent(status);
			} 
		} finally {
			result.confirm();
		}
		
		return true;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage)
	{
		// Logs at info level before the enabled check, so every console message reaches this call.
		Logger.info(logTag, "onConsoleMessage message = " + consoleMessage.message());

		if (Logger.isEnabled() == false) {
			return false;
		}

		// ログ出力
		if (consoleMessage.message() != null) {
			if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
				Logger.error(logTag, "message = " + consoleMessage.message());
			} else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
				Logger.warning(logTag, "message = " + consoleMessage.message());
			} else {
				Logger.debug(logTag, "message = " + consoleMessage.message());
			}
		}
		
		// Returning false leaves the WebView's default console handling in place.
		return false;
	}
}
