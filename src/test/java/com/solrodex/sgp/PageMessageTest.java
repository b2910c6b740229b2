/*
 * Drives SgpChromeClient's page messages directly. Each test opens SgpWebviewActivity on the
 * server's mypage URL, then calls the chrome client's onJsAlert or onJsConfirm with a message and
 * reads the answer through Result. An alert must end confirmed, while a confirm reports the value
 * the client chose. Sound checks read the SoundManager's track lists by reflection, and the other
 * tests check the screens, clipboard, history and analytics that a message produces.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.appevents.AppEventsLogger;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.sgp.activity.SgpTopActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.common.SoundManager;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.util.ReflectionHelpers;

/** The page messages that SgpChromeClient handles. */
@RunWith(RobolectricTestRunner.class)
public class PageMessageTest {
    Host host;
    SgpWebviewActivity a;
    WebView web;

    /**
     * A page message result; answer() is true after confirm, false after cancel, null before.
     * confirm() and cancel() are final: the receiver sees confirm, Robolectric's shadow records cancel.
     */
    static class Result extends JsResult {
        /**
         * A one-element array, so the lambda passed to super can write a value that the
         * constructor cannot yet store in a field.
         */
        final Boolean[] box;

        Result(Boolean[] box) {
            // The receiver called on confirm sets box[0] to true.
            super(r -> box[0] = true);
            this.box = box;
        }

        Boolean answer() {
            // Cancel takes priority, so a cancelled result reads false whatever the box holds.
            return ((ShadowJsResult) Shadow.extract(this)).wasCancelled() ? Boolean.FALSE : box[0];
        }
    }

    static Result result() {
        return new Result(new Boolean[1]);
    }

    @Before
    public void setUp() throws Exception {
        // Started so the mypage URL has a server behind it; open reads the port again.
        Host.server();
        host = new Host(true);
        Adjust.reset();
        AppEventsLogger.reset();
        open();
    }

    @After
    public void tearDown() {
        host.end();
    }

    private void open() throws Exception {
        a = (SgpWebviewActivity) host.start(new Intent(host.app, SgpWebviewActivity.class)
                .putExtra("URL", "http://localhost:" + Host.server().getPort() + "/mypage/?x"));
        // The web view whose chrome client gets the messages.
        web = a.findViewById(AppResources.ViewIds.sgpWebView);
    }

    private WebChromeClient page() {
        return shadowOf(web).getWebChromeClient();
    }

    private void alert(String message) {
        Result r = result();
        page().onJsAlert(web, "", message, r);
        // Fails on any alert that the client leaves unanswered or cancels.
        assertEquals(Boolean.TRUE, r.answer());
    }

    private Boolean confirm(String message) {
        Result r = result();
        page().onJsConfirm(web, "", message, r);
        // null when the client has neither confirmed nor cancelled, as for a question left to the
        // player.
        return r.answer();
    }

    private List<?> list(String name) {
        // Reads a private list field of the app's SoundManager by name, such as bgmTracks or
        // seTracks.
        return (List<?>) ReflectionHelpers.getField(((SgpApplication) host.app).getSoundManager(a), name);
    }

    private int tracks(String name) {
        return list(name).size();
    }

    @Test
    public void soundSettingAndPlayback() throws Exception {
        // sound is on while .sound_off is missing
        assertEquals(Boolean.TRUE, confirm("get_sound"));
        alert("play_bgm:sgp_se_silent");
        assertEquals(1, tracks("bgmTracks"));
        alert("stop_bgm");
        assertEquals(0, tracks("bgmTracks"));
        alert("play_se:sgp_se_silent");
        assertEquals(1, tracks("seTracks"));
        // the effect plays, and leaves the list once it has played to its end
        MediaPlayer se = ReflectionHelpers.getField(list("seTracks").get(0), "player");
        assertTrue(host.runUntil(se::isPlaying));
        // Ten minutes of looper time covers the whole track, since Host gives every media source a
        // length of ten minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(host.runUntil(() -> tracks("seTracks") == 0));
        alert("stop_se");
        // An unknown sound name adds no track.
        alert("play_se:no_such_sound");
        assertEquals(0, tracks("seTracks"));
        alert("sound_off");
        assertEquals(Boolean.FALSE, confirm("get_sound"));
        alert("play_se:sgp_se_silent");
        assertEquals(0, tracks("seTracks"));
        // the setting is kept across starts
        a.finish();
        host.run(100);
        open();
        assertEquals(Boolean.FALSE, confirm("get_sound"));
        alert("play_bgm:sgp_se_silent");
        assertEquals(0, tracks("bgmTracks"));
        alert("sound_on");
        assertEquals(Boolean.TRUE, confirm("get_sound"));
        // A fresh SoundManager reads the same stored setting.
        assertTrue(new SoundManager(a).isSoundEnabled(a));
        // any other confirm asks the player
        Result r = result();
        page().onJsConfirm(web, "", "Sure?", r);
        // Pressing OK in the dialog the client showed confirms the result.
        WebScreenTest.press("OK");
        assertEquals(Boolean.TRUE, r.answer());
    }

    @Test
    public void clipboardMovieHistoryAndRestart() {
        alert("to_clipboard:ABC123");
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ABC123", cb.getPrimaryClip().getItemAt(0).getText().toString());
        alert("play_movie:sgp_opening");
        // Run is not called, so the started screen stays in the shadow's queue for the test to
        // read instead of Host starting it.
        Intent movie = shadowOf(a).getNextStartedActivity();
        assertEquals(SgpMovieActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals("sgp_opening", movie.getStringExtra("play_file"));
        alert("clear_history");
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        assertFalse(a.isFinishing());
        alert("restart");
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(SgpSplashActivity.class.getName(), restart.getComponent().getClassName());
        // The restart clears the whole task, and the old screen finishes.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void goToTop() {
        alert("goToTop");
        Intent top = shadowOf(a).getNextStartedActivity();
        assertEquals(SgpTopActivity.class.getName(), top.getComponent().getClassName());
        assertTrue(top.getBooleanExtra("TO_TOP", false));
        assertTrue(a.isFinishing());
    }

    @Test
    public void analyticsAndOfferWall() {
        alert("tutorial_clear");
        List<AdjustEvent> events = Adjust.getTrackedEvents();
        assertEquals("tutorial1", events.get(events.size() - 1).getEventToken());
        assertTrue(AppEventsLogger.getLoggedEvents().contains("fb_mobile_tutorial_completion 1.0"));
        alert("SGP:game_status:3");
        assertTrue(AppEventsLogger.getLoggedEvents().contains("fb_mobile_level_achieved {fb_level=3}"));
        alert("SGP:tapjoy:launchOfferwall");
        // The offerwall message answers the page with a script that names the placement.
        assertEquals("$solmare.nativeUtils.execTapjoyCb(\"launchOfferwall\");", shadowOf(web).getLastEvaluatedJavascript());
    }
}
