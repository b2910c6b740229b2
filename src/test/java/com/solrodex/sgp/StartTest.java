/*
 * Launches the app as a new user and follows the start sequence: the splash in debug mode, the
 * opening movie about a second later, then the top screen after a touch.
 */
package com.solrodex.sgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpSplashActivity;
import com.solrodex.sgp.activity.SgpTopActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App start through the splash, the opening movie, the top screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        // Host.server() runs before each test though its result is unused here.
        Host.server();
    }

    @Test
    public void newUserSeesSplashThenMovieThenTop() {
        Host host = new Host(true);
        Activity splash = host.launch();
        assertTrue(splash instanceof SgpSplashActivity);
        assertTrue(((SgpApplication) host.app).getConfig().isDebugMode());
        // 1100 ms takes the clock just past one second, when the movie screen must be on top.
        assertTrue(host.run(1100) instanceof SgpMovieActivity);
        // a touch on the movie leads to the top screen one second later
        host.top().findViewById(AppResources.ViewIds.SgpMovieFrame).dispatchTouchEvent(
                android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(host.run(1100) instanceof SgpTopActivity);
    }
}
