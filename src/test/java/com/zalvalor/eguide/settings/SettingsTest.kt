/*
 * Runs Robolectric tests that open the settings screen for one eGuide slug, change its preferences
 * and check the effect elsewhere in the app: the section's WebView font size, a pinned shortcut,
 * Airship push tags, a started download service, and the draft preview on Home. settings()
 * launches SettingsActivity and returns its fragment, and switch() finds a switch preference on
 * that fragment by key. Each test shares the app object from AppDriver. It polls with idleUntil
 * wherever a result arrives only after the eGuide loads.
 */
package com.zalvalor.eguide.settings

import android.content.pm.ShortcutManager
import android.support.v7.preference.ListPreference
import android.support.v7.preference.SwitchPreferenceCompat
import android.view.View
import android.webkit.WebView
import android.widget.GridView
import android.widget.ListView
import com.zalvalor.eguide.AppDriver.app
import com.zalvalor.eguide.AppDriver.idleUntil
import com.zalvalor.eguide.AppDriver.launch
import com.zalvalor.eguide.AppDriver.whileLoading
import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.LoginResponse
import com.zalvalor.eguide.eguide.EGuideDownloaderService
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.optionsMenu
import com.zalvalor.eguide.section.SectionActivity
import com.urbanairship.UAirship
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {

    /**
     * Fetches the fragment placed at android.R.id.content; the cast throws if that slot holds
     * anything other than a SettingsFragment.
     */
    private fun settings(slug: String): SettingsFragment {
        val activity = launch<SettingsActivity>(SettingsActivity.createIntent(app, slug))
        return activity.supportFragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
    }

    /**
     * Throws if the key is unknown, because null can't be cast to a non-null type, or if the
     * preference there is not a switch.
     */
    private fun SettingsFragment.switch(key: String) = findPreference(key) as SwitchPreferenceCompat

    @Test
    fun `the font size setting reaches the section's web text`() {
        val fontSize = settings("heart-guide").findPreference(SettingsFragment.PREF_FONT_SIZE) as ListPreference
        // callChangeListener only asks the listener and doesn't store the value, so the check
        // below passes only if the fragment's listener applies "20" itself.
        assertTrue(fontSize.callChangeListener("20"))

        val section = launch<SectionActivity>(SectionActivity.createIntent(app, "heart-guide", "cardiology"))
        val list = section.findViewById<ListView>(R.id.list)
        // The section's adapter is set only after its content loads, so the test polls until it
        // exists.
        idleUntil { list.adapter != null }
        // Builds the row at position 1, the second row, and expects the string "20" to arrive as
        // the integer font size 20.
        val web = list.adapter.getView(1, null, list).findViewById<WebView>(R.id.web)
        assertEquals(20, web.settings.defaultFontSize)
    }

    @Test
    fun `the shortcut, push and offline settings act on the eGuide`() {
        val fragment = settings("heart-guide")
        fragment.findPreference(SettingsFragment.PREF_HOMESCREEN_SHORTCUT).performClick()
        // Passes only if the pinned shortcut's id is the eGuide slug itself.
        idleUntil { app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.any { it.id == "heart-guide" } }

        val push = fragment.switch(SettingsFragment.PREF_PUSH_NOTIFICATIONS)
        // In the Airship stub the tags live in one set for the whole process, so the second click
        // must remove the slug tag that the first click added.
        push.performClick()
        assertTrue("heart-guide" in UAirship.shared().pushManager.tags)
        push.performClick()
        assertFalse("heart-guide" in UAirship.shared().pushManager.tags)

        fragment.switch(SettingsFragment.PREF_OFFLINE_ACCESS).performClick()
        // nextStartedService takes the earliest recorded service start not yet taken, so this
        // check assumes that the shortcut and push clicks started no service.
        val download = shadowOf(app).nextStartedService
        assertEquals(EGuideDownloaderService::class.java.name, download.component!!.className)
        assertEquals("heart-guide", download.getStringExtra(EGuideDownloaderService.EXTRA_EGUIDE_SLUG))
    }

    @Test
    fun `push is unavailable for an eGuide without push, and the draft preview is hidden below level 9`() {
        val fragment = settings("field-first-aid")
        val push = fragment.switch(SettingsFragment.PREF_PUSH_NOTIFICATIONS)
        // The switch is disabled only once this eGuide's data arrives, so an immediate check would
        // race the load.
        idleUntil { !push.isEnabled }
        assertFalse(push.isChecked)
        assertFalse(fragment.switch(SettingsFragment.PREF_EGUIDE_DRAFT).isVisible)

        // Leaving settings before the eGuide has loaded.
        app.eGuideLoader.eGuideCache.evictAll()
        // Evicting the cache forces a fresh request, and the activity is driven through its whole
        // lifecycle to destroy while that request is still in flight.
        whileLoading { Robolectric.buildActivity(SettingsActivity::class.java, SettingsActivity.createIntent(app, "field-first-aid")).setup().pause().stop().destroy() }
        // The load that outlived its activity must still finish and fill the cache.
        idleUntil { app.eGuideLoader.eGuideCache["field-first-aid"] != null }
    }

    @Test
    fun `an editor previews the draft, marked on Home, and reloads it`() {
        // The login response carries only a name, key and slugs. The draft switch appears only
        // once the user's standing for this eGuide is known, hence the wait below.
        app.accountManager.setUserLoggedIn(LoginResponse("editor", "k3y-editor", setOf("residents-handbook", "heart-guide")))
        val fragment = settings("residents-handbook")
        val preview = fragment.switch(SettingsFragment.PREF_EGUIDE_DRAFT)
        idleUntil { preview.isVisible }
        preview.performClick()
        assertTrue(app.eGuideManager.isDraftEGuide("residents-handbook"))
        // While the draft is shown, offline access is turned off.
        assertFalse(fragment.switch(SettingsFragment.PREF_OFFLINE_ACCESS).isEnabled)

        val home = launch<HomeActivity>(HomeActivity.createIntent(app, "residents-handbook"))
        val grid = home.findViewById<GridView>(R.id.grid)
        idleUntil { grid.adapter?.count == 1 }
        // The grid item's toString carries the eGuide title with a " (draft)" suffix.
        assertEquals("Rota (draft)", grid.adapter.getItem(0).toString())
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.draftIndicator).visibility)

        val update = home.optionsMenu().findItem(R.id.menu_update_content)
        assertTrue(update.isVisible)
        home.onOptionsItemSelected(update)
        // Passes once the update has run and the grid again holds one item with the eGuide back in
        // the cache.
        idleUntil { grid.adapter?.count == 1 && app.eGuideLoader.eGuideCache["residents-handbook"] != null }
    }
}
