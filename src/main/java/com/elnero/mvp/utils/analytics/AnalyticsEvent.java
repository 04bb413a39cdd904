/*
 * Holds an analytics event as a name plus separate maps of string and numeric attributes, filled
 * through the nested Builder and read back through getters. Each event keeps the same maps its
 * builder filled, so adding attributes after build also changes events already built.
 */
package com.elnero.mvp.utils.analytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {

    private final String mName;
    private final Map<String, String> mStringAttributes;
    private final Map<String, Number> mNumberAttributes;

    public AnalyticsEvent(String mName, Map<String, String> mStringAttributes,
                          Map<String, Number> mNumberAttributes) {
        this.mName = mName;
        this.mStringAttributes = mStringAttributes;
        this.mNumberAttributes = mNumberAttributes;
    }

    public String getName() {
        return mName;
    }

    public Map<String, String> getStringAttributes() {
        return mStringAttributes;
    }

    public Map<String, Number> getNumberAttributes() {
        return mNumberAttributes;
    }

    @Override
    public String toString() {
        // Adds both map sizes, so two string attributes and one number give "[name] and [3]
        // attributes."; a key present in both maps counts twice.
        return "[" + mName + "] and [" +
                (mStringAttributes.size() + mNumberAttributes.size()) + "] attributes.";
    }

    public static class Builder {

        private String mName;
        private Map<String, String> mStringAttributes;
        private Map<String, Number> mNumberAttributes;

        /**
         * Starting with empty maps means build with no attributes gives empty maps, never null.
         */
        public Builder(String mName) {
            this.mName = mName;
            this.mNumberAttributes = new HashMap<>();
            this.mStringAttributes = new HashMap<>();
        }

        public Builder addAttribute(String key, Number value) {
            // A repeated key replaces the earlier number; the same key may still exist in the
            // string map.
            mNumberAttributes.put(key, value);
            return this;
        }

        public Builder addAttribute(String key, String value) {
            mStringAttributes.put(key, value);
            return this;
        }

        public AnalyticsEvent build() {
            return new AnalyticsEvent(mName, mStringAttributes, mNumberAttributes);
        }

    }

}
