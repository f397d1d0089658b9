/*
 * Forwards app tracking calls to Firebase Analytics, logging every one as a "view_item" event
 * whose parameters hold category, action and an optional label or numeric value. initGA must run
 * first: until it does, the shared instance is null and each trackEvent call does nothing.
 */
package it.drabevan.semcaskel.data;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class GAnalytics {

    /**
     * Null until initGA runs; every trackEvent overload checks it before logging.
     */
    private static FirebaseAnalytics mFirebase;

    public static void initGA(Context context) {
        mFirebase = FirebaseAnalytics.getInstance(context);
    }

    public static void trackEvent(String category, String action) {
        if (mFirebase != null) {
            Bundle eventParams = new Bundle();
            eventParams.putString("category", category);
            eventParams.putString("action", action);
            mFirebase.logEvent("view_item", eventParams);
        }
    }

    /**
     * Adds "label" as a string parameter next to category and action.
     */
    public static void trackEvent(String category, String action, String label) {
        if (mFirebase != null) {
            Bundle eventParams = new Bundle();
            eventParams.putString("category", category);
            eventParams.putString("action", action);
            eventParams.putString("label", label);
            mFirebase.logEvent("view_item", eventParams);
        }
    }

    /**
     * The value goes in through putLong, so Firebase receives it as a number, not as text.
     */
    public static void trackEvent(String category, String action, long value) {
        if (mFirebase != null) {
            Bundle eventParams = new Bundle();
            eventParams.putString("category", category);
            eventParams.putString("action", action);
            eventParams.putLong("value", value);
            mFirebase.logEvent("view_item", eventParams);
        }
    }

}
