package com.elnero.mvp.utils.analytics;

import android.support.annotation.NonNull;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

/**
 * Manages the analytics calls.
 */
public class AnalyticsManager {

    private static final String TAG = "AnalyticsManager";

    /**
     * Send just an event name to the report
     *
     * @param eventName of the event to be reported.
     */
    public static void sendEvent(String eventName) {
        Log.d(TAG, "sendEvent() called with: eventName = [" + eventName + "]");
        CustomEvent event = new CustomEvent(eventName);
        Answers.getInstance().logCustom(event);
    }

    /**
     * Sends a complete event name and its attributes to the report
     *
     * @param event that should be reported.
     */
    public static void sendEvent(@NonNull AnalyticsEvent event) {
        // Logs only the name and the attribute count, not the attribute values.
        Log.d(TAG, "sendEvent() called with: event = [" + event + "]");
        CustomEvent customEvent = new CustomEvent(event.getName());

        // Number attributes are copied before string attributes; a key present in both maps is put
        // twice.
        if (!event.getNumberAttributes().isEmpty()) {
            for (String key : event.getNumberAttributes().keySet())
                customEvent.putCustomAttribute(key, event.getNumberAttributes().get(key));
        }

        if (!event.getStringAttributes().isEmpty()) {
            for (String key : event.getStringAttributes().keySet())
                customEvent.putCustomAttribute(key, event.getStringAttributes().get(key));
        }

        // Reports through the shared Answers instance, once per call.
        Answers.getInstance().logCustom(customEvent);
    }

}
