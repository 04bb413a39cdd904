/*
 * Maps a cloud finder error code to a title and a description string resource through two parallel
 * arrays. Both lookups share one index function, so the arrays must keep the same order and
 * length.
 */
package com.elnero.mvp.utils.error;

import android.content.Context;

import com.elnero.mvp.R;

/**
 * Texts for the cloud finder's error codes, -1 to -8; any other code gets a general text.
 */
public class ErrorFactory {

    // Index 0 is the general text; index n is for code -n.
    private static final int[] TITLES = {
            R.string.error_general_title,
            R.string.error_authorization_title,
            R.string.error_project_suspended_title,
            R.string.error_no_network_title,
            R.string.error_service_unavailable_title,
            R.string.error_bad_frame_quality_title,
            R.string.error_update_sdk_title,
            R.string.error_timestamp_title,
            R.string.error_request_timeout_title};

    /**
     * Kept in the same order as TITLES; an entry added to only one array shifts every text after
     * it.
     */
    private static final int[] DESCRIPTIONS = {
            R.string.error_general_desc,
            R.string.error_authorization_desc,
            R.string.error_project_suspended_desc,
            R.string.error_no_network_desc,
            R.string.error_service_unavailable_desc,
            R.string.error_bad_frame_quality_desc,
            R.string.error_update_sdk_desc,
            R.string.error_timestamp_desc,
            R.string.error_request_timeout_desc};

    /**
     * Returns "" when context is null.
     */
    public static String getStatusTitleString(Context context, int code) {
        // A null context returns before any lookup.
        return context == null ? "" : context.getString(TITLES[index(code)]);
    }

    /**
     * Returns "" when context is null.
     */
    public static String getStatusDescString(Context context, int code) {
        return context == null ? "" : context.getString(DESCRIPTIONS[index(code)]);
    }

    private static int index(int code) {
        // -3 gives index 3, the no-network texts; 0, -9 and 7 fall outside -8..-1 and give 0, the
        // general texts, as RulesTest checks.
        return code <= -1 && code >= -8 ? -code : 0;
    }
}
