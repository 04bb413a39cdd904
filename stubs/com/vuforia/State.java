// Stand-in for Vuforia's State: the trackable results of one camera frame.
package com.vuforia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class State {
    private final List<TrackableResult> results;

    State(List<TrackableResult> results) {
        this.results = Collections.unmodifiableList(new ArrayList<>(results));
    }

    public List<TrackableResult> getTrackableResults() {
        return results;
    }
}
