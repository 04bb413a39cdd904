// Stand-in for Vuforia's PositionalDeviceTracker: only its life cycle.
package com.vuforia;

public final class PositionalDeviceTracker extends Tracker {
    private static final Type TYPE = new Type();

    PositionalDeviceTracker() {
    }

    public static Type getClassType() {
        return TYPE;
    }
}
