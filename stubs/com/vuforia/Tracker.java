// Stand-in for Vuforia's Tracker: started or stopped.
package com.vuforia;

public abstract class Tracker {
    private volatile boolean active;

    Tracker() {
    }

    public boolean start() {
        // Always succeeds here, while Vuforia's start can return false.
        active = true;
        return true;
    }

    public void stop() {
        active = false;
    }

    boolean isActive() {
        return active;
    }
}
