/*
 * Routes commands from the web page to native features: sound through the application's
 * SoundManager, the clipboard, analytics events through the application's ad manager, and the
 * movie activity. The constructor looks up the SoundManager once from the host activity's
 * application. The sound methods reuse it until releaseSound stops everything and drops it. In the
 * shown code, SgpChromeClient calls these methods after it decodes alert and confirm messages from
 * the page.
 */
package com.solrodex.sgp.web;

import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.webkit.JavascriptInterface;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.activity.BaseActivity;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.common.SoundManager;
import com.solrodex.sgp.logging.Logger;

/**
 * Web ViewからJavascriptのイベントを処理するクラスです。
 * This class is a callback from the WebView and handles
 * javascript -> native calls.
 *
 */
public class JavascriptBridge
{
	private static final String logTag = JavascriptBridge.class.getSimpleName();

	// データメンバ
	private BaseActivity activity = null;
	private SgpApplication app = null;

	private SoundManager soundManager = null;

	/**
	 * コンストラクタ
	 * @param activity 親のActivity
	 */
	public JavascriptBridge(BaseActivity activity)
	{
		this.activity = activity;
		// The cast requires the host's application to be an SgpApplication. The sound manager is
		// fetched only when that application is non-null.
		app = (SgpApplication)this.activity.getApplication();

		if (app != null && soundManager == null) {
			soundManager = app.getSoundManager(this.activity);
		}
	}

	@JavascriptInterface
	public void registAccount()
	{
		
	}

	@JavascriptInterface
	public void changeAccount()
	{
		
	}

	/**
	 * Returns true if sound is enabled.
	 */
	@JavascriptInterface
	public boolean getSound()
	{
		return soundManager.isSoundEnabled(activity);
	}

	/**
	 * Enables or disables the sound.
	 */
	@JavascriptInterface
	public boolean setSound(boolean status)
	{
		// This bridge always passes true as the third argument, and hands the result of
		// setSoundEnabled back to the caller.
		return soundManager.setSoundEnabled(activity, status, true);
	}

	@JavascriptInterface
	public void playBgm(String file)
	{
        	Logger.debug(logTag, "playBgm name = " + file);
        	// The one-argument form always loops the music.
        	soundManager.playBgm(file, true);
	}

	@JavascriptInterface
	public void playBgm(String file, boolean isLoop)
	{
        	Logger.debug(logTag, "playBgm name = " + file + " isLoop = " + isLoop);
		soundManager.playBgm(file, isLoop);
	}

	@JavascriptInterface
	public void stopBgm()
	{
        	Logger.debug(logTag, "stopBgm()");
		soundManager.stopBgm();
	}

	@JavascriptInterface
	public void playSe(String file)
	{
		// Once releaseSound has cleared the manager, this call does nothing instead of throwing.
		if(soundManager != null) {
			soundManager.playSe(file);
		}
	}

	@JavascriptInterface
	public void stopSe()
	{
		if(soundManager != null) {
			soundManager.stopSe();
		}
	}

	public void pauseSounds() {
		if(soundManager != null) {
			soundManager.pauseAll();
		}
	}

	public void resumeSounds() {
		if(soundManager != null) {
			soundManager.resumeBgm();
		}
	}

	public void releaseSound() {
		// Every sound is stopped before the manager is dropped, so the guarded calls such as
		// playSe do nothing afterwards.
		soundManager.stopAll();
		soundManager = null;
	}

	/**
	 *
	 * @param message コピーするメッセージ
	 */
	public void toClipboard(final String message)
	{
		Logger.debug(logTag, "toClipboard message " + message);
		// Uses the text-only clipboard service, so the message replaces whatever clip is current.
		ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(message);
	}

	public void sendTutorialClearEvent()
	{
		// The clear event carries the application's auth code. SgpChromeClient sends the end event
		// just before this one.
		app.getAdManager().adjustSendTutorialClearEvent(app.getAuthCode());
	}

	public void sendTutorialEndEvent()
	{
		app.getAdManager().sendTutorialEndEvent();
	}

	public void sendAchievedLevelEvent(final String achievedLevel)
	{
		app.getAdManager().sendAchievedLevelEvent(achievedLevel);
	}

	/**
	 * 動画再生Activityを開始する（SGP内動画用）
	 * @param filename 動画ファイル名
	 */
	public void playMovie(String filename)
	{
		Intent requestIntent = new Intent(activity.getApplication(), SgpMovieActivity.class);
		requestIntent.putExtra("request_code", 1);
		// Blank names are left out, so "  " starts the movie activity with no play_file extra.
		// request_code is always 1.
		if (filename != null && filename.trim().length() > 0) {
			requestIntent.putExtra("play_file", filename);
		}
		activity.startActivity(requestIntent);
	}
}
