/*
 * Tests push messages and deep links for an eGuide. PushMessageListActivity lists messages with an
 * end icon chosen by link kind. List taps, opened-notification broadcasts, and eguide or https
 * links are each traced to the activity they start, which is read with awaitStarted. The switch in
 * the options menu adds or removes the eGuide's slug as an Airship push tag. openLink routes a
 * VIEW intent the way the package manager would, then accepts the terms and the intro, because the
 * link's target opens only after both.
 */
package com.zalvalor.eguide.push

import android.content.Intent
import android.net.Uri
import android.support.v7.widget.SwitchCompat
import android.widget.ListView
import android.widget.TextView
import com.zalvalor.eguide.AppDriver.agreeToTerms
import com.zalvalor.eguide.AppDriver.app
import com.zalvalor.eguide.AppDriver.awaitStarted
import com.zalvalor.eguide.AppDriver.continueIntro
import com.zalvalor.eguide.AppDriver.clickItem
import com.zalvalor.eguide.AppDriver.idleUntil
import com.zalvalor.eguide.AppDriver.launch
import com.zalvalor.eguide.AppDriver.nextStartedActivity
import com.zalvalor.eguide.AppDriver.settle
import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.R
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.information.InformationDetailActivity
import com.zalvalor.eguide.optionsMenu
import com.zalvalor.eguide.section.SectionActivity
import com.urbanairship.AirshipReceiver
import com.urbanairship.UAirship
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {

    @Test
    fun `the eGuide's messages are listed with link icons and open their targets`() {
        val activity = launch<PushMessageListActivity>(PushMessageListActivity.createIntent(app, "heart-guide"))
        val list = activity.findViewById<ListView>(R.id.list)
        idleUntil { list.adapter != null }
        assertEquals(4, list.adapter.count)
        val icons = (0 until 4).map { row ->
            val text = list.adapter.getView(row, null, list).findViewById<TextView>(android.R.id.text1)
            // Takes the drawable at the end position (index 2 of the relative compound drawables)
            // and records the resource it was built from, or 0 when the row has none.
            text.compoundDrawablesRelative[2]?.let { shadowOf(it).createdFromResId } ?: 0
        }
        // The two in-app links show ic_link, the external link shows ic_web_link, and the last
        // message has no link.
        assertEquals(listOf(R.drawable.ic_link, R.drawable.ic_link, R.drawable.ic_web_link, 0), icons)

        clickItem(list, 0)
        assertEquals("arrhythmia", awaitStarted().getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))
        clickItem(list, 1)
        assertEquals("contacts", awaitStarted().getStringExtra(InformationDetailActivity.EXTRA_INFORMATION_SLUG))
        clickItem(list, 2)
        assertEquals("https://guidelines.example/heart", awaitStarted().dataString)
        clickItem(list, 3)
        // Tapping the message without a link starts nothing.
        assertNull(nextStartedActivity())
    }

    @Test
    fun `the switch turns the eGuide's push tag on and off and reads it back`() {
        val activity = launch<PushMessageListActivity>(PushMessageListActivity.createIntent(app, "heart-guide"))
        // The switch is the action view of the push toggle menu item.
        val switch = activity.optionsMenu().findItem(R.id.menu_toggle_push).actionView as SwitchCompat
        switch.isChecked = true
        assertTrue("heart-guide" in UAirship.shared().pushManager.tags)
        // A freshly built menu shows the switch checked, so its state is read back from the push
        // tags.
        assertTrue((activity.optionsMenu().findItem(R.id.menu_toggle_push).actionView as SwitchCompat).isChecked)
        switch.isChecked = false
        assertTrue("heart-guide" !in UAirship.shared().pushManager.tags)
    }

    @Test
    fun `an opened notification opens its section or its web link`() {
        // The extras name the eGuide and a section id, and opening the notification starts
        // SectionActivity for that section.
        app.sendBroadcast(Intent(AirshipReceiver.ACTION_NOTIFICATION_OPENED)
                .putExtra("eguide_slug", "heart-guide").putExtra("sectionid", "arrhythmia"))
        val section = awaitStarted()
        assertEquals(SectionActivity::class.java.name, section.component!!.className)
        assertEquals("arrhythmia", section.getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))

        app.sendBroadcast(Intent(AirshipReceiver.ACTION_NOTIFICATION_OPENED)
                .putExtra("eguide_slug", "heart-guide").putExtra("web_link", "https://guidelines.example/heart"))
        assertEquals("https://guidelines.example/heart", awaitStarted().dataString)

        // A web link still opens when the notification names no eGuide.
        app.sendBroadcast(Intent(AirshipReceiver.ACTION_NOTIFICATION_OPENED).putExtra("web_link", "https://guidelines.example/news"))
        assertEquals("https://guidelines.example/news", awaitStarted().dataString)
    }

    /** Opens [link] as Android routes it, and goes through the terms and the intro. */
    private fun openLink(link: String): HomeActivity {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // single() fails unless exactly one activity handles the link, and that activity must be
        // Home.
        val target = app.packageManager.queryIntentActivities(view, 0).single().activityInfo
        assertEquals(HomeActivity::class.java.name, target.name)
        val home = launch<HomeActivity>(view.setClassName(app, target.name))

        agreeToTerms(home)
        // Nothing is started between the terms and the intro. The link's target waits until the
        // intro is continued.
        assertNull(nextStartedActivity())
        continueIntro(home)
        return home
    }

    @Test
    fun `eguide links open their section or information once, after the terms and the intro`() {
        openLink("eguide://heart-guide/section/arrhythmia")
        assertEquals("arrhythmia", awaitStarted().getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))
        // After settling, no second start follows, so the link is acted on only once.
        settle(300)
        assertNull(nextStartedActivity())

        // A link sent straight to Home for an information page opens that page, and Home takes its
        // eGuide slug from the link.
        val information = launch<HomeActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("eguide://heart-guide/information/contacts"))
                .setClass(app, HomeActivity::class.java))
        assertEquals("contacts", awaitStarted().getStringExtra(InformationDetailActivity.EXTRA_INFORMATION_SLUG))
        assertEquals("heart-guide", information.eGuideSlug)
    }

    @Test
    fun `https links on the backend host open their section`() {
        openLink("https://portal.sample-host.example/link/eguide/heart-guide/section/medication/")
        assertEquals("medication", awaitStarted().getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))
    }
}
