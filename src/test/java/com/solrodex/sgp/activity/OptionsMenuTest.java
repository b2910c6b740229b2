/*
 * Robolectric tests of the options menu. On the web screen they cover which items show, the about
 * dialog and its copy button, the push test, the heartbeat toggle, the debug fragment, the Tapjoy
 * placements and the way back to the top screen. On the top screen they cover choosing the server
 * host and exiting. Several items change static state (BaseActivity and WebConfig fields), so
 * setUp and tearDown put these back, and Tapjoy and the process records are reset as well. Menu
 * items are clicked through the activity's shadow, and posted work is run with idle before
 * checking.
 */
package com.solrodex.sgp.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.widget.TextView;

import com.solrodex.sgp.AppResources.ViewIds;
import com.solrodex.sgp.Host;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.http.ServiceUrls;
import com.solrodex.sgp.web.WebConfig;
import com.tapjoy.Tapjoy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** The options menu on the web screen and on the top screen. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {
    Host host;

    @Before
    public void setUp() throws Exception {
        Host.server();
        host = new Host(true);
        Tapjoy.reset();
        ShadowProcess.reset();
        // Cleared so that topScreenHostChoiceAndExit can wait until the top screen fills it again.
        BaseActivity.webVmMembers = null;
    }

    @After
    public void tearDown() {
        host.end();
        BaseActivity.heartCounterShown = false;
        // The host choice changes these static settings, and resetting them keeps later tests on
        // the default host.
        WebConfig.setServerDebug(false);
        WebConfig.setHostUrl(null);
    }

    private static void idle() {
        // Runs posted main-thread work, such as fragment transactions and dialog click handlers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void webScreenMenu() throws Exception {
        ((SgpApplication) host.app).setInvitationCode("INV123");
        SgpWebviewActivity a = (SgpWebviewActivity) host.start(
                new Intent(host.app, SgpWebviewActivity.class).putExtra("URL", "http://localhost:" + Host.server().getPort() + "/mypage/?x"));
        android.view.View web = a.findViewById(ViewIds.sgpWebView);
        // WebView.performLongClick goes to the (absent) web engine; the app's listener is what opens the menu
        shadowOf(web).getOnLongClickListener().onLongClick(web);
        Menu menu = shadowOf(a).getOptionsMenu();
        // On the web screen To Top is offered and the host choice is hidden, while the top screen
        // shows the host choice.
        assertTrue(menu.findItem(ViewIds.sgpMenuItemToTop).isVisible());
        assertFalse(menu.findItem(ViewIds.sgpMenuItemHost).isVisible());

        shadowOf(a).clickMenuItem(ViewIds.sgpMenuItemAbout);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // The version line has two spaces before the build part.
        assertEquals("Version 1.0  (build 1)", ((TextView) about.findViewById(ViewIds.sgpVersionBuild)).getText().toString());
        assertEquals("INV123", ((TextView) about.findViewById(ViewIds.sgpVersionInvite)).getText().toString());
        about.findViewById(ViewIds.sgpVersionCopyButton).performClick();
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("INV123", cb.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(a).clickMenuItem(ViewIds.sgpMenuItemPush);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // The push item posts exactly one notification.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // Each click flips the static heartbeat flag, so two clicks bring it back to off.
        shadowOf(a).clickMenuItem(ViewIds.sgpMenuItemHeart);
        assertTrue(BaseActivity.heartCounterShown);
        shadowOf(a).clickMenuItem(ViewIds.sgpMenuItemHeart);
        assertFalse(BaseActivity.heartCounterShown);

        shadowOf(a).clickMenuItem(ViewIds.sgpAnalyze);
        // Showing and hiding the debug fragment is committed through the looper, so idle runs
        // before the checks.
        idle();
        assertTrue(a.debugFragment.isAdded() && !a.debugFragment.isHidden());
        shadowOf(a).clickMenuItem(ViewIds.sgpAnalyze);
        idle();
        assertTrue(a.debugFragment.isHidden());

        shadowOf(a).clickMenuItem(ViewIds.sgpMenuTapjoyOffeewall);
        shadowOf(a).clickMenuItem(ViewIds.sgpMenuTapjoyCoin);
        // The offerwall and coin items request the "launchOfferwall" and "noCoins" placements,
        // which containsAll checks in either order.
        assertTrue(Tapjoy.getRequestedPlacements().toString(),
                Tapjoy.getRequestedPlacements().containsAll(java.util.List.of("launchOfferwall", "noCoins")));

        shadowOf(a).clickMenuItem(ViewIds.sgpMenuItemToTop);
        Intent top = shadowOf(a).getNextStartedActivity();
        assertEquals(SgpTopActivity.class.getName(), top.getComponent().getClassName());
        // The top screen is started with TO_TOP true, and the web screen finishes.
        assertTrue(top.getBooleanExtra("TO_TOP", false));
        assertTrue(a.isFinishing());
    }

    @Test
    public void topScreenHostChoiceAndExit() {
        SgpTopActivity a = (SgpTopActivity) host.start(new Intent(host.app, SgpTopActivity.class));
        // Waits until the top screen has filled webVmMembers, which setUp cleared.
        assertTrue(host.runUntil(() -> BaseActivity.webVmMembers != null));
        a.openOptionsMenu();
        assertTrue(shadowOf(a).getOptionsMenu().findItem(ViewIds.sgpMenuItemHost).isVisible());
        shadowOf(a).clickMenuItem(ViewIds.sgpMenuItemHost);
        AlertDialog hosts = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"default", "dev1", "dev2"}, shadowOf(hosts).getItems());
        // Picking dev2 (index 2) turns on serverDebug and sets the host URL, and ServiceUrls then
        // uses it as its base URL.
        shadowOf(hosts).clickOnItem(2);
        String vm = "https://vm-dev2.dev-host.example/SGPGAME/";
        assertTrue(WebConfig.serverDebug);
        assertEquals(vm, WebConfig.getHostUrl());
        assertEquals(vm, new ServiceUrls(a).getBaseUrl());
        // Index 0, the default, turns server debug off and clears the host URL.
        shadowOf(hosts).clickOnItem(0);
        assertFalse(WebConfig.serverDebug);
        assertNull(WebConfig.getHostUrl());

        shadowOf(a).clickMenuItem(ViewIds.sgpMenuItemExit);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The exit confirmation's click runs through the looper, and only after it does the
        // process count as killed.
        idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
