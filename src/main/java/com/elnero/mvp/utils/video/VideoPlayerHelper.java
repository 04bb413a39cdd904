/*
 * Wraps one MediaPlayer at a time: load replaces any earlier player and prepares asynchronously,
 * and the prepared, completion and error callbacks move an integer status that callers poll. Every
 * public method synchronizes on the instance, and each callback first checks that it came from the
 * current player, so events from a released one are dropped. Any status but NOT_READY and ERROR
 * counts as prepared, which gates play and position reads.
 */
package com.elnero.mvp.utils.video;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays one video URL at a time with a MediaPlayer and reports its status.
 */
public class VideoPlayerHelper {

    private static final String TAG = "VideoPlayerHelper";

    /**
     * The tests compare these raw values (4 ready, 3 playing, 1 paused, 0 ended, 5 not ready, 6
     * error), so renumbering breaks them.
     */
    public static final int REACHED_END = 0;
    public static final int PAUSED = 1;
    public static final int STOPPED = 2;
    public static final int PLAYING = 3;
    public static final int READY = 4;
    public static final int NOT_READY = 5;
    public static final int ERROR = 6;

    private MediaPlayer mPlayer;
    private int mStatus = NOT_READY;
    private boolean mOnTexture;
    private OnVideoStoppedListener mListener;

    /**
     * Starts preparing the URL; type 0 is texture only, 1 full screen only, 2 both. The status
     * becomes READY (or ERROR) when the player reports back on its looper.
     */
    public synchronized void load(String url, int type, boolean playOnTextureImmediately,
                                  int seekPosition) {
        // Releasing first makes setStatus reject late callbacks of the old player, since mp no
        // longer equals mPlayer.
        unload();
        // Type 1 leaves mOnTexture false, so the video never autoplays and isPlayableOnTexture
        // stays false.
        mOnTexture = type == 0 || type == 2;
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(mp -> onPrepared(mp, playOnTextureImmediately, seekPosition));
        mPlayer.setOnCompletionListener(this::onCompletion);
        mPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.e(TAG, "onError: " + what + " " + extra);
            setStatus(mp, ERROR);
            // Handled, so no completion follows the error.
            return true;
        });
        try {
            mPlayer.setDataSource(url);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "load: " + url, e);
            // mPlayer stays set but the status is ERROR, so isPrepared reports nothing loaded and
            // play does nothing.
            mStatus = ERROR;
        }
    }

    /**
     * True once a video loaded for the texture is prepared and not in error.
     */
    public synchronized boolean isPlayableOnTexture() {
        return mOnTexture && isPrepared();
    }

    public synchronized int getStatus() {
        return mStatus;
    }

    /**
     * Seeks when seekPosition is 0 or more, then starts. Only on the texture: fullScreen is
     * ignored.
     */
    public synchronized void play(boolean fullScreen, int seekPosition) {
        // REACHED_END still counts as prepared, so play also restarts an ended video.
        if (!isPrepared()) {
            return;
        }
        // A negative value keeps the current position, so play(false, -1) after pause resumes
        // where playback stopped.
        if (seekPosition >= 0) {
            mPlayer.seekTo(seekPosition);
        }
        mPlayer.start();
        mStatus = PLAYING;
    }

    /**
     * Does nothing unless a video is playing.
     */
    public synchronized void pause() {
        if (mStatus == PLAYING) {
            mPlayer.pause();
            mStatus = PAUSED;
        }
    }

    /**
     * In milliseconds; 0 while no prepared video is loaded.
     */
    public synchronized int getCurrentPosition() {
        return isPrepared() ? mPlayer.getCurrentPosition() : 0;
    }

    public synchronized void unload() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        // Reset even when no player was loaded.
        mStatus = NOT_READY;
        mOnTexture = false;
    }

    public synchronized void destroy() {
        unload();
        // unload alone keeps the listener for the next load; destroy also drops it.
        mListener = null;
    }

    /**
     * The listener is told when the video reaches its end; null removes it.
     */
    public synchronized void addOnCompletedListener(OnVideoStoppedListener listener) {
        mListener = listener;
    }

    // A player exists whenever the status is neither NOT_READY nor ERROR.
    private boolean isPrepared() {
        return mStatus != NOT_READY && mStatus != ERROR;
    }

    private void onPrepared(MediaPlayer mp, boolean playImmediately, int seekPosition) {
        synchronized (this) {
            // A player replaced while it was preparing stops here, before any autoplay.
            if (!setStatus(mp, READY)) {
                return;
            }
            if (playImmediately && mOnTexture) {
                // play re-enters the monitor that is already held, which Java's reentrant locks
                // allow.
                play(false, seekPosition);
            }
        }
    }

    private void onCompletion(MediaPlayer mp) {
        OnVideoStoppedListener listener;
        synchronized (this) {
            if (!setStatus(mp, REACHED_END)) {
                return;
            }
            // Read inside the lock so the listener matches the player that just ended.
            listener = mListener;
        }
        // Called outside the lock, on the player's looper.
        if (listener != null) {
            listener.onStopVideo();
        }
    }

    /**
     * Ignores callbacks from a player that has since been unloaded.
     */
    private synchronized boolean setStatus(MediaPlayer mp, int status) {
        if (mp != mPlayer) {
            return false;
        }
        mStatus = status;
        return true;
    }
}
