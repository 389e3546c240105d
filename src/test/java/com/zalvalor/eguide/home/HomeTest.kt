/*
 * Drives HomeActivity under Robolectric and checks what Home shows for an eGuide slug: the grid of
 * sections, the action bar title, the banner, cell colours and icons, and the bottom navigation
 * colour. Each test launches Home through createIntent and waits with idleUntil for the
 * asynchronous eGuide load to fill the grid. It then reads the adapter, the views or the next
 * started intent. The login state is set on app.accountManager before launch, and the loader's
 * eGuide cache is emptied before a relaunch so that a new user level is seen. Other tests cover
 * leaving Home during the load, 404 and auth failures, and the terms and intro sequence.
 */
package com.zalvalor.eguide.home

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v4.content.res.ResourcesCompat
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.zalvalor.eguide.AppDriver.agreeToTerms
import com.zalvalor.eguide.AppDriver.app
import com.zalvalor.eguide.AppDriver.continueIntro
import com.zalvalor.eguide.AppDriver.idleUntil
import com.zalvalor.eguide.AppDriver.launch
import com.zalvalor.eguide.AppDriver.nextStartedActivity
import com.zalvalor.eguide.AppDriver.whileLoading
import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.BottomNavFragment
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.LoginResponse
import com.zalvalor.eguide.eguide.DisclaimerActivity
import com.zalvalor.eguide.eguide_list.EGuideListActivity
import com.zalvalor.eguide.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {

    /**
     * Launches Home for the slug and returns only once the grid has an adapter, because the
     * sections arrive asynchronously. Callers can read the grid straight away.
     */
    private fun home(slug: String): HomeActivity {
        val activity = launch<HomeActivity>(HomeActivity.createIntent(app, slug))
        idleUntil { activity.findViewById<GridView>(R.id.grid).adapter != null }
        return activity
    }

    /**
     * Maps each adapter item through toString, in grid order, so the list holds whatever the items
     * render as.
     */
    private fun HomeActivity.sections(): List<String> {
        val adapter = findViewById<GridView>(R.id.grid).adapter
        return (0 until adapter.count).map { adapter.getItem(it).toString() }
    }

    @Test
    fun `home shows the sections for the user's level, the banner and the eGuide's colour`() {
        val activity = home("heart-guide")
        assertEquals(listOf("Cardiology", "Medication"), activity.sections())
        assertEquals("Heart Guide", activity.supportActionBar!!.title)
        idleUntil { activity.findViewById<View>(R.id.imgBanner).visibility == View.VISIBLE }

        // Logging in as an account that holds this slug raises the visible level, and the expected
        // list gains a third section.
        app.accountManager.setUserLoggedIn(LoginResponse("editor", "k3y-editor", setOf("heart-guide")))
        // Without this eviction the second launch could reuse the earlier load and show only the
        // two sections.
        app.eGuideLoader.eGuideCache.evictAll()
        assertEquals(listOf("Cardiology", "Medication", "Staff protocols"), home("heart-guide").sections())
    }

    @Test
    fun `the icon shape picks the grid cells`() {
        val tiles = home("field-first-aid")
        val grid = tiles.findViewById<GridView>(R.id.grid)
        // The square-tile eGuide gives its grid no top padding, and its first cell's background is
        // a flat ColorDrawable in the section colour.
        assertEquals(0, grid.paddingTop)
        val cell = grid.adapter.getView(0, null, grid)
        assertEquals(0xFF455A64.toInt(), (cell.findViewById<View>(R.id.background).background as ColorDrawable).color)

        // For the circle-shaped eGuide, the section colour goes on the cell's text rather than on
        // a flat background.
        val circles = home("heart-guide").findViewById<GridView>(R.id.grid)
        val text = circles.adapter.getView(0, null, circles).findViewById<TextView>(R.id.text)
        assertEquals(0xFFC62828.toInt(), text.currentTextColor)
    }

    @Test
    fun `each square cell keeps its own colour`() {
        app.accountManager.setUserLoggedIn(LoginResponse("editor", "k3y-editor", setOf("residents-handbook")))
        val squares = home("residents-handbook").findViewById<GridView>(R.id.grid)
        // Each cell is built fresh (convertView is null), so its colours come only from its own
        // section.
        val cells = (0 until squares.adapter.count).map { squares.adapter.getView(it, null, squares) }
        val colours = cells.map { (it.findViewById<View>(R.id.background).background as GradientDrawable).color!!.defaultColor }
        val ownColour = ResourcesCompat.getColor(app.resources, R.color.defaultSectionColor, null)
        // The middle section has no colour of its own and falls back to defaultSectionColor,
        // between two explicit colours.
        assertEquals(listOf(0xFF455A64.toInt(), ownColour, 0xFF00796B.toInt()), colours)

        // A cell reused for a section without an icon shows none.
        val icon = cells[0].findViewById<ImageView>(R.id.icon)
        // Waits for the first icon to finish loading before the cell is reused, so a null drawable
        // afterwards comes from the rebind and not from a load that is still pending.
        idleUntil { icon.drawable != null }
        // Passing cells[0] as convertView rebinds those same views to section 1.
        squares.adapter.getView(1, cells[0], squares)
        assertNull(icon.drawable)
    }

    @Test
    fun `an eGuide that loads after the user left Home still styles the bar and shows the intro`() {
        // Builds Home, then pauses it, saves its state and stops it inside whileLoading, so the
        // activity is in the background when the eGuide arrives. Once the cache holds the slug,
        // the activity is restarted and resumed.
        fun leftWhileLoading(slug: String): HomeActivity {
            val controller = whileLoading {
                Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.createIntent(app, slug)).setup()
                        .pause().saveInstanceState(Bundle()).stop()
            }
            idleUntil { app.eGuideLoader.eGuideCache[slug] != null }
            return controller.restart().resume().get()
        }
        app.accountManager.setUserLoggedIn(LoginResponse("editor", "k3y-editor", setOf("residents-handbook")))
        val light = leftWhileLoading("residents-handbook")
        val nav = light.supportFragmentManager.findFragmentByTag("bottom_nav") as BottomNavFragment
        // The style is applied after the load, so the test waits for the bottom nav to leave its
        // dark theme before reading the colour.
        idleUntil { !nav.darkTheme }
        assertEquals(0xFFFFD54F.toInt(), (nav.view!!.findViewById<View>(R.id.bottom_navigation).background as ColorDrawable).color)

        val plain = leftWhileLoading("field-first-aid")
        // The intro dialog must still appear even though the load finished while Home was stopped.
        idleUntil { plain.supportFragmentManager.findFragmentByTag(IntroDialogFragment.TAG) != null }
    }

    @Test
    fun `Home opened again after leaving it while it loaded still loads`() {
        // Destroys Home before its load completes. The home() call that follows must still receive
        // its sections.
        whileLoading { Robolectric.buildActivity(HomeActivity::class.java, HomeActivity.createIntent(app, "heart-guide")).setup().pause().stop().destroy() }
        assertEquals(listOf("Cardiology", "Medication"), home("heart-guide").sections())
    }

    @Test
    fun `an eGuide the backend no longer has (404) goes back to the list`() {
        // The test backend answers this slug with 404.
        val activity = launch<HomeActivity>(HomeActivity.createIntent(app, "withdrawn-guide"))
        idleUntil { activity.isFinishing }
        assertEquals(EGuideListActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        // Going back to the list also clears the selected eGuide.
        assertFalse(app.eGuideManager.isEGuideSelected())
    }

    @Test
    fun `an auth failure while loading logs out and asks for login`() {
        // The backend rejects this key, so the load fails with an auth error.
        app.accountManager.setUserLoggedIn(LoginResponse("editor", "expired", setOf("residents-handbook")))
        val activity = launch<HomeActivity>(HomeActivity.createIntent(app, "residents-handbook"))
        idleUntil { activity.isFinishing }
        val login = nextStartedActivity()!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertFalse(app.accountManager.isLoggedIn)
    }

    @Test
    fun `the terms come first, then the intro once`() {
        val activity = home("heart-guide")
        // agreeToTerms runs before continueIntro because the terms screen is started first and the
        // intro follows only after the terms are accepted.
        agreeToTerms(activity)
        continueIntro(activity)
        assertTrue(app.eGuideManager.isEGuideConfigured("heart-guide"))
        assertTrue(app.pushManager.isPushEnabledForEGuide("heart-guide"))

        // Once configured, reopening the eGuide shows neither the intro nor the terms.
        val again = home("heart-guide")
        idleUntil { true }
        assertNull(again.supportFragmentManager.findFragmentByTag(IntroDialogFragment.TAG))
        assertNull(nextStartedActivity())
    }

    @Test
    fun `declining the terms returns to the list`() {
        val activity = home("heart-guide")
        // On first open Home starts the terms screen, and that intent is launched here as
        // DisclaimerActivity.
        val terms = nextStartedActivity()!!
        val disclaimer = launch<DisclaimerActivity>(terms)
        assertEquals("Terms of use", disclaimer.title)
        disclaimer.findViewById<View>(R.id.btnDecline).performClick()
        // Robolectric does not deliver the declined result by itself, so the cancel is handed to
        // Home directly.
        shadowOf(activity).receiveResult(terms, Activity.RESULT_CANCELED, null)

        assertTrue(activity.isFinishing)
        assertEquals(EGuideListActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        assertFalse(app.eGuideManager.isEGuideSelected())
    }
}
