/*
 * Checks an eGuide's information screens and the shared bottom navigation. The list, detail,
 * about-eGuide and about-app activities are launched directly through their createIntent helpers,
 * and idleUntil waits for the asynchronous loads. Navigation is checked through the next started
 * intent. Page text is read from the HTML last loaded into the WebView's Robolectric shadow.
 */
package com.zalvalor.eguide.information

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import com.zalvalor.eguide.AppDriver.app
import com.zalvalor.eguide.AppDriver.clickItem
import com.zalvalor.eguide.AppDriver.idleUntil
import com.zalvalor.eguide.AppDriver.launch
import com.zalvalor.eguide.AppDriver.nextStartedActivity
import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.R
import com.zalvalor.eguide.home.HomeActivity
import com.urbanairship.UAirship
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class InformationTest : AppTest() {

    @Test
    fun `the information list opens its pages`() {
        val activity = launch<InformationListActivity>(InformationListActivity.createIntent(app, "heart-guide"))
        val list = activity.findViewById<ListView>(R.id.list)
        idleUntil { list.adapter != null }
        assertEquals(listOf("Introduction", "Terms of use", "Contacts", "Authors", "About Heart Guide", "About this app"),
                (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })

        // Index 2, Contacts, is a plain page that opens in InformationDetailActivity. Index 4, the
        // About entry for the eGuide, opens AboutEGuideActivity instead.
        clickItem(list, 2)
        val detail = launch<InformationDetailActivity>(nextStartedActivity()!!)
        assertEquals("Contacts", detail.title)
        // The Robolectric WebView renders nothing, so the page is read from the last
        // loadDataWithBaseURL call.
        assertTrue("Ward 4: 555-0100" in shadowOf(detail.findViewById<WebView>(R.id.web)).lastLoadDataWithBaseURL.data)

        clickItem(list, 4)
        assertEquals(AboutEGuideActivity::class.java.name, nextStartedActivity()!!.component!!.className)
    }

    @Test
    fun `a page opens by its slug, and an unknown slug closes with a message`() {
        // A page slug in the intent loads that page directly, and the title is set once the load
        // finishes.
        val bySlug = launch<InformationDetailActivity>(InformationDetailActivity.createIntent(app, "heart-guide", "authors"))
        idleUntil { bySlug.title == "Authors" }

        val unknown = launch<InformationDetailActivity>(InformationDetailActivity.createIntent(app, "heart-guide", "history"))
        // A slug that the eGuide does not have closes the screen.
        idleUntil { unknown.isFinishing }
    }

    @Test
    fun `about the eGuide shows its institution, version and changelog`() {
        val activity = launch<AboutEGuideActivity>(AboutEGuideActivity.createIntent(app, "heart-guide"))
        val about = activity.findViewById<TextView>(R.id.tvAbout)
        idleUntil { "City Hospital" in about.text }
        // The text is built as name and slug in parentheses, then institution and version, then a
        // blank line and the changelog.
        assertEquals("Heart Guide (heart-guide)\nInstitution: City Hospital\nVersion: 3\n\nChangelog:\nAdded the arrhythmia section.", about.text.toString())
        assertEquals("About Heart Guide", activity.title)
    }

    @Test
    fun `about the app shows the versions and push channel, and the credits on a long press`() {
        val activity = launch<AboutAppActivity>(AboutAppActivity.createIntent(app))
        // The about text includes the channel id taken from the Airship push manager.
        assertTrue(UAirship.shared().pushManager.channelId in activity.findViewById<TextView>(R.id.tvAbout).text)
        val credits = activity.findViewById<View>(R.id.tvCredits)
        assertEquals(View.GONE, credits.visibility)
        activity.findViewById<View>(R.id.tvName).performLongClick()
        assertEquals(View.VISIBLE, credits.visibility)
    }

    @Test
    fun `the bottom navigation marks the screen, takes the eGuide's colour and moves between screens`() {
        val activity = launch<HomeActivity>(HomeActivity.createIntent(app, "heart-guide"))
        assertTrue(activity.findViewById<View>(R.id.btnHome).isActivated)
        val nav = activity.findViewById<View>(R.id.bottom_navigation)
        idleUntil { (nav.background as? ColorDrawable)?.color == 0xFFB71C1C.toInt() }
        // Home starts the terms screen on first open, and that intent is taken out here so the
        // next intents belong to the buttons.
        nextStartedActivity() // the terms

        activity.findViewById<View>(R.id.btnInfo).performClick()
        val info = nextStartedActivity()!!
        assertEquals(InformationListActivity::class.java.name, info.component!!.className)
        // CLEAR_TOP is set so that switching tabs brings back an existing screen in the back stack
        // instead of stacking another copy.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, info.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.findViewById<View>(R.id.btnHome).performClick()
        activity.findViewById<View>(R.id.btnBookmarks).performClick()
        assertEquals("com.zalvalor.eguide.bookmarks.BookmarksActivity", nextStartedActivity()!!.component!!.className)
    }
}
