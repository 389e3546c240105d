/*
 * Checks that opening an eGuide's home reports a screen view, user properties and search events to
 * Firebase Analytics, and that Timber warnings become Sentry breadcrumbs. The first test clears
 * the recorded events and waits for the home grid's adapter as the sign that loading has finished.
 * It then submits a search through the SearchView of the options menu.
 */
package com.zalvalor.eguide.analytics

import android.content.Context
import android.support.v7.widget.SearchView
import android.widget.GridView
import com.google.firebase.analytics.FirebaseAnalytics
import com.zalvalor.eguide.AppDriver.app
import com.zalvalor.eguide.AppDriver.idleUntil
import com.zalvalor.eguide.AppDriver.launch
import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.R
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.optionsMenu
import io.sentry.Sentry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import timber.log.Timber

class AnalyticsTest : AppTest() {

    @Test
    fun `screens and events reach analytics with the eGuide, and its tracking id is kept`() {
        val analytics = FirebaseAnalytics.getInstance(app)
        analytics.events.clear()
        val home = launch<HomeActivity>(HomeActivity.createIntent(app, "heart-guide"))
        idleUntil { home.findViewById<GridView>(R.id.grid).adapter != null }

        val screen = analytics.events.first { it.first == "screen_view" }.second
        assertEquals("Home Screen", screen.getString("screen_name"))
        assertEquals("heart-guide", analytics.userProperties[AnalyticsTracker.TRACKER_EGUIDE_SLUG])
        assertEquals("release", analytics.userProperties[AnalyticsTracker.TRACKER_BUILD_TYPE])
        // The eGuide's tracking id is kept in the "analytics" preferences, keyed by the eGuide
        // slug.
        assertEquals("UA-HEART-1", app.getSharedPreferences("analytics", Context.MODE_PRIVATE).getString("heart-guide", null))

        (home.optionsMenu().findItem(R.id.menu_search).actionView as SearchView).setQuery("doses", true)
        // last takes the newest search event, so the search submitted just above is the one
        // checked, with the screen it came from.
        val search = analytics.events.last { it.first == AnalyticsTracker.ACTION_SEARCH }.second
        assertEquals("doses", search.getString("label"))
        assertEquals("Home Screen", search.getString("screen_name"))
    }

    @Test
    fun `Timber logs become Sentry breadcrumbs`() {
        Timber.w("Low storage")
        // Passes only because MegApplication.onCreate planted BreadcrumbLogger.
        assertTrue(Sentry.getContext().breadcrumbs.any { it.message == "Low storage" && it.level == io.sentry.event.Breadcrumb.Level.WARNING })
    }
}
