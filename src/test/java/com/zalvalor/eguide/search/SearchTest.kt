/*
 * Runs SearchActivity over the heart-guide eGuide and reads the SearchResult items from its list.
 * search() can limit the query to a root section. The tests wait for the asynchronous result
 * count, then check names, path strings, highlighted snippets and the intent a tap starts.
 */
package com.zalvalor.eguide.search

import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.zalvalor.eguide.AppDriver.app
import com.zalvalor.eguide.AppDriver.clickItem
import com.zalvalor.eguide.AppDriver.idleUntil
import com.zalvalor.eguide.AppDriver.launch
import com.zalvalor.eguide.AppDriver.nextStartedActivity
import com.zalvalor.eguide.AppTest
import com.zalvalor.eguide.R
import com.zalvalor.eguide.section.SectionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchTest : AppTest() {

    private fun search(query: String, rootSection: String? = null): SearchActivity =
            launch(SearchActivity.createIntent(app, "heart-guide", query, rootSection))

    private fun ListView.results() = (0 until adapter.count).map { adapter.getItem(it) as SearchResult }

    @Test
    fun `a search over the eGuide finds sections by text and name, highlighted, and opens a result`() {
        val activity = search("rhythm")
        val list = activity.findViewById<ListView>(R.id.list)
        idleUntil { list.adapter?.count == 2 }
        val results = list.results()
        // Two sections match "rhythm", and they come back in this order.
        assertEquals(listOf("Arrhythmia", "Atrial fibrillation"), results.map { it.section.name })
        // pathString joins the ancestor names and the section name with " > ".
        assertEquals("Cardiology > Arrhythmia", results[0].pathString)
        val snippet = results[0].snippet as Spanned
        val highlight = snippet.getSpans(0, snippet.length, BackgroundColorSpan::class.java).single()
        // The highlight covers "Rhythm" in the snippet's own case although the query was lower
        // case, so matching ignores case.
        assertEquals("Rhythm", snippet.subSequence(snippet.getSpanStart(highlight), snippet.getSpanEnd(highlight)).toString())

        clickItem(list, 1)
        val opened = nextStartedActivity()!!
        assertEquals("atrial-fibrillation", opened.getStringExtra(SectionActivity.EXTRA_SECTION_SLUG))
        // The query is passed on to the opened section as an extra.
        assertEquals("rhythm", opened.getStringExtra(SectionActivity.EXTRA_SEARCH_QUERY))

        // Text between two HTML comments is searched.
        val between = search("oedema").findViewById<ListView>(R.id.list)
        idleUntil { between.adapter?.count == 1 }
        assertEquals("Heart failure", between.results().single().section.name)
    }

    @Test
    fun `a search in one section can be widened from its snackbar`() {
        // Limited to medication, the search finds nothing, and a snackbar offers to widen it.
        val activity = search("rhythm", "medication")
        val empty = activity.findViewById<TextView>(R.id.empty)
        idleUntil { empty.text.toString() == "No results for \"rhythm\"" }

        activity.findViewById<View>(android.support.design.R.id.snackbar_action).performClick()
        val list = activity.findViewById<ListView>(R.id.list)
        // The snackbar action reruns the search without the root section, which gives the same two
        // results as the whole-eGuide search.
        idleUntil { list.adapter.count == 2 }
    }

    @Test
    fun `sections above the user's level are not searched`() {
        // The only matches for this term lie in sections above the user's level, so the search
        // shows the empty text.
        val activity = search("escalation")
        idleUntil { activity.findViewById<TextView>(R.id.empty).text.startsWith("No results") }
        assertTrue(activity.findViewById<ListView>(R.id.list).adapter.isEmpty)
    }
}
