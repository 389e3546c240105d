/*
 * Front door for analytics: each event or screen call first sets the current eGuide slug as a user
 * property, then forwards the data to AnalyticsTracker. Events also leave a breadcrumb that
 * carries the same slug, screen, category and label. Per-guide tracking ids are kept in a private
 * preferences file, keyed by slug.
 */
package com.zalvalor.eguide.analytics

import android.content.Context

import com.zalvalor.eguide.utils.addSimpleBreadcrumb
import com.zalvalor.eguide.utils.mergeMaps

import timber.log.Timber

class AnalyticsManager(val context: Context) {
    val preferences = context.getSharedPreferences("analytics", Context.MODE_PRIVATE)

    val appTracker = AnalyticsTracker(context)

    /**
     * The slug is the preference key, so a later call for the same slug replaces the earlier id;
     * apply() writes without blocking the caller.
     */
    fun addEGuideTrackingId(eGuideSlug: String, trackingId: String) {
        Timber.d("Updating tracking id for $eGuideSlug to $trackingId")
        preferences.edit().putString(eGuideSlug, trackingId).apply()
    }

    private fun updateUserProperties(eGuideSlug: String?) {
        appTracker.updateUserProperties(mapOf(
                AnalyticsTracker.TRACKER_EGUIDE_SLUG to eGuideSlug
        ))
    }

    fun trackEvent(eGuideSlug: String?, screenName: String, category: String, action: String, label: CharSequence,
            extras: MutableMap<String, String> = mutableMapOf()) {
        // This runs before every forward so the slug property is current when the event is logged;
        // a null slug is passed through unchanged.
        updateUserProperties(eGuideSlug)
        addSimpleBreadcrumb(action, mergeMaps(extras, mapOf(
                "eGuideSlug" to (eGuideSlug ?: ""),
                "screen" to screenName,
                "category" to category,
                "label" to label.toString()
        )))

        appTracker.trackEvent(screenName, category, action, label.toString(), extras)
    }

    fun trackScreen(eGuideSlug: String?, screenName: String, extras: MutableMap<String, String> = mutableMapOf()) {
        updateUserProperties(eGuideSlug)

        appTracker.trackScreen(screenName, extras)
    }
}
