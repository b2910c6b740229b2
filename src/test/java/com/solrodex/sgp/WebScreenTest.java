package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.solrodex.sgp.activity.BaseActivity;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import standin.PlatformServer;
import standin.StoreService;

/** Job 6 (and the mypage path of job 10): the web screen's page load, reload dialogs, heartbeat, back key. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    Host host;
    PlatformServer server;
    String url;
    SgpWebviewActivity a;
    WebView web;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        host = new Host(true);
        url = "http://localhost:" + server.getPort() + "/mypage/?x";
        ShadowProcess.reset();
    }

    @After
    public void tearDown() {
        BaseActivity.heartCounterShown = false;
    }

    private void open() {
        a = (SgpWebviewActivity) host.start(new Intent(host.app, SgpWebviewActivity.class).putExtra("URL", url));
        web = a.findViewById(AppResources.ViewIds.sgpWebView);
    }

    /** Presses a button of the latest dialog (a heartbeat tick may close it meanwhile; the press still counts). */
    static AlertDialog press(String button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            if (button.equals(d.getButton(which).getText().toString())) {
                d.getButton(which).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return d;
            }
        }
        throw new AssertionError("no button " + button);
    }

    private boolean reloaded() {
        return url.equals(shadowOf(web).getLastLoadedUrl());
    }

    private void error() {
        WebResourceRequest req = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError err = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "down"; }
        };
        shadowOf(web).getWebViewClient().onReceivedError(web, req, err);
    }

    @Test
    public void loadsPageWithHeaderAndProgress() {
        open();
        assertTrue(reloaded());
        String ua = shadowOf(web).getLastAdditionalHttpHeaders().get("X-SOL-UA");
        assertTrue(ua, ua.startsWith(host.app.getPackageName() + "/1.0 (Android ") && ua.endsWith(") Build:1"));
        View progress = a.findViewById(AppResources.ViewIds.sgpWebviewProgress);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://localhost/top/");
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void stalledLoadOffersReload() {
        open();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        String msg = host.app.getString(AppResources.StringIds.SGP_MSG_CONFIRM_WEBVIEW_RELOAD);
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && msg.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
        web.loadUrl("about:blank");
        press("Retry");
        assertTrue(url.equals(shadowOf(web).getLastLoadedUrl()) || shadowOf(web).getReloadInvocations() > 0);
    }

    @Test
    public void failedLoadOrNoNetworkShowsReloadDialog() {
        open();
        error();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        web.loadUrl("about:blank");
        press("Retry");
        assertTrue(reloaded());
        error();
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        AlertDialog first = press("Retry");
        // no network: the page is not loaded, the reload dialog shows again
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != first);
        press("Cancel");
        assertTrue(a.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void mypageResendsOwnedPurchase() {
        // through the top screen, so the account is known to the server
        host.start(new Intent(host.app, SgpTopActivity.class)).findViewById(AppResources.ViewIds.sgpMyPageBtn).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof SgpWebviewActivity));
        a = (SgpWebviewActivity) host.top();
        web = a.findViewById(AppResources.ViewIds.sgpWebView);
        StoreService.addProduct("coin100", "Coin 100", "¥120");
        StoreService.completePurchase("coin100");
        int before = server.getReceipts().size();
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(host.runUntil(() -> server.getReceipts().size() > before));
        assertTrue(server.getReceipts().get(before).contains("coin100"));
    }

    @Test
    public void heartbeatCountdownAsksReloadOrWait() {
        BaseActivity.heartCounterShown = true;
        open();
        shadowOf(web).getWebChromeClient().onJsAlert(web, url, "heartbeat:1", PageMessageTest.result());
        assertTrue(host.runUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && "Wait".contentEquals(d.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        }));
        press("Wait");
        assertTrue(host.runUntil(() -> counterText().contains("= 20 ")));
        shadowOf(web).getWebChromeClient().onJsAlert(web, url, "heartbeat:1", PageMessageTest.result());
        web.loadUrl("about:blank");
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        press("Reload");
        assertTrue(reloaded());
    }

    private String counterText() {
        ViewGroup base = a.findViewById(AppResources.ViewIds.sgpWebviewBase);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < base.getChildCount(); i++) {
            if (base.getChildAt(i) instanceof TextView) s.append(((TextView) base.getChildAt(i)).getText());
        }
        return s.toString();
    }

    @Test
    public void backKeyConfirmsExitOrGoesBackToTop() {
        open();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(AppResources.StringIds.SGP_MSG_CONFIRM_EXIT), shadowOf(exit).getMessage().toString());
        exit.dismiss();
        shadowOf(web).setCanGoBack(true);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(SgpTopActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
