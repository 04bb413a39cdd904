// Stand-in for Vuforia's TrackableResult: a target tracked in one frame. In place of a pose to
// project, it tells where the target lies in the camera view.
package com.vuforia;

public final class TrackableResult {
    private final float[] bounds;

    TrackableResult(float[] bounds) {
        this.bounds = bounds.clone();
    }

    // Left, top, right, bottom as fractions (0..1) of the view's width and height.
    public float[] getViewBounds() {
        return bounds.clone();
    }
}
