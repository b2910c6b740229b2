/*
 * Drives the top screen's mypage and Facebook buttons under Robolectric against a local test
 * server scripted through Host.server(), then checks the web screen's URL, the stored auth code,
 * the dialogs shown and whether the process was killed. Each test begins with no recorded kills
 * and a fresh Host, which tearDown ends. restart clears the application's in-memory ids, and wipe
 * also deletes the stored data first, so a test can act as a later start or a new device.
 */
package com.solrodex.sgp;

import static com.solrodex.sgp.TopScreenTest.dialog;
import static com.solrodex.sgp.TopScreenTest.message;
import static com.solrodex.sgp.TopScreenTest.press;
import static com.solrodex.sgp.TopScreenTest.text;
import static com.solrodex.sgp.TopScreenTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.facebook.login.LoginManager;
import com.solrodex.sgp.AppResources.StringIds;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** The mypage button's account flows and the Facebook sign-in, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Host host;
    private SgpApplication app;

    @Before
    public void setUp() throws Exception {
        Host.server();
        // Forgets kills from earlier tests, since assertions check wasKilled on this process's
        // pid.
        ShadowProcess.clearKilledProcesses();
        host = new Host(true);
        app = (SgpApplication) host.app;
    }

    @After
    public void tearDown() {
        host.end();
    }

    private static View mypage(Activity top) {
        return top.findViewById(AppResources.ViewIds.sgpMyPageBtn);
    }

    /** The web screen that the top screen opens, and the owner id in its URL. */
    private String webOwner() {
        // The web screen opens only after the account request, so the host runs until it is the
        // top activity.
        assertTrue(host.runUntil(() -> host.top() instanceof SgpWebviewActivity));
        String url = host.top().getIntent().getStringExtra("URL");
        // The URL must end with owner id, term id and market type 2 in that order; for example
        // ...opensocial_owner_id=A1&sgp_term_id=T1&sgp_market_type=2 gives A1 as group 1.
        Matcher m = Pattern.compile("opensocial_owner_id=([^&]*)&sgp_term_id=([^&]*)&sgp_market_type=2$").matcher(url);
        assertTrue(url, url.contains("mypage/?") && m.find());
        return m.group(1);
    }

    private AlertDialog next(AlertDialog before) {
        // Compared by identity with the dialog seen before the click, so one left over from an
        // earlier step is not taken for the new one.
        host.runUntil(() -> dialog() != before);
        return dialog();
    }

    /** A new process: nothing in memory, only what is stored. */
    private void restart() {
        // The names must match fields on the application object, or ReflectionHelpers fails the
        // test.
        for (String f : new String[] {"mTermId", "mAuthCode", "mGoogleId", "mFacebookId"}) {
            ReflectionHelpers.setField(app, f, null);
        }
    }

    private void wipe() throws Exception {
        // Stored data goes first and memory second, so later reads find neither, as on a new
        // device.
        SgpUtility.deleteDataFile(app, null, true);
        SgpUtility.deleteDataFile(app, null, false);
        restart();
    }

    /** The Facebook button, and the sign-in screen's answer. */
    private static void signIn(Activity top, String fbId) {
        top.findViewById(AppResources.ViewIds.sgpTopFacebookBtn).performClick();
        // Hands the top activity a RESULT_OK answer carrying user_id, as the sign-in screen would;
        // the request code must match the one the activity checks.
        Host.deliverResult(top, 64206, Activity.RESULT_OK, new Intent().putExtra("user_id", fbId));
    }

    @Test
    public void newUserCreatesAccountThenSignsInUntilRestricted() throws Exception {
        View button = mypage(top(host));
        button.performClick();
        // Activated marks the request in progress; dismissing an error dialog clears it, as the
        // loop in the next test relies on.
        assertTrue(button.isActivated());
        String owner = webOwner();
        // The owner id in the URL must equal the first element of the stored auth code array.
        assertEquals(owner, SgpUtility.getAuthCode(app)[0]);
        assertTrue(host.top().getIntent().getStringExtra("URL").endsWith("&sgp_term_id=" + SgpUtility.getTermId(app) + "&sgp_market_type=2"));
        // a second start signs in with the saved auth code
        restart();
        mypage(top(host)).performClick();
        assertEquals(owner, webOwner());
        // a restricted account
        Host.server().setStatus(owner, "1");
        // Taken before the click so next can tell the new dialog apart.
        AlertDialog before = dialog();
        mypage(top(host)).performClick();
        AlertDialog d = next(before);
        assertEquals(text(StringIds.SGP_MSG_ERR_LIMIT_PLAY), message(d));
        press(host, d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void getErrorsShowMessagesAndNoConnectionRetries() throws Exception {
        app.setTermId("T1");
        app.setAuthCode("A1");
        View button = mypage(top(host));
        // Each row pairs a status for the next /api/get/ call with the message it must show.
        int[][] cases = {{404, StringIds.SGP_MSG_ERR_ACCOUNT_UNKNOWN}, {432, StringIds.SGP_MSG_ERR_ACCOUNT_UPPER_LIMIT},
                {433, StringIds.SGP_MSG_ERR_NOT_REGISTER_GOOGLEID}, {434, StringIds.SGP_MSG_ERR_INVALID_INVITATION_CODE}};
        for (int[] c : cases) {
            Host.server().failNext("/api/get/", c[0]);
            AlertDialog before = dialog();
            button.performClick();
            AlertDialog d = next(before);
            assertEquals(text(c[1]), message(d));
            press(host, d, DialogInterface.BUTTON_POSITIVE); // releases the button for the next press
        }
        // None of these four statuses ends the process.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // status 0: no connection; the retry asks again (and 555, maintenance, still opens the web screen)
        Host.server().stop();
        AlertDialog before = dialog();
        try {
            button.performClick();
            before = next(before);
            assertEquals(text(StringIds.SGP_MSG_ERR_NETWORK), message(before));
        } finally {
            // Restarted in finally so a failed assertion does not leave the server down for later
            // tests.
            Host.server().start();
        }
        // Queued before the retry press, so the retried request sees 555 and the web screen still
        // opens with A1, the auth code set at the start.
        Host.server().failNext("/api/get/", 555);
        press(host, before, DialogInterface.BUTTON_POSITIVE);
        assertEquals("A1", webOwner());
    }

    @Test
    public void otherErrorEndsAppAnd499Restarts() throws Exception {
        app.setTermId("T1");
        app.setAuthCode("A1");
        Host.server().failNext("/api/get/", 503);
        AlertDialog before = dialog();
        mypage(top(host)).performClick();
        AlertDialog d = next(before);
        // The generic message names the status after CODE:GS, here 503.
        assertEquals(text(StringIds.SGP_MSG_ERR_OTHER) + "\nCODE:GS503", message(d));
        press(host, d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // a new start of the app
        ShadowProcess.clearKilledProcesses();
        Activity top = top(host);
        Host.server().failNext("/api/get/", 499);
        mypage(top).performClick();
        // Status 499 sends the app back to the splash screen: the top screen finishes and the new
        // task replaces the old one.
        assertTrue(host.runUntil(() -> host.top() instanceof SgpSplashActivity));
        assertTrue(top.isFinishing());
        int flags = host.top().getIntent().getFlags();
        // Only these two flags are compared, so any other flags on the intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                flags & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void facebookSignInCreatesLinksAndAsksBeforeSwitching() throws Exception {
        // The nanoTime suffixes give ids the server has not seen in earlier runs, so the first
        // sign-in with f1 reaches the create path.
        String f1 = "fa" + System.nanoTime(), f2 = "fb" + System.nanoTime();
        // no auth code: get-only-fb → 404 → create with the id
        signIn(top(host), f1);
        String owner = webOwner();
        assertEquals(owner, SgpUtility.getAuthCode(app)[0]);
        // the server holds the id: a new device signing in with it gets the account (get-only-fb 200)
        wipe();
        signIn(top(host), f1);
        assertEquals(owner, webOwner());
        assertEquals(owner, SgpUtility.getAuthCode(app)[0]);
        // saved auth code: get-with-fb → 404 → link f2 to this account
        signIn(top(host), f2);
        assertEquals(owner, webOwner());

        // another account on this device: f2, linked above, brings back a different auth code
        wipe();
        // Another account's ids are set directly, so f2 now brings back a different auth code and
        // the app asks before switching.
        app.setTermId("T9");
        app.setAuthCode("B9");
        // Counted first, so the assertion below checks exactly one log out for declining.
        int logOuts = LoginManager.getInstance().getLogOutCount();
        Activity top = top(host);
        AlertDialog before = dialog();
        signIn(top, f2);
        AlertDialog ask = next(before);
        assertEquals(text(StringIds.SGP_MSG_CONFIRM_FACEBOOK), message(ask));
        press(host, ask, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(logOuts + 1, LoginManager.getInstance().getLogOutCount());
        restart();
        // Declining keeps the account set on this device, and it is still there after restart
        // because it was stored.
        assertEquals("B9", app.getAuthCode());
        signIn(top, f2);
        // Waits for a dialog other than the declined one.
        ask = next(ask);
        press(host, ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals(owner, webOwner());
        restart();
        // Accepting switched the device to owner, and that auth code is what storage now holds.
        assertEquals(owner, app.getAuthCode());
    }
}
