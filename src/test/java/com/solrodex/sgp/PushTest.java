/*
 * Checks push registration and message handling: Host.push delivers registration and receive
 * intents, and the tests follow the app's answers through started services, posted notifications,
 * dialogs, the top activity and the server's device tokens. The splash asks for registration and
 * the received id is posted to the server. A received message posts a notification that opens the
 * message screen and starts the screen state service, whose screen-on and unlock broadcasts open
 * screens and clear state.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solrodex.game.android.cndef.GCMIntentService;
import com.solrodex.sgp.activity.SgpMypageActivity;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.common.SgpScreenStateService;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PlatformServer;

/** Push registration, message, notification, message screen, screen state service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private PlatformServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        host = new Host(true);
    }

    /**
     * Its shadow lists the notifications the app posted.
     */
    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void splashRegistersAndRegistrationIdIsSavedAndPosted() {
        host.launch();
        // The first launch asks the push service to register.
        Intent request = shadowOf(host.app).getNextStartedService();
        assertEquals("com.solrodex.sgp.gcm.REGISTER", request.getAction());
        assertEquals(GCMIntentService.class.getName(), request.getComponent().getClassName());

        // Unique per run, so a token already on the shared server can't satisfy the checks below.
        String token = "token-" + System.nanoTime();
        Host.push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", token));
        assertTrue(host.runUntil(() -> server.getDeviceTokens().contains(token)));

        // the next start finds the saved id: no new request, the id is posted again
        host.launch();
        assertNull(shadowOf(host.app).getNextStartedService());
        // Two copies of the token show it was posted once on each launch.
        assertTrue(host.runUntil(() -> Collections.frequency(server.getDeviceTokens(), token) == 2));
    }

    @Test
    public void messageNotificationOpensMessageDialogThenTopWithGcmFlag() {
        Host.push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Event starts"));
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        // The tap intent is read from the notification's PendingIntent; it opens the message
        // screen.
        Intent tap = shadowOf(shadowOf(notifications()).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(SgpMypageActivity.class.getName(), tap.getComponent().getClassName());

        host.start(tap);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Event starts", shadowOf(dialog).getMessage().toString());
        // Confirming the dialog leads to the top screen, started with the GCM flag true.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.run(300) instanceof SgpTopActivity);
        assertTrue(host.top().getIntent().getBooleanExtra("GCM", false));
    }

    @Test
    public void screenOnOpensMessageScreenAndUnlockEndsServiceAndOpensTop() {
        Host.push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Event starts"));
        // Peeking leaves the start queued; the message also started the screen state service.
        assertEquals(SgpScreenStateService.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        host.run(100);

        // With the service running, a screen-on starts the message screen.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SgpMypageActivity.class.getName(), shadowOf(host.app).peekNextStartedActivity().getComponent().getClassName());
        // without a message, the message screen goes straight to the top screen
        assertTrue(host.run(300) instanceof SgpTopActivity);
        assertFalse(host.top().getIntent().getBooleanExtra("GCM", false));

        // A value in the pref preferences, so the check after unlock shows the unlock clears them.
        host.app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("k", "v").commit();
        Activity before = host.top();
        host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(host.run(300) instanceof SgpTopActivity);
        // Unlock opens a new top screen, clears the pref preferences and removes the notification.
        assertTrue(host.top() != before);
        assertTrue(host.app.getSharedPreferences("pref", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // the service has ended: a screen-on opens nothing
        before = host.top();
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(host.run(300) == before);
    }
}
