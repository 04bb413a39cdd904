// Stand-in for Vuforia's Renderer: gives the render thread the State of the latest camera frame.
package com.vuforia;

import java.util.Collections;

public final class Renderer {
    private static final Renderer INSTANCE = new Renderer();
    private volatile State latest;

    private Renderer() {
    }

    public static Renderer getInstance() {
        return INSTANCE;
    }

    // The latest frame while the camera runs, else a State with no results.
    public State begin() {
        State s = latest;
        return s != null && CameraDevice.getInstance().isStarted()
                ? s : new State(Collections.<TrackableResult>emptyList());
    }

    // Nothing to release: the stand-in draws nothing.
    public void end() {
    }

    void setLatest(State state) {
        latest = state;
    }
}
