/*
 * Connects WebView load events to SgpWebView and its activity. A started page shows the progress
 * indicator and starts the reload check; a finished one cancels the check, hides the progress,
 * passes the URL and user agent to sendCrashlytics and runs checkRecovery. A main-frame error does
 * the same cleanup and asks the activity for the reload dialog, while sub-resource errors are only
 * logged.
 */
package com.solrodex.sgp.web;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.logging.Logger;

/**
 * Page load events of the game's WebView: progress, the stalled-load check, receipt recovery on
 * the mypage, blocked URLs, the crash report keys, and the reload dialog on a failed load.
 */
class SgpWebViewClient extends WebViewClient
{
	static final String logTag = SgpWebViewClient.class.getSimpleName();

	/** 親アクティビティ */
	private final SgpWebviewActivity activity;

	public SgpWebViewClient(SgpWebviewActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
	{
		// ブロック対象のURLは読み込まない
		return ((SgpWebView) view).isBlockedUrl(request.getUrl().toString());
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		Logger.debug(logTag, "onPageStarted url = " + url);
		super.onPageStarted(view, url, favicon);
		// These casts require that this client is set only on an SgpWebView.
		SgpWebView webView = (SgpWebView) view;
		webView.showProgress(true);
		webView.startReloadCheck();
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		Logger.debug(logTag, "onPageFinished url = " + url);
		super.onPageFinished(view, url);
		SgpWebView webView = (SgpWebView) view;
		// The check is cancelled first, so a load that finished is not later treated as stalled.
		webView.cancelReloadCheck();
		webView.showProgress(false);
		activity.sendCrashlytics(url, view.getSettings().getUserAgentString());
		webView.checkRecovery(url);
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
	{
		Logger.error(logTag, "onReceivedError " + error.getErrorCode() + " " + request.getUrl());
		// A failed image or script leaves the page up, so only a main-frame failure brings the
		// dialog.
		if (request.isForMainFrame()) {
			SgpWebView webView = (SgpWebView) view;
			webView.cancelReloadCheck();
			webView.showProgress(false);
			activity.showReloadDialog();
		}
	}
}
