// Stand-in for Vuforia's TrackerManager: at most one tracker of each type.
package com.vuforia;

import java.util.HashMap;
import java.util.Map;

public final class TrackerManager {
    private static final TrackerManager INSTANCE = new TrackerManager();
    private final Map<Type, Tracker> trackers = new HashMap<>();

    private TrackerManager() {
    }

    public static TrackerManager getInstance() {
        return INSTANCE;
    }

    // Null when one of this type exists already.
    public synchronized Tracker initTracker(Type type) {
        if (trackers.containsKey(type)) {
            return null;
        }
        Tracker tracker = type == ObjectTracker.getClassType() ? new ObjectTracker()
                : type == PositionalDeviceTracker.getClassType() ? new PositionalDeviceTracker() : null;
        if (tracker != null) {
            trackers.put(type, tracker);
        }
        return tracker;
    }

    public synchronized Tracker getTracker(Type type) {
        return trackers.get(type);
    }

    // A running tracker is not taken down.
    public synchronized boolean deinitTracker(Type type) {
        Tracker tracker = trackers.get(type);
        if (tracker == null || tracker.isActive()) {
            return false;
        }
        trackers.remove(type);
        return true;
    }

    synchronized void reset() {
        trackers.clear();
    }
}
