/*
 * Drives the institution choice and the eGuide list as a user would. It covers a first launch
 * through the walkthrough and group selection, the grouped list of every eGuide, search filtering,
 * lock icons, and offline use of the cached lists. rows turns adapter items into strings, group
 * headers and eGuides alike. loadedList takes the next started screen as the list. showAllEGuides
 * sets a null group so every eGuide appears, grouped.
 */
package com.zalvalor.eguide.eguide_list

import android.content.pm.ShortcutManager
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.zalvalor.eguide.AppDriver.app
import com.zalvalor.eguide.AppDriver.clickItem
import com.zalvalor.eguide.AppDriver.follow
import com.zalvalor.eguide.AppDriver.idleUntil
import com.zalvalor.eguide.AppDriver.launch
import com.zalvalor.eguide.AppDriver.launcherIntent
import com.zalvalor.eguide.AppDriver.nextStartedActivity
import com.zalvalor.eguide.AppDriver.stopBackend
import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.LoginResponse
import com.zalvalor.eguide.home.HomeActivity
import com.zalvalor.eguide.login.LoginActivity
import com.zalvalor.eguide.walkthrough.WalkthroughActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class EGuideListTest : AppTest() {

    private fun rows(list: ListView): List<String?> = (0 until list.adapter.count).map { list.adapter.getItem(it)?.toString() }

    private fun loadedList(): ListView {
        val list = follow<EGuideListActivity>().findViewById<ListView>(R.id.list)
        idleUntil { list.adapter != null }
        return list
    }

    private fun showAllEGuides(): ListView {
        // A null group still counts as a choice, since the list loads instead of going to the
        // institution screen, and it brings every group.
        app.institutionManager.setInstitutionGroup(null)
        val list = launch<EGuideListActivity>(EGuideListActivity.createIntent(app)).findViewById<ListView>(R.id.list)
        idleUntil { list.adapter != null }
        return list
    }

    @Test
    fun `a first start goes from the launcher to the institution choice, the walkthrough once, then the list`() {
        // On a fresh install the launcher's HomeActivity finishes at once and starts the list,
        // which finishes too and starts the institution list because no group is chosen.
        val home = launch<HomeActivity>(launcherIntent())
        assertTrue(home.isFinishing)
        assertTrue(follow<EGuideListActivity>().isFinishing)
        val institutions = follow<InstitutionListActivity>()

        // Three taps finish a walkthrough of three pages: two move forward, and the third lands on
        // the last page and completes it.
        val walkthrough = follow<WalkthroughActivity>()
        repeat(3) { walkthrough.findViewById<Button>(R.id.btnNext).performClick() }
        assertTrue(walkthrough.isFinishing)
        assertTrue(app.isWalkthroughComplete)

        val groups = institutions.findViewById<ListView>(R.id.list)
        // The first of the three rows is left out of the comparison, and row 1 chooses Hospitals,
        // whose list holds only Heart Guide.
        idleUntil { groups.adapter.count == 3 }
        assertEquals(listOf("Hospitals", "Universities"), rows(groups).drop(1))
        clickItem(groups, 1)
        assertEquals(listOf("Heart Guide"), rows(loadedList()))

        // The walkthrough is not shown again.
        launch<InstitutionListActivity>(InstitutionListActivity.createIntent(app))
        // With isWalkthroughComplete now true, a new institution list starts no other screen.
        assertNull(nextStartedActivity())
    }

    @Test
    fun `all eGuides are grouped by institution group, and the cached lists serve when offline`() {
        assertEquals(listOf("Field First Aid", "Hospitals", "Heart Guide", "Universities", "Residents Handbook"), rows(showAllEGuides()))
        val groups = launch<InstitutionListActivity>(InstitutionListActivity.createIntent(app)).findViewById<ListView>(R.id.list)
        idleUntil { groups.adapter.count == 3 }

        // With the backend stopped, both screens must fill from the lists saved by the requests
        // above, and five rows means the grouped list came back whole.
        stopBackend()
        val offlineGroups = launch<InstitutionListActivity>(InstitutionListActivity.createIntent(app)).findViewById<ListView>(R.id.list)
        idleUntil { offlineGroups.adapter?.count == 3 }
        val offlineList = launch<EGuideListActivity>(EGuideListActivity.createIntent(app)).findViewById<ListView>(R.id.list)
        idleUntil { offlineList.adapter != null }
        assertEquals(5, offlineList.adapter.count)
    }

    @Test
    fun `the list shows locks, filters by search, opens an accessible eGuide and logs in for a locked one`() {
        val list = showAllEGuides()
        val activity = list.context as EGuideListActivity
        // compoundDrawables[2] is the row's right-hand drawable, and the resource it was made from
        // shows the lock state.
        fun accessIcon(position: Int) = shadowOf((list.adapter.getView(position, null, list) as TextView).compoundDrawables[2]).createdFromResId
        assertEquals(R.drawable.ic_locked, accessIcon(4))

        // The filtered result keeps Heart Guide's group header with it, giving two rows.
        activity.findViewById<EditText>(R.id.search).setText("cardio")
        idleUntil { list.adapter.count == 2 }
        assertEquals(listOf("Hospitals", "Heart Guide"), rows(list))

        clickItem(list, 1)
        val home = nextStartedActivity()!!
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertEquals("heart-guide", home.getStringExtra(BaseActivity.EXTRA_EGUIDE_SLUG))
        // Tapping an accessible eGuide also makes it the selected eGuide in eGuideManager.
        assertEquals("heart-guide", app.eGuideManager.getSelectedEGuideSlug())

        activity.findViewById<EditText>(R.id.search).setText("")
        idleUntil { list.adapter.count == 5 }
        // Clearing the search brings all five rows back, and row 4, residents-handbook, is locked,
        // so the tap starts login for it.
        clickItem(list, 4)
        val login = nextStartedActivity()!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals("residents-handbook", login.getStringExtra(BaseActivity.EXTRA_EGUIDE_SLUG))

        // The two open eGuides become launcher shortcuts.
        idleUntil { app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.size == 2 }
    }

    @Test
    fun `an eGuide the account was given shows unlocked and opens`() {
        // With residents-handbook in the login response, row 4 shows unlocked and the tap opens
        // its home instead of login.
        app.accountManager.setUserLoggedIn(LoginResponse("editor", "k3y-editor", setOf("residents-handbook")))
        val list = showAllEGuides()
        val row = list.adapter.getView(4, null, list) as TextView
        assertEquals(R.drawable.ic_unlocked, shadowOf(row.compoundDrawables[2]).createdFromResId)
        clickItem(list, 4)
        assertEquals(HomeActivity::class.java.name, nextStartedActivity()!!.component!!.className)
    }
}
