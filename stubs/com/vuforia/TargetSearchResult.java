// Stand-in for Vuforia's TargetSearchResult: the cloud database's record of one target.
package com.vuforia;

public final class TargetSearchResult {
    private final String uniqueTargetId;
    private final String metaData;

    TargetSearchResult(String uniqueTargetId, String metaData) {
        this.uniqueTargetId = uniqueTargetId;
        this.metaData = metaData;
    }

    public String getUniqueTargetId() {
        return uniqueTargetId;
    }

    public String getMetaData() {
        return metaData;
    }

    // Ratings run 0..5; the stand-in's targets are all fully trackable.
    public int getTrackingRating() {
        return 5;
    }
}
