/*
 * The callbacks a session uses to hand work to the screen: tracker setup and teardown steps,
 * completion and error results, and per-frame updates.
 */
package com.elnero.mvp.vuforia;

import android.app.Activity;

import com.vuforia.State;

/**
 * What VuforiaSession asks of the screen that runs it. Java, so that the presenter can override
 * getActivity() as a function while the session reads it as the property activity.
 */
public interface VuforiaSessionControl {
    Activity getActivity();

    // Init jobs, run on the session's worker thread; false stops the initialization.
    boolean initTrackers();

    /**
     * Runs after initTrackers succeeds; the tests call them in that order and need both to return
     * true.
     */
    boolean loadTrackerData();

    void startTrackers();

    void stopTrackers();

    boolean unloadTrackerData();

    boolean clearTrackers();

    // Results, posted to the main thread.
    void onInitARDone();

    void onError(Exception e);

    // Each camera frame, on the thread that delivers it.
    void onVuforiaUpdate(State state);

    void onVuforiaStarted();

    void onVuforiaStopped();

    void cleanAllResources();
}
