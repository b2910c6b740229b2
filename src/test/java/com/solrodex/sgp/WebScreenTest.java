/*
 * Robolectric tests of the web screen. They cover loading its page with the app's header, the
 * reload dialogs on a stalled or failed load or no network, the heartbeat countdown dialog, and
 * the back key. Before each test a server is started to build the page URL and a Host is made;
 * each test then calls open to start the screen and find its WebView, and the helpers rely on
 * that. Dialog buttons are found by their text and pressed, after which the main looper is idled
 * so their listeners run. tearDown ends the host and resets the static heartbeat flag, because it
 * outlives each test.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.solrodex.sgp.activity.BaseActivity;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import standin.PlatformServer;

/** The web screen's page load, reload dialogs, heartbeat, back key. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    /**
     * host, server and url are set in setUp, while a and web are set only by open, so reloaded and
     * counterText need open to have run.
     */
    Host host;
    PlatformServer server;
    String url;
    SgpWebviewActivity a;
    WebView web;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        host = new Host(true);
        // Tests that need a different server overwrite url before calling open.
        url = "http://localhost:" + server.getPort() + "/mypage/?x";
        // Clears earlier kills, so wasKilled in failedLoadOrNoNetworkShowsReloadDialog reflects
        // only this test.
        ShadowProcess.reset();
    }

    @After
    public void tearDown() {
        host.end();
        // The flag is static and would otherwise carry the counter into the next test.
        BaseActivity.heartCounterShown = false;
    }

    private void open() {
        // The page to load is passed in the URL extra.
        a = (SgpWebviewActivity) host.start(new Intent(host.app, SgpWebviewActivity.class).putExtra("URL", url));
        web = a.findViewById(AppResources.ViewIds.sgpWebView);
    }

    /** Presses a button of the latest dialog (a heartbeat tick may close it meanwhile; the press still counts). */
    static AlertDialog press(String button) {
        // A null latest dialog would throw here, so callers first wait for a dialog to appear.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            // Buttons are matched by label, so a caller passing a label that no button has gets an
            // AssertionError naming it.
            if (button.equals(d.getButton(which).getText().toString())) {
                d.getButton(which).performClick();
                // Idling runs the click work the dialog posts, so the caller sees its effects when
                // press returns.
                shadowOf(Looper.getMainLooper()).idle();
                return d;
            }
        }
        throw new AssertionError("no button " + button);
    }

    private boolean reloaded() {
        // This is true only if the last loadUrl was the page itself; a later about:blank makes it
        // false until the page is loaded again.
        return url.equals(shadowOf(web).getLastLoadedUrl());
    }

    /** Whether the latest dialog says message (a heartbeat tick may have closed it since). */
    private static boolean shown(String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The null check covers the time before any dialog has been shown.
        return d != null && message.equals(shadowOf(d).getMessage().toString());
    }

    @Test
    public void stalledLoadShowsProgressAndOffersReload() throws Exception {
        // Port 0 picks a free port. The socket accepts the connection but never writes, so the
        // load hangs.
        try (ServerSocket stalled = new ServerSocket(0)) {
            // The 5 s timeout bounds accept, so the test fails instead of hanging if the page is
            // never requested.
            stalled.setSoTimeout(5000);
            url = "http://localhost:" + stalled.getLocalPort() + "/mypage/?x";
            open();
            // the page is asked for with the app's header, and never answers
            String ua = shadowOf(web).getLastAdditionalHttpHeaders().get("X-SOL-UA");
            // The header has the form package name, "/1.0 (Android ", the platform part, then ")
            // Build:1".
            assertTrue(ua, ua.startsWith(host.app.getPackageName() + "/1.0 (Android ") && ua.endsWith(") Build:1"));
            try (Socket page = stalled.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(page.getInputStream()));
                String head = "";
                // Header lines are read up to the blank line that ends an HTTP request head.
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    head += line + "\n";
                }
                // Checks the request line's path and that the same header value was sent on the
                // wire.
                assertTrue(head, head.startsWith("GET /mypage/?x ") && head.contains("X-SOL-UA: " + ua + "\n"));
                // The progress view stays visible while the page has not answered.
                assertEquals(View.VISIBLE, a.findViewById(AppResources.ViewIds.sgpWebviewProgress).getVisibility());
                assertTrue(host.runUntil(() -> shown(host.app.getString(AppResources.StringIds.SGP_MSG_CONFIRM_WEBVIEW_RELOAD))));
                press("Retry");
                // Retry here calls reload on the WebView exactly once, not loadUrl.
                assertEquals(1, shadowOf(web).getReloadInvocations());
            }
        }
        // the server went away: the loads fail
        assertTrue(host.runUntil(() -> shown(host.app.getString(AppResources.StringIds.SGP_MSG_ERR_NETWORK))));
    }

    @Test
    public void failedLoadOrNoNetworkShowsReloadDialog() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            // The socket is closed at once, so the port has no listener and the connection is
            // refused.
            url = "http://localhost:" + closed.getLocalPort() + "/mypage/?x";
        }
        open();
        String msg = host.app.getString(AppResources.StringIds.SGP_MSG_ERR_NETWORK);
        assertTrue(host.runUntil(() -> shown(msg)));
        AlertDialog first = press("Retry");
        // the page is loaded again, and fails again
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != first && shown(msg)));
        // After a failed load the progress view is gone.
        assertEquals(View.GONE, a.findViewById(AppResources.ViewIds.sgpWebviewProgress).getVisibility());
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        AlertDialog second = press("Retry");
        // no network: the page is not loaded, the reload dialog shows again
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != second && shown(msg));
        press("Cancel");
        assertTrue(a.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // After Cancel the activity finishes, the process is marked killed, and no activity is
        // left on top.
        assertNull(host.run(100));
    }

    @Test
    public void heartbeatCountdownAsksReloadOrWait() {
        BaseActivity.heartCounterShown = true;
        open();
        // The page's heartbeat message is simulated as a JavaScript alert "heartbeat:1" given to
        // the screen's chrome client.
        shadowOf(web).getWebChromeClient().onJsAlert(web, url, "heartbeat:1", PageMessageTest.result());
        assertTrue(host.runUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && "Wait".contentEquals(d.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        }));
        press("Wait");
        // After Wait, the counter's text among the base layout's text views comes to contain "= 20
        // ".
        assertTrue(host.runUntil(() -> counterText().contains("= 20 ")));
        shadowOf(web).getWebChromeClient().onJsAlert(web, url, "heartbeat:1", PageMessageTest.result());
        // Loading about:blank makes reloaded false, so the check after Reload proves the page URL
        // was loaded again.
        web.loadUrl("about:blank");
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        press("Reload");
        assertTrue(reloaded());
    }

    private String counterText() {
        // The counter is found as any TextView child of the base layout, and all their texts are
        // joined, so no view id is needed.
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
        // The exit dialog is dismissed so the next check shows whether a new dialog appears.
        exit.dismiss();
        // When the WebView can go back, back does not ask to exit; it starts the top screen and
        // finishes.
        shadowOf(web).setCanGoBack(true);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The latest dialog is still the dismissed exit dialog, so it not showing means no new one
        // appeared.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(SgpTopActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // a screen started for a result hands it back without asking to exit
        Activity child = host.start(new Intent(host.app, SgpWebviewActivity.class).putExtra("URL", url).putExtra("resultCode", 1));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        child.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }
}
