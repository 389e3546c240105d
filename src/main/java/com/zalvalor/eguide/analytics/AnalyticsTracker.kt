/*
 * Thin wrapper over FirebaseAnalytics: construction stamps fixed build-describing user properties,
 * and each event or screen view is packed into a Bundle of string values and logged. Event names
 * come straight from the action argument, while screen views are always logged under the name
 * screen_view.
 */
package com.zalvalor.eguide.analytics

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import timber.log.Timber

class AnalyticsTracker(context: Context) {
    val tracker: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    init {
        tracker.setUserProperty(TRACKER_BRANCH_NAME, "5.10")
        tracker.setUserProperty(TRACKER_FLAVOR, "productionDairyUp")
        tracker.setUserProperty(TRACKER_BUILD_TYPE, "release")
    }

    fun trackEvent(screenName: String, category: String, action: String, label: String, extras: Map<String, String> = emptyMap()) {
        Timber.d("Tracker Event $action ($label) in $screenName")
        val bundle = Bundle()
        bundle.putString("screen_name", screenName)
        bundle.putString("category", category)
        bundle.putString("label", label)
        // Extras are written after the fixed keys, so an extra named screen_name, category or
        // label replaces that value in the bundle.
        extras.forEach { (key, value) -> bundle.putString(key, value) }

        tracker.logEvent(action, bundle)
    }

    fun updateUserProperties(properties: Map<String, String?>) {
        // Firebase removes a user property whose value is null, so a null eGuide slug clears the
        // previous one instead of leaving it set.
        properties.forEach { (property, value) -> tracker.setUserProperty(property, value) }
    }

    fun trackScreen(screenName: String, extras: Map<String, String> = emptyMap()) {
        Timber.d("Tracker Screen view: $screenName")

        val bundle = Bundle()
        bundle.putString("screen_name", screenName)
        extras.forEach { (key, value) -> bundle.putString(key, value) }

        tracker.logEvent("screen_view", bundle)
    }

    companion object {
        const val TRACKER_EGUIDE_SLUG = "eguide_slug"
        const val TRACKER_SECTION_SLUG = "section_slug"
        const val TRACKER_BRANCH_NAME = "branch_name"
        const val TRACKER_FLAVOR = "flavor"
        const val TRACKER_BUILD_TYPE = "build_type"

        const val CATEGORY_UI_ACTION = "ui_action"
        const val CATEGORY_UI_INPUT = "ui_input"

        const val ACTION_BUTTON_CLICK = "menuitem_click"
        /**
         * This alias has the same value as ACTION_BUTTON_CLICK, so menu-item and button clicks are
         * logged under one event name.
         */
        const val ACTION_MENUITEM_CLICK = ACTION_BUTTON_CLICK
        const val ACTION_SEARCH = "search"
    }
}
