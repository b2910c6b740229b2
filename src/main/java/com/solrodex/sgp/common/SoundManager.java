/*
 * Plays background music (channel 1) and sound effects (channel 2) from raw resources, each as a
 * Track that owns its own MediaPlayer. play creates a Track, adds it to the channel's list and
 * starts a worker thread for it. That thread waits for a start request, starts playback, or fades
 * the volume down and releases the player. When a track finishes, the thread posts its channel
 * number to a Handler, which drops finished tracks and asks the first remaining one to start; this
 * is how a queued BGM begins after the previous one fades out. A saved ".sound_off" flag disables
 * all playback.
 */
package com.solrodex.sgp.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.BaseActivity;
import com.solrodex.sgp.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 音声管理クラス<br>
 * <br>
 * &nbsp;<br>
 * 
 * 
 */
public class SoundManager {

    /**
     * TAG
     */
    private static final String TAG = SoundManager.class.getSimpleName();

    /**
     * 非同期処理用<br>
     * <br>
     * &nbsp;
     * 
     */
    private static class SoundHandler extends Handler {
        /**
         * manager
         */
        SoundManager manager = null;

        /**
         * コンストラクタ
         * 
         * @param manager 音声管理クラス
         */
        public SoundHandler(SoundManager manager) {
            this.manager = manager;
        }

        @Override
        public void handleMessage(Message msg)
        {
            // msg.what carries the channel number posted by Track.onFinished. The queue is
            // processed on the thread that created the SoundManager, since the handler is built
            // during construction.
            manager.processQueue(msg.what);
        }
    };

    /**
     * 音声トラック<br>
     * <br>
     * &nbsp;
     * 
     */
    public class Track {
        /**
         * soundType (1: BGM, 2: SE)
         */
        int soundType = 0;

        /**
         * resourceName
         */
        String resourceName = null;

        /**
         * MediaPlayer
         */
        MediaPlayer player = null;

        /**
         * volume
         */
        float volume = 1;

        /**
         * state
         */
        volatile int state = -1;

        /**
         * fadePending
         */
        volatile boolean fadePending = false;

