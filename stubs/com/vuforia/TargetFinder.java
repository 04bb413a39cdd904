// Stand-in for Vuforia's TargetFinder: cloud recognition of the target in front of the camera,
// needing the network (see Vuforia.isOnline), and the targets enabled for tracking.
package com.vuforia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TargetFinder {
    public static final int INIT_DEFAULT = 0;
    public static final int INIT_SUCCESS = 2;
    public static final int INIT_ERROR_NO_NETWORK_CONNECTION = -1;
    public static final int UPDATE_NO_MATCH = 0;
    public static final int UPDATE_RESULTS_AVAILABLE = 2;
    public static final int UPDATE_ERROR_NO_NETWORK_CONNECTION = -3;
    public static final int UPDATE_ERROR_SERVICE_NOT_AVAILABLE = -4;

    private int initState = INIT_DEFAULT;
    private boolean recognizing;
    // The target recognized in this run while it stays in view.
    private String recognizedId;
    private final List<TargetSearchResult> results = new ArrayList<>();
    private final Set<String> tracked = new HashSet<>();

    TargetFinder() {
    }

    // The stand-in's service answers at once, so init is settled on return.
    public synchronized boolean startInit(String accessKey, String secretKey) {
        // Any non-empty pair of keys passes here, while Vuforia's cloud service checks them and
        // fails init on wrong ones.
        if (initState == INIT_SUCCESS || accessKey == null || accessKey.isEmpty()
                || secretKey == null || secretKey.isEmpty()) {
            return false;
        }
        initState = Vuforia.isOnline() ? INIT_SUCCESS : INIT_ERROR_NO_NETWORK_CONNECTION;
        return true;
    }

    public void waitUntilInitFinished() {
    }

    public synchronized int getInitState() {
        return initState;
    }

    public synchronized boolean startRecognition() {
        if (initState != INIT_SUCCESS) {
            return false;
        }
        if (!recognizing) {
            recognizing = true;
            recognizedId = null;
        }
        return true;
    }

    public synchronized boolean stop() {
        boolean was = recognizing;
        recognizing = false;
        return was;
    }

    public synchronized void clearTrackables() {
        tracked.clear();
        results.clear();
    }

    // 2 when the target in view is newly recognized, 0 when nothing is new, negative on errors.
    public synchronized int updateSearchResults() {
        results.clear();
        if (!Vuforia.isOnline()) {
            return UPDATE_ERROR_NO_NETWORK_CONNECTION;
        }
        if (initState != INIT_SUCCESS) {
            return UPDATE_ERROR_SERVICE_NOT_AVAILABLE;
        }
        TargetSearchResult target = CameraDevice.getInstance().targetInView();
        if (target == null) {
            recognizedId = null;
            return UPDATE_NO_MATCH;
        }
        String id = target.getUniqueTargetId();
        if (!recognizing || id.equals(recognizedId) || tracked.contains(id)) {
            return UPDATE_NO_MATCH;
        }
        recognizedId = id;
        results.add(target);
        return UPDATE_RESULTS_AVAILABLE;
    }

    public synchronized int getResultCount() {
        return results.size();
    }

    public synchronized TargetSearchResult getResult(int index) {
        return index >= 0 && index < results.size() ? results.get(index) : null;
    }

    public synchronized boolean enableTracking(TargetSearchResult result) {
        return result != null && initState == INIT_SUCCESS && tracked.add(result.getUniqueTargetId());
    }

    synchronized boolean isTracking(String uniqueTargetId) {
        return tracked.contains(uniqueTargetId);
    }
}
