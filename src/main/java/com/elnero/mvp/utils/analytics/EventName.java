package com.elnero.mvp.utils.analytics;

/**
 * List of all possible events to be reported
 */
public interface EventName {

    /**
     * Event names passed to AnalyticsManager.sendEvent or AnalyticsEvent.Builder.
     */
    String VIDEO_PLAYED = "video_played";
    String REWARD_COUPON_REDEEMED = "reward_coupon_redeemed";

}
