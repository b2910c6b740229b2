/*
 * Plays the opening movie named by the OPENING_MOVIE resource full screen and then leaves. When
 * started with the FORTOP extra it returns result 2 to its caller; otherwise it starts
 * SgpTopActivity. The end of playback, a touch on the frame and a missing movie all go through
 * finishMovie, which releases the video and posts ReturnRunnable one second later. Pausing rewinds
 * the movie to the start, and resuming plays it again from there.
 */
package com.solrodex.sgp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.solrodex.sgp.AppResources;
import com.solrodex.sgp.appinfo.ViewUtil;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.logging.Logger;

public class SgpMovieActivity extends Activity {

    static final String TAG = SgpMovieActivity.class.getSimpleName();

    /**
     * Read once from the FORTOP intent extra and defaults to false when the intent or the extra is
     * absent. ReturnRunnable uses it to choose between setting a result and launching
     * SgpTopActivity.
     */
    private boolean fromTop = false;
    private boolean eventStarted = false;
    /**
     * releaseVideo sets this to null, after which onPause, onResume and later releases all skip
     * the video.
     */
    private VideoView videoView = null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            this.fromTop = intent.getBooleanExtra("FORTOP", false);
        }

        // Both window settings come before setContentView, because requestWindowFeature throws
        // once content has been added.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(AppResources.layout.sgp_movie_layout_land);

        RelativeLayout frame = (RelativeLayout)findViewById(AppResources.ViewIds.SgpMovieFrame);

        this.videoView = (VideoView)findViewById(AppResources.ViewIds.SgpVideoView);
        videoView.setPadding(0, 0, 0, 0);
        videoView.invalidate();
        // Playback starts only when the media reports it is prepared, which the setVideoPath call
        // below sets off. A failure inside start is ignored.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                    public void onPrepared(MediaPlayer mp) {
                    if (null != mp) {
                        try {
                            mp.start();
                        } catch (Exception e) { }
                    }
                }
            });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Logger.debug(TAG, "onCompletion");
                    finishMovie();
                }
            });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false does not mark the error as handled, so VideoView's own error
                    // handling still runs.
                    Logger.debug(TAG, "onError");
                    return false;
                }
            });

        /*
         * onTouchイベント.
         * 複数回ボタンがクリックされないようにisEventStartedをチェックする
         */
        frame.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                                                    @Override
                                                    public boolean onTouch(View v, MotionEvent event) {
                    Logger.debug(TAG, "onTouch isEventStarted = " + eventStarted);

                    // eventStarted stops repeated touches from each scheduling a return.
                    // Completion and a missing movie set it too, through finishMovie.
                    if (!eventStarted) {
                        eventStarted = true;
                        finishMovie();
                    }

                    return false;
                } });

        SgpResource res = new SgpResource(this);

        String movie = res.getResourceString("OPENING_MOVIE");
        if (!TextUtils.isEmpty(movie)) {
            String uriPath = "android.resource://" + this.getPackageName() + "/" + res.getResourceId(movie, "raw");

            videoView.setVideoPath(uriPath);

            Logger.debug(TAG, "setVideoPath movie = " + uriPath);
        } else {
            // With no movie configured, the screen still leaves only after the one-second delay
            // inside finishMovie.
            finishMovie();
        }
    }




    @Override
    public final void onPause() {
        allowScreenOff();

        if (null != this.videoView) {
            try {
                this.videoView.pause();
                // Rewinding to 0 on pause makes onResume replay the movie from the beginning
                // instead of continuing where it stopped.
                this.videoView.seekTo(0);
            } catch(Exception ignored) { }
        }

        super.onPause();
    }




    @Override
    public final void onResume() {
        super.onResume();
        // keepScreenOn is paired with allowScreenOff in onPause and releaseVideo, so the screen is
        // held on only while this activity is in the foreground with a movie.
        keepScreenOn();

        try {
            if (null != videoView) {
                if (videoView.isPlaying()) {
                    videoView.resume();
                } else {
                    videoView.start();
                }
            }
        } catch (Exception ignored) { }
    }




    /**
     * Stops playback only while it is playing, then drops the reference in every case. Because of
     * this, a second call, such as from onDestroy after finishMovie, finds null and does nothing
     * more.
     */
    private void releaseVideo() {
        allowScreenOff();

        if (null != this.videoView) {
            try {
                if (this.videoView.isPlaying()) { videoView.stopPlayback(); }
            } catch (Exception ignored) { }
            this.videoView = null;
        }
    }




    @Override
    public void onDestroy() {
        releaseVideo();
        super.onDestroy();
    }




    private void finishMovie() {
        eventStarted = true;
        releaseVideo();
        // During the one-second wait the activity stays on screen with its video already released,
        // until ReturnRunnable runs on the main thread.
        new Handler().postDelayed(new ReturnRunnable(), 1000);
    }




    private void keepScreenOn() {
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }




    private void allowScreenOff() {
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * Both branches recycle the frame view and finish this activity once they have set the result
     * or started the next screen.
     */
    private class ReturnRunnable implements Runnable {

        @Override
        public void run() {
            if (fromTop) {
                SgpMovieActivity.this.setResult(2);
                Logger.debug(TAG, "setResult(SgpTopActivity.REQUEST_CODE)");
            } else {
                Intent intent = new Intent(SgpMovieActivity.this, SgpTopActivity.class);
                // CLEAR_TOP brings an existing SgpTopActivity to the front by removing the
                // activities above it, instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                SgpMovieActivity.this.startActivity(intent);
            }

            ViewUtil.recycle(findViewById(AppResources.ViewIds.SgpMovieFrame));
            SgpMovieActivity.this.finish();
        }
    }
}
