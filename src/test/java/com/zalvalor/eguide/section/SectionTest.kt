/*
 * Exercises SectionActivity on heart-guide sections: the coloured header, the HTML text in a
 * WebView list header, sub-section rows, in-section search, up navigation, the JavaScript bridge
 * for images and tables, link routing and bookmarks. section() launches by slug and waits for the
 * list adapter, and webView() finds the WebView among the list's header views. Robolectric's
 * WebView neither renders nor navigates, so the tests read the data last loaded into its shadow
 * and call the WebViewClient and the JavaScript interface directly.
 */
package com.zalvalor.eguide.section

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.SearchView
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.zalvalor.eguide.AppDriver.app
import com.zalvalor.eguide.AppDriver.awaitStarted
import com.zalvalor.eguide.AppDriver.backend
import com.zalvalor.eguide.AppDriver.clickItem
import com.zalvalor.eguide.AppDriver.idleUntil
import com.zalvalor.eguide.AppDriver.launch
import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.R
import com.zalvalor.eguide.TableActivity
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.bookmarks.BookmarksActivity
import com.zalvalor.eguide.images.ImageActivity
import com.zalvalor.eguide.onWorker
import com.zalvalor.eguide.optionsMenu
import com.zalvalor.eguide.search.SearchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SectionTest : AppTest() {

    private fun section(slug: String): SectionActivity {
        val activity = launch<SectionActivity>(SectionActivity.createIntent(app, "heart-guide", slug))
        idleUntil { activity.findViewById<ListView>(R.id.list).adapter != null }
        return activity
    }

    /**
     * Builds each header view and returns the first one that contains R.id.web. firstNotNullOf
     * throws if none does.
     */
    private fun SectionActivity.webView() = findViewById<ListView>(R.id.list).let { list ->
        (0 until list.headerViewsCount).map { list.adapter.getView(it, null, list) }.firstNotNullOf { it.findViewById<WebView>(R.id.web) }
    }

    @Test
    fun `a section shows its coloured header, its text and its sub-sections, and searches within itself`() {
        val activity = section("cardiology")
        val list = activity.findViewById<ListView>(R.id.list)
        // Position 0 is the title header, filled with the section colour.
        val header = list.adapter.getView(0, null, list) as TextView
        assertEquals("Cardiology", header.text.toString())
        assertEquals(0xFFC62828.toInt(), (header.background as ColorDrawable).color)
        // The header's left drawable is set after the view is built, so the test waits for it.
        idleUntil { header.compoundDrawables[0] != null }

        val webView = activity.webView()
        val page = shadowOf(webView).lastLoadDataWithBaseURL
        // The text shows once the web view has loaded it; Robolectric's web view loads nothing, so
        // the test reports the page as finished.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.content).visibility)
        shadowOf(webView).webViewClient.onPageFinished(webView, page.baseUrl)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.content).visibility)
        // The page is loaded with the backend base URL, so its relative links and assets resolve
        // against the backend.
        assertEquals(backend.baseUrl, page.baseUrl)
        assertTrue("Overview of cardiac care." in page.data)
        assertTrue("section.js" in page.data && "section.css" in page.data)

        // The rows after the headers are the child Section items, in order.
        val subSections = (list.headerViewsCount until list.adapter.count).map { list.adapter.getItem(it) as Section }
        assertEquals(listOf("Arrhythmia", "Heart failure"), subSections.map { it.name })
        val row = list.adapter.getView(list.headerViewsCount, null, list).findViewById<TextView>(R.id.text)
        // Sub-section rows take the parent section's colour on their text.
        assertEquals(0xFFC62828.toInt(), row.currentTextColor)

        val menu = activity.optionsMenu()
        (menu.findItem(R.id.menu_search).actionView as SearchView).setQuery("ecg", true)
        val search = awaitStarted()
        assertEquals(SearchActivity::class.java.name, search.component!!.className)
        assertEquals("cardiology", search.getStringExtra(SearchActivity.EXTRA_ROOT_SECTION_SLUG))
    }

    @Test
    fun `a tapped sub-section opens, and up goes to its parent`() {
        val activity = section("arrhythmia")
        val list = activity.findViewById<ListView>(R.id.list)
        // The first row after the headers is the first sub-section.
        clickItem(list, list.headerViewsCount)
        assertEquals("atrial-fibrillation", awaitStarted().getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))

        // Robolectric does not carry out navigateUpTo; the up branch shows in its back animation.
        val child = section("atrial-fibrillation")
        assertTrue(child.onOptionsItemSelected(child.optionsMenu().add(0, android.R.id.home, 0, "Up")))
        // Atrial fibrillation has a parent, so up plays slide_in_left. Medication is a top-level
        // section, so no transition is set and the shadow reports -1.
        assertEquals(R.anim.slide_in_left, shadowOf(child).pendingTransitionEnterAnimationResourceId)
        val top = section("medication")
        top.onOptionsItemSelected(top.optionsMenu().add(0, android.R.id.home, 0, "Up"))
        assertEquals(-1, shadowOf(top).pendingTransitionEnterAnimationResourceId)

        // A section this user may not see has no parents to go up to.
        val hidden = launch<SectionActivity>(SectionActivity.createIntent(app, "heart-guide", "staff-protocols"))
        // A section the user may not see shows a dialog instead of its content.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        hidden.onOptionsItemSelected(hidden.optionsMenu().add(0, android.R.id.home, 0, "Up"))
        assertEquals(-1, shadowOf(hidden).pendingTransitionEnterAnimationResourceId)
    }

    @Test
    fun `images and tables in the text open their own screens`() {
        val activity = section("arrhythmia")
        // The bridge is registered under the name "app", which is how the page scripts call it.
        val bridge = shadowOf(activity.webView()).getJavascriptInterface("app") as JavaScriptListener

        // A backend image URL opens ImageActivity, which loads the picture itself, hence the wait.
        bridge.onImageClicked("${backend.baseUrl}/media/images/ecg.png")
        val image = launch<ImageActivity>(awaitStarted())
        idleUntil { image.findViewById<ImageView>(R.id.img).drawable != null }

        bridge.onImageClicked("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAYAAACp8Z5+AAAAEklEQVR4nGP438/wHxkzkC4AAHCnKNFq8i/VAAAAAElFTkSuQmCC")
        // An inline data URI needs no download, so the drawable is already set when checked.
        val inline = launch<ImageActivity>(awaitStarted())
        assertNotNull(inline.findViewById<ImageView>(R.id.img).drawable)

        // The table's HTML and its caption are passed on, and the caption becomes TableActivity's
        // title.
        bridge.onTableClicked("<table><tr><td>Amiodarone</td></tr></table>", "Doses")
        val table = launch<TableActivity>(awaitStarted())
        assertEquals("Doses", table.title)
        assertTrue("Amiodarone" in shadowOf(table.findViewById<WebView>(R.id.web)).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun `links are routed by kind`() {
        val activity = section("arrhythmia")
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient

        fun open(url: String): Intent {
            // Each kind of URL is handled by the app, so shouldOverrideUrlLoading returns true and
            // the WebView does not navigate.
            assertTrue(client.shouldOverrideUrlLoading(webView, url))
            return awaitStarted()
        }
        // The newtab: prefix is removed and the rest opens as the data of an external intent. A
        // PDF link also opens externally.
        assertEquals("https://guidelines.example/af", open("newtab:https://guidelines.example/af").dataString)
        assertEquals("https://guidelines.example/af-summary.pdf", open("https://guidelines.example/af-summary.pdf").dataString)
        // mailto becomes ACTION_SEND, with the subject taken from the query string.
        val mail = open("mailto:cardio@city-hospital.example?subject=Arrhythmia")
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("Arrhythmia", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("atrial-fibrillation", open("section://atrial-fibrillation").getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))
        assertEquals(Intent.ACTION_VIEW, open("https://city-hospital.example/ward").action)
    }

    @Test
    fun `a section is bookmarked, listed, opened and removed`() {
        val activity = section("heart-failure")
        activity.onOptionsItemSelected(activity.optionsMenu().findItem(R.id.menu_bookmark_add))
        // Once the bookmark is added, the add item is hidden.
        assertFalse(activity.optionsMenu().findItem(R.id.menu_bookmark_add).isVisible)
        val dao = app.database.getBookmarkDao()
        // The bookmark is saved in the background, so the count is polled through onWorker until
        // one bookmark shows.
        idleUntil { onWorker { dao.getBookmarks("heart-guide").size } == 1 }

        val bookmarks = launch<BookmarksActivity>(BookmarksActivity.createIntent(app, "heart-guide"))
        val list = bookmarks.findViewById<ListView>(R.id.list)
        idleUntil { list.adapter?.count == 1 }
        assertEquals("Heart failure", list.adapter.getItem(0).toString())
        clickItem(list, 0)
        assertEquals("heart-failure", awaitStarted().getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))

        val again = section("heart-failure")
        // Removing acts on the loaded bookmark, so the test waits until the activity has found it.
        idleUntil { again.bookmark != null }
        again.onOptionsItemSelected(again.optionsMenu().findItem(R.id.menu_bookmark_remove))
        idleUntil { onWorker { dao.getBookmarks("heart-guide").size } == 0 }
        val emptied = launch<BookmarksActivity>(BookmarksActivity.createIntent(app, "heart-guide"))
        val emptyList = emptied.findViewById<ListView>(R.id.list)
        idleUntil { emptyList.adapter?.count == 0 }
    }
}