        /**
         * コンストラクタ
         * 
         * @param soundType 種別
         * @param resName リソース名
         * @param loop ループ
         */
        public Track(int soundType, String resName, boolean loop) {
            this.soundType = soundType;
            this.resourceName = resName;
            // Resolves the name among raw resources. With no such resource, player stays null and
            // state stays -1, which play treats as a missing sound.
            int resId = new SgpResource(activity).getResourceId(this.resourceName, "raw");
            if (resId > 0) {
                player = MediaPlayer.create(activity, resId);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setLooping(loop);
                // create has already prepared the player, so the track waits for its start.
                volume = 0f;
                // State values used below: 0 prepared and waiting, 1 start requested, 2 started, 3
                // fading out, 9 finished.
                state = 0;
                // When a non-looping track ends by itself, release moves it to state 9, so a loop
                // thread releases the player and advances the queue.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        release();
                    }
                });
            }
        }

        /**
         * 処理ループの開始
         */
        public void startLoop() {
            runFadeLoop();
        }

        /**
         * リクエストスタート
         */
        public void requestStart() {
            // Only sets a flag, and only while the track has not started. The loop thread, polling
            // in state 0, turns the flag into state 1.
            if (state <= 0) {
                fadePending = true;
            }
        }

        /**
         * フェイドアウト
         */
        public void fadeOut() {
            // Switches to the fading state and makes sure a loop thread is running. If a thread is
            // already polling, it picks up state 3 on its next pass.
            state = 3;
            runFadeLoop();
        }

        /**
         * 開放
         */
        public void release() {
            state = 9;
            runFadeLoop();
        }

        /**
         * 終了イベント
         */
        private void onFinished() {
            // Releases the player, then posts the channel number so processQueue removes this
            // track and starts the next waiting one.
            releaseTrack(this);
            handler.sendEmptyMessage(soundType);
        }

        /**
         * フラグ
         */
        private volatile boolean running = false;

        /**
         * フェードループの実行
         */
        public void runFadeLoop() {
            // Keeps at most one loop thread per track. If one is already running, the new state is
            // left for that thread to handle.
            if (running) {
                return;
            }
            running = true;
            new Thread() {
                private boolean finished = false;

                @Override
                public void run()
                {
                    // Each pass acts on the current state. State 0 spins until a start request
                    // arrives; 1 starts playback at full volume and ends the thread; 3 lowers the
                    // volume every 4 ms; 9 releases the track and ends the thread.
                    while (!finished) {
                        switch (state)
                        {
                            case 0: {
                                if (fadePending) {
                                    fadePending = false;
                                    state = 1;
                                }
                            }
                                continue;
                            case 1: {
                                state = 2;
                                volume = 1f;
                                try {
                                    player.setVolume(volume, volume);
                                    // Rewinds before starting, so a track plays from the
                                    // beginning; errors from the player are ignored.
                                    player.seekTo(0);
                                    player.start();
                                } catch (Exception e) {

                                }
                            }
                                finished = true;
                                continue;
                            case 3: {
                                // With fadeStep 0.1 and a 4 ms pause, a fade from full volume goes
                                // 1.0, 0.9, 0.8 … in about ten steps, roughly 40 ms, until the
                                // value reaches 0 or below.
                                volume -= fadeStep;
                                if (volume > 0) {
                                    try {
                                        player.setVolume(volume, volume);
                                    } catch (Exception e) {
                                    }
                                    try {
                                        Thread.sleep(4);
                                    } catch (InterruptedException e) {
                                    }
                                } else {
                                    volume = 0;
                                    try {
                                        player.setVolume(volume, volume);
                                    } catch (Exception e) {
                                    }
                                    // The next pass reaches state 9, which releases the track.
                                    state = 9;
                                }
                            }
                                continue;
                            case 9: {
                                onFinished();
                            }
                                finished = true;
                                continue;
                        }
                    }
                    // Clearing the flag lets a later fadeOut or release start a new thread.
                    running = false;
                }
            }.start();
        }
    };

    /**
     * activity
     */
    private BaseActivity activity = null;

    /**
     * bgmTracks
     */
    private List<Track> bgmTracks = null;

    /**
     * seTracks
     */
    private List<Track> seTracks = null;

    /**
     * maxChannels
     */
    private final int maxChannels = 4;

    /**
     * fadeStep
     */
    private final float fadeStep = 0.1f;

    /**
     * soundEnabled
     */
    private boolean soundEnabled = false;

    /**
     * handler
     */
    private final Handler handler = new SoundHandler(this);

    /**
     * コンストラクタ
     * 
     * @param activity アクティビティ
     */
    public SoundManager(BaseActivity activity) {
        super();
        this.activity = activity;

        // The saved on/off setting is read once here; after that, only setSoundEnabled changes it.
        this.soundEnabled = this.isSoundEnabled(this.activity);
        this.bgmTracks = new ArrayList<Track>();
        this.seTracks = new ArrayList<Track>();
    }

    /**
     * トラックの開放
     * 
     * @param t トラック
     */
    private void releaseTrack(Track t) {
        if (t != null) {
            // Marks the track finished so processQueue drops it. Listeners are cleared before
            // reset and release, so no callback arrives for a released player; afterwards player
            // is null.
            t.state = 9;
            if (t.player != null) {
                try {
                    if (t.player.isPlaying()) {
                        t.player.reset();
                    }
                } catch (Exception e) {
                }
                t.player.setOnCompletionListener(null);
                t.player.setOnPreparedListener(null);
                try {
                    t.player.reset();
                } catch (Exception e) {
                }
                t.player.release();
                t.player = null;
            }
        }
    }

    /**
     * 全音声の停止
     */
    public void stopAll() {
        stopBgm();
        stopSe();
    }

    /**
     * {@literal キューの処理}
     * 
     * @param soundType 種別
     */
    private synchronized void processQueue(int soundType) {
        // Called with the channel number posted by a finished track; any other number does
        // nothing.
        List<Track> trackList = null;
        switch (soundType)
        {
            case 1: // BGM
                trackList = bgmTracks;
                break;
            case 2: // SE
                trackList = this.seTracks;
                break;
        }
        if (trackList == null) {
            return;
        }

        // Track削除
        for (int i = trackList.size() - 1; i >= 0; --i) {
            Track t = trackList.get(i);
            if (t.state == 9) {
                trackList.remove(i);
            }
        }

        // 再生待ちを再生→
        if (trackList.size() > 0) {
            // The head of the list plays next; for BGM this is the track queued behind a fade-out.
            // requestStart has no effect if the head has already started.
            Track t = trackList.get(0);
            t.requestStart();
        }
    }

    /**
     * BGMの再生
     * 
     * @param resourceName リソース名
     * @param loop ループ
     */
    public void playBgm(String resourceName, boolean loop) {
        this.play(1, resourceName, loop);
    }

    /**
     * BGMの停止
     */
    public void stopBgm() {
        this.stopChannel(1);
    }

    /**
     * 全音声の一時停止
     */
    public void pauseAll() {
        // Pauses only the BGM channel; sound effects keep playing.
        this.pauseBgm();
    }

    /**
     * BGMの再開
     */
    public void resumeBgm() {
        this.resumeChannel(1);
    }

    /**
     * SEの再生
     * 
     * @param resourceName リソース名
     */
    public void playSe(String resourceName) {
        this.play(2, resourceName, false);
    }

    /**
     * SEの停止
     */
    public void stopSe() {
        this.stopChannel(2);
    }

    /**
     * 再生イベントハンドラ
     * 
     * @param channel チャンネル
     * @param resName リソース名
     * @param loop ループ
     */
    private void play(int channel, String resName, boolean loop) {
        if (!soundEnabled) {
            return;
        }
        List<Track> trackList = null;
        String chLabel = null;
        switch (channel)
        {
            case 1: // BGM
                chLabel = "BGM";
                trackList = bgmTracks;

                // A request for a BGM resource already in the list, whether playing or queued, is
                // dropped.
                for (Track track : trackList) {
                    if (track.resourceName.compareTo(resName) == 0) {
                        Logger.debug(TAG, "再生中のBGMのリクエストが来た場合は無視する");
                        return;
                    }
                }
                // The current head fades out. The new track is added behind it and is started
                // later by processQueue, once the head finishes.
                if (trackList.size() > 0) {
                    trackList.get(0).fadeOut();
                }
                break;
            case 2: // SE
                chLabel = "SE";
                trackList = this.seTracks;
                break;
        }

        // 再生
        Track track = new Track(channel, resName, loop);
        // A missing raw resource leaves player null, so the error is logged and nothing is queued.
        if (track.player == null) {
            Logger.error(TAG, String.format("サウンドリソース %s が見つかりません。(%s)", resName, chLabel));
            return;
        }
        switch (channel)
        {
            case 1: // BGM
                // With an empty BGM list the new track starts at once; otherwise it waits for the
                // fading head to finish.
                if (trackList.size() == 0) {
                    track.requestStart();
                }
                break;
            case 2: // SE
                // Sound effects always request a start at once, so several can overlap.
                track.requestStart();
                break;
        }
        if (trackList != null) {
            trackList.add(track);
        }
        // A loop thread is started for every track, including tracks still waiting; it polls for
        // the start request.
        track.startLoop();
    }

    /**
     * チャンネルの停止
     * 
     * @param channel チャンネル
     */
    private void stopChannel(int channel) {
        List<Track> trackList = null;
        switch (channel)
        {
            case 1: // BGM
                trackList = bgmTracks;
                break;
            case 2: // SE
                trackList = this.seTracks;
                break;
        }
        if (trackList == null) {
            return;
        }

        // The head fades out and every other track is released at once. The list is cleared right
        // away, so the later processQueue calls from these tracks only see tracks added since.
        int count = trackList.size();
        for (int i = 0; i < count; ++i) {
            Track t = trackList.get(i);
            if (i == 0) {
                t.fadeOut();
            }
            else {
                t.release();
            }
        }
        trackList.clear();
    }

    /**
     * BGMの一時停止
     */
    private void pauseBgm() {
        this.pauseList(bgmTracks);
    }

    /**
     * リスト内のチャンネルを一時停止
     * 
     * @param trackList トラックのリスト
     */
    private void pauseList(List<Track> trackList) {
        if (trackList == null) {
            return;
        }
        if (trackList.size() > 0) {
            // Only the head of the list is paused, and only if it is currently playing.
            if (trackList.get(0).player != null) {
                try {
                    if (trackList.get(0).player.isPlaying()) {
                        trackList.get(0).player.pause();
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "pauseSound Exception");
                }
            }
        }
    }

    /**
     * 音声チャンネルを再開
     * 
     * @param channel チャンネル
     */
    private void resumeChannel(int channel) {
        if (!soundEnabled) {
            return;
        }
        List<Track> trackList = null;
        switch (channel) {
            case 1: // BGM
                trackList = this.bgmTracks;
                break;
            case 2: // SE
                trackList = this.seTracks;
                break;
        }
        if (trackList == null) {
            return;
        }

        // Restarts the head's player from where the pause left it, unless it is already playing.
        // Nothing happens while sound is disabled.
        if (trackList.size() > 0) {
            if (trackList.get(0).player != null) {
                try {
                    if (!trackList.get(0).player.isPlaying())
                        trackList.get(0).player.start();
                } catch (Exception e) {
                }
            }
        }
    }

    /*
     * 端末の音声設定状態
     */
    /**
     * 音声を有効にするかどうか
     * 
     * @param context コンテキスト
     * @param enabled 有効にするかどうか
     * @param bSave 設定を保存するかどうか
     * @return 有効かどうか
     */
    public boolean setSoundEnabled(Context context, boolean enabled, boolean bSave) {
        this.soundEnabled = enabled;
        // Disabling stops both channels at once; enabling starts nothing by itself.
        if (!enabled) {
            this.stopSe();
            this.stopBgm();
        }
        try {
            // With bSave, the choice is kept as ".sound_off" data. It is deleted when enabling and
            // set to "1" when disabling, which isSoundEnabled later reads back as false. The
            // returned value is just the enabled argument.
            if (bSave) {
                if (enabled)
                    SgpUtility.deleteDataFile(context, ".sound_off", false);
                else
                    SgpUtility.saveData(context, ".sound_off", false, "1");
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }

        return enabled;
    }

    /**
     * 音声が有効かどうか
     * 
     * @param context コンテキスト
     * @return 音声が有効かどうか
     */
    public boolean isSoundEnabled(Context context) {
        // False only when the ".sound_off" data holds a non-empty value. A missing or empty file,
        // or a load error, gives true.
        boolean ret = true;
        try {
            String onOff = SgpUtility.loadData(context, ".sound_off", false);
            if (!TextUtils.isEmpty(onOff)) {
                ret = false;
            }
        } catch (Exception e) {
            Logger.error(TAG, "getSound Exception " + e.getMessage());
        }

        return ret;
    }
}
