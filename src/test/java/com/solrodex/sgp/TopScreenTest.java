/*
 * Robolectric tests of how the app starts. They cover the splash's way to the top screen or to an
 * exit after a denied permission, the movie button, and the top screen's layout on a 1920x1200
 * display. They also cover the error dialogs the top screen's start checks raise when there is no
 * network, no storage or no billing. Each test builds a Host, starts an activity through it and
 * moves simulated time with run, whose return value the tests read as the activity then on top.
 * Conditions are set on Robolectric shadows before the screen starts, and dialogs are read as the
 * latest AlertDialog, so each check sees the dialog its preceding step raised.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;

import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.sgp.activity.SgpTopActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

/** The splash's other branches, the movie from the top screen, the top screen's set-up. */
@RunWith(RobolectricTestRunner.class)
public class TopScreenTest {
    @Before
    public void setUp() throws Exception {
        Host.server();
        // Kill records are cleared before each test, so wasKilled in
        // missingStorageShowsStatus97AndEndsApp sees only a kill made by that test.
        ShadowProcess.clearKilledProcesses();
    }

    static AlertDialog dialog() {
        // Only the most recent dialog is returned, so after a retry or a press the helpers see the
        // newer dialog, not the one pressed.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        // String.valueOf turns a null message into the text "null", so a dialog without a message
        // fails the equality check instead of throwing.
        return String.valueOf(shadowOf(d).getMessage());
    }

    static String text(int id) {
        // Expected texts are resolved from the app's own string resources, so the assertions do
        // not depend on the wording or the locale.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    static void press(Host host, AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Without this step the button's listener has not yet run when the caller looks for the
        // next dialog or activity.
        host.run(50);
    }

    static Activity top(Host host) {
        return host.start(new Intent(host.app, SgpTopActivity.class));
    }

    @Test
    public void knownUserGoesFromSplashStraightToTop() {
        Host host = new Host(true);
        SgpApplication app = (SgpApplication) host.app;
        // Both values are set before launch, and with them the splash goes on to the top screen on
        // its own after its delay.
        app.setTermId("T1");
        app.setAuthCode("A1");
        assertTrue(host.launch() instanceof SgpSplashActivity);
        // 1100 ms of simulated time is enough for the splash to hand over to the top screen.
        assertTrue(host.run(1100) instanceof SgpTopActivity);
    }

    @Test
    public void deniedStoragePermissionEndsSplashAfterDialog() {
        Host host = new Host(false);
        Activity splash = host.launch();
        // The splash asks for storage permission at launch with request code 1, and the same code
        // is passed back in the simulated answer.
        assertEquals(1, shadowOf(splash).getLastRequestedPermission().requestCode);
        // The callback is called directly, as the system would call it after the user refuses.
        splash.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(text(AppResources.StringIds.SGP_MSG_ERR_EXTERNAL_STORAGE), message(dialog()));
        host.run(1100);
        assertTrue(host.top() == splash); // nothing else starts while the dialog waits
        press(host, dialog(), DialogInterface.BUTTON_POSITIVE);
        host.run(1100);
        // After OK and more time no activity is left, so the splash has finished instead of
        // starting the top screen.
        assertNull(host.top());
    }

    @Test
    public void movieButtonPlaysMovieAndReleasesButton() {
        Host host = new Host(true);
        Activity top = host.start(new Intent(host.app, SgpTopActivity.class));
        View button = top.findViewById(AppResources.ViewIds.sgpMovieBtn);
        button.performClick();
        // The button is marked activated at once, before the movie screen has started.
        assertTrue(button.isActivated());
        assertTrue(host.run(100) instanceof SgpMovieActivity);
        // A single touch-down on the movie frame ends the movie, after which the top screen is
        // back and its button is released.
        host.top().findViewById(AppResources.ViewIds.SgpMovieFrame).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(host.run(1100) == top);
        assertFalse(button.isActivated());
    }

    @Test
    public void keyVisualAndButtonsFitThe16to9Area() {
        // The qualifiers must be set before the activity starts so that its layout is inflated for
        // them. With mdpi, one dp is one pixel, so 1200 px of height minus a 16:9 area of 1080
        // leaves 120, split as 60 above and 60 below.
        RuntimeEnvironment.setQualifiers("w1920dp-h1200dp-land-mdpi");
        Activity top = top(new Host(true));
        View base = top.findViewById(AppResources.ViewIds.topBaseContent);
        assertNotNull(base.getBackground());
        MarginLayoutParams area = (MarginLayoutParams) base.getLayoutParams();
        assertEquals("0 60 0 60", area.leftMargin + " " + area.topMargin + " " + area.rightMargin + " " + area.bottomMargin);
        // positions are fractions of the 1920x1080 area, sizes are on a 1920x1080 base
        assertEquals("720 756 480 160", place(top, AppResources.ViewIds.sgpMyPageBtn));
        assertEquals("1536 54 240 120", place(top, AppResources.ViewIds.sgpMovieBtn));
    }

    private static String place(Activity a, int id) {
        View v = a.findViewById(id);
        MarginLayoutParams p = (MarginLayoutParams) v.getLayoutParams();
        // Positions are read from the margins and sizes from the measured view, matching how the
        // layout places the buttons inside the area.
        return p.leftMargin + " " + p.topMargin + " " + v.getWidth() + " " + v.getHeight();
    }

    @Test
    public void noNetworkRetryDialogRunsTheStartChecksAgain() {
        Host host = new Host(true);
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The working network is kept so it can be restored before the retry.
        NetworkInfo up = cm.getActiveNetworkInfo();
        // A null active network is what the start check treats as no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        top(host);
        AlertDialog retry = dialog();
        assertEquals(text(AppResources.StringIds.SGP_MSG_ERR_NETWORK), message(retry));
        assertEquals(text(AppResources.StringIds.SGP_CAPTION_RERTY),
                retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The network is restored first so that the retry passes the network check and reaches the
        // storage check.
        shadowOf(cm).setActiveNetworkInfo(up);
        // the storage went away meanwhile: the retry's start checks find it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        press(host, retry, DialogInterface.BUTTON_POSITIVE);
        assertEquals(text(AppResources.StringIds.SGP_MSG_ERR_EXTERNAL_STORAGE), message(dialog()));
    }

    @Test
    public void missingStorageShowsStatus97AndEndsApp() {
        Host host = new Host(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        top(host);
        assertEquals(text(AppResources.StringIds.SGP_MSG_ERR_EXTERNAL_STORAGE), message(dialog()));
        // Showing the message alone does not end the process; only the button press does.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        press(host, dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void billingUnavailableShowsItsMessage() {
        Host host = new Host(true);
        // Removing the resolve info for the billing bind intent leaves the app with no service to
        // bind, which triggers the billing error.
        shadowOf(host.app.getPackageManager()).removeResolveInfosForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                "com.android.vending");
        top(host);
        // The billing check finishes a little after the screen starts, so 100 ms is allowed to
        // pass before its dialog is read.
        host.run(100);
        assertEquals(text(AppResources.StringIds.SGP_MSG_ERR_BILLING_UNAVAILABLE), message(dialog()));
    }
}
