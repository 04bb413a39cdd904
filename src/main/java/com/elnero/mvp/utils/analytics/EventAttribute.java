package com.elnero.mvp.utils.analytics;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * List of all attributes are linked to an event
 */
public interface EventAttribute {

    /**
     * Keys for AnalyticsEvent.Builder.addAttribute, usable with either a string or a number value.
     */
    String DEVICE_ID = "device_id";
    String TARGET_ID = "target_id";

    /**
     * Marker annotation for String attributes of the event
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface AnalyticAttributeString {}

}
