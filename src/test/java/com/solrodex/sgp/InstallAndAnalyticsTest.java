/*
 * Checks three app paths through Host. The first sends the install referrer to the Adjust
 * receiver. The second has the install activity open the movie for a new user and the top screen
 * once a user exists. The third has account creation report registration to the analytics
 * recorders and set the Tapjoy user. setUp shares the one platform server and clears each
 * recorder, so events from earlier tests do not count.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustReferrerReceiver;
import com.facebook.appevents.AppEventsLogger;
import com.solrodex.sgp.activity.SgpInstallActivity;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.tapjoy.Tapjoy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;

/** Install referrer, install activity, analytics events. */
@RunWith(RobolectricTestRunner.class)
public class InstallAndAnalyticsTest {
    private PlatformServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        host = new Host(true);
        Adjust.reset();
        Tapjoy.reset();
        AppEventsLogger.reset();
    }

    @After
    public void tearDown() {
        host.end();
    }

    @Test
    public void installReferrerReachesAdjust() {
        host.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));
        // Broadcast receivers run on the main looper, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=test", AdjustReferrerReceiver.getLastReferrer());
    }

    @Test
    public void installActivityOpensMovieForNewUserAndTopOtherwise() throws Exception {
        host.start(new Intent(host.app, SgpTopActivity.class));
        Activity install = host.start(new Intent(host.app, SgpInstallActivity.class).putExtra("referrer", "r"));
        // 200 ms gives four steps for the install activity to start the next screen and finish.
        assertTrue(host.run(200) instanceof SgpMovieActivity);
        assertTrue(install.isFinishing());

        // Saving a user for the server's port makes the same activity choose the top screen.
        PurchaseTest.user((SgpApplication) host.app, server.getPort());
        install = host.start(new Intent(host.app, SgpInstallActivity.class));
        assertTrue(host.run(200) instanceof SgpTopActivity);
        assertTrue(install.isFinishing());
    }

    @Test
    public void accountCreationSendsRegistrationAndConnectsTapjoyWithPlacements() {
        host.start(new Intent(host.app, SgpTopActivity.class));
        host.run(300);
        // After the click, the test waits up to ten seconds of looper time for the web view screen
        // to come on top.
        host.top().findViewById(AppResources.ViewIds.sgpMyPageBtn).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof SgpWebviewActivity));
        String authCode = ((SgpApplication) host.app).getAuthCode();

        assertTrue(AppEventsLogger.getLoggedEvents().contains("fb_mobile_complete_registration"));
        // The registration event is found by its token among all tracked events, and it must carry
        // the new auth code.
        AdjustEvent registration = Adjust.getTrackedEvents().stream()
                .filter(e -> "newuser1".equals(e.getEventToken())).findFirst().orElseThrow();
        assertEquals(authCode, registration.getCallbackParameters().get("auth_code"));
        assertEquals(authCode, Tapjoy.getUserID());
        // Both placements must have been requested; other placements may be present too.
        assertTrue(Tapjoy.getRequestedPlacements().containsAll(java.util.List.of("launchOfferwall", "noCoins")));
    }
}
