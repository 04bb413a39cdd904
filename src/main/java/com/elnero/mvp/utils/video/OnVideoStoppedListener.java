/*
 * It has a single method, so Kotlin callers can pass a lambda.
 */
package com.elnero.mvp.utils.video;

/**
 * Told when a video played by VideoPlayerHelper reaches its end.
 */
public interface OnVideoStoppedListener {

    void onStopVideo();
}
