// Stand-in for Vuforia's CameraDevice: the camera's life cycle and focus, and as its input one
// cloud target that can be put in front of it (showTarget); each showTarget is one camera frame.
package com.vuforia;

import java.util.ArrayList;
import java.util.List;

public final class CameraDevice {
    public static final class FOCUS_MODE {
        public static final int FOCUS_MODE_NORMAL = 0;
        public static final int FOCUS_MODE_TRIGGERAUTO = 1;
        public static final int FOCUS_MODE_CONTINUOUSAUTO = 2;

        private FOCUS_MODE() {
        }
    }

    private static final CameraDevice INSTANCE = new CameraDevice();
    // The target sits in the middle half of the view: left, top, right, bottom.
    private static final float[] TARGET_BOUNDS = {0.25f, 0.25f, 0.75f, 0.75f};

    private boolean initialized;
    private boolean started;
    private int focusMode = FOCUS_MODE.FOCUS_MODE_NORMAL;
    private TargetSearchResult target;

    private CameraDevice() {
    }

    public static CameraDevice getInstance() {
        return INSTANCE;
    }

    // Directions: 0 default, 1 back, 2 front.
    public synchronized boolean init(int camera) {
        if (initialized || camera < 0 || camera > 2) {
            return false;
        }
        initialized = true;
        return true;
    }

    // Modes: -1 default, -2 optimize speed, -3 optimize quality; chosen before start.
    public synchronized boolean selectVideoMode(int mode) {
        // Only the arguments are checked: the mode is kept nowhere, so the camera starts the same
        // whatever was chosen, while Vuforia's camera opens in the selected mode.
        return initialized && !started && mode >= -3 && mode <= -1;
    }

    public synchronized boolean start() {
        if (!initialized || started) {
            return false;
        }
        started = true;
        return true;
    }

    public synchronized boolean stop() {
        if (!started) {
            return false;
        }
        started = false;
        return true;
    }

    public synchronized boolean deinit() {
        if (!initialized || started) {
            return false;
        }
        initialized = false;
        focusMode = FOCUS_MODE.FOCUS_MODE_NORMAL;
        return true;
    }

    // Only a running camera focuses.
    public synchronized boolean setFocusMode(int mode) {
        if (!started || mode < FOCUS_MODE.FOCUS_MODE_NORMAL || mode > FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO) {
            return false;
        }
        focusMode = mode;
        return true;
    }

    public synchronized int getFocusMode() {
        return focusMode;
    }

    /**
     * Puts the cloud target with this id and metadata in front of the camera (null id: none).
     * While the camera runs and the engine is resumed this is one frame, given to the callback on
     * this thread; returns whether a callback got it.
     */
    public boolean showTarget(String uniqueTargetId, String metaData) {
        // Vuforia's CameraDevice has no such method; there, frames come from the device camera,
        // and here they come only from these calls.
        TargetSearchResult seen = uniqueTargetId == null ? null : new TargetSearchResult(uniqueTargetId, metaData);
        synchronized (this) {
            target = seen;
            if (!started) {
                return false;
            }
        }
        // Locks are not held past here, so the callback may call back into the stand-in.
        List<TrackableResult> results = new ArrayList<>();
        ObjectTracker tracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        if (seen != null && tracker != null && tracker.isActive()
                && tracker.getTargetFinder().isTracking(uniqueTargetId)) {
            results.add(new TrackableResult(TARGET_BOUNDS));
        }
        return Vuforia.onFrame(new State(results));
    }

    synchronized boolean isStarted() {
        return started;
    }

    // The cloud's record of the target in view, or null.
    synchronized TargetSearchResult targetInView() {
        return started ? target : null;
    }

    synchronized void reset() {
        initialized = false;
        started = false;
        focusMode = FOCUS_MODE.FOCUS_MODE_NORMAL;
        target = null;
    }
}
