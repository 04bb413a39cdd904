// Stand-in for Vuforia's ObjectTracker: tracks targets, with its cloud TargetFinder.
package com.vuforia;

public final class ObjectTracker extends Tracker {
    private static final Type TYPE = new Type();
    private final TargetFinder targetFinder = new TargetFinder();

    ObjectTracker() {
    }

    public static Type getClassType() {
        return TYPE;
    }

    public TargetFinder getTargetFinder() {
        return targetFinder;
    }
}
