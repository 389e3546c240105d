/*
 * Shows the results of a text search over an e-guide, either across all its sections or first
 * within one root section when a slug is supplied. onCreate loads the e-guide asynchronously, and
 * once it arrives it styles the action bar and starts a search. search binds a fresh ResultAdapter
 * and lets a SearchTask stream matches into it. Tapping a row opens that result's section.
 */
package com.zalvalor.eguide.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.section.SectionActivity

class SearchActivity : BaseActivity(), AdapterView.OnItemClickListener {
    companion object {
        const val EXTRA_QUERY = "query"
        const val EXTRA_ROOT_SECTION_SLUG = "root-section-slug"

        fun createIntent(context: Context, eGuideSlug: String, searchQuery: String, rootSectionSlug: String? = null) =
                Intent(context, SearchActivity::class.java)
                        .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
                        .putExtra(EXTRA_QUERY, searchQuery)
                        .putExtra(EXTRA_ROOT_SECTION_SLUG, rootSectionSlug)
    }

    /**
     * Trimmed once, on first access, and requires the query extra to be present.
     */
    val searchQuery: String by lazy { intent.getStringExtra(EXTRA_QUERY).trim() }
    var sectionSlug: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)

        // A null slug means the whole e-guide is searched straight away.
        sectionSlug = intent.getStringExtra(EXTRA_ROOT_SECTION_SLUG)

        setProgressVisible(true)
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, this) { eGuide, meta ->
            applyActionbarStyle(eGuide, this, false)
            supportActionBar?.let {
                it.title = eGuide.name
                it.subtitle = getString(R.string.searching_query, searchQuery)
            }

            val searchEGuide = {
                search(eGuide, meta.userLevel, eGuide.sections)
            }

            // Searches one section and keeps an indefinite Snackbar showing. Its action widens the
            // search: it re-shows progress, and the new search replaces the list with a fresh
            // adapter.
            val showSnackbarForSection = { section: Section ->
                search(eGuide, meta.userLevel, arrayOf(section))
                Snackbar.make(findViewById<View>(R.id.list), R.string.searchin_in_section, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.search_all_sections) {
                            setProgressVisible(true)
                            searchEGuide()
                        }
                        .show()
            }

            sectionSlug?.let {
                val sections = eGuide.getSectionMap(meta.userLevel)
                // A slug absent from the map built for meta.userLevel ends in an error dialog
                // whose OK closes the activity, and no search runs.
                if (!sections.containsKey(this.sectionSlug)) {
                    AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage(getString(R.string.section_not_found, this.sectionSlug))
                            .setPositiveButton(android.R.string.ok) { _, _ ->
                                finish()
                            }
                            .show()
                } else {
                    showSnackbarForSection(sections[sectionSlug!!]!!)
                }
            } ?: searchEGuide()
        }
    }

    fun search(eGuide: EGuideContent, userLevel: Int, sections: Array<Section>) {
        val listView = findViewById<ListView>(R.id.list)
        // A new adapter is made on each call, so a later search never mixes its rows with an
        // earlier one's.
        val adapter = ResultAdapter(this)
        // The empty view of an earlier search without matches is detached until this one ends.
        listView.emptyView?.visibility = View.GONE
        listView.emptyView = null
        listView.adapter = adapter
        listView.onItemClickListener = this

        SearchTask(eGuide, userLevel, searchQuery, {
            // onMatch
            adapter.add(it)
            // Progress is hidden at the first match, so a search with results ends with it already
            // hidden.
            setProgressVisible(false)
        }, {
            // onFinish
            if (adapter.isEmpty) {
                // The empty view is attached only after a search finishes with no matches, so the
                // no-results text never shows while matches may still arrive.
                val empty = findViewById<TextView>(R.id.empty)
                listView.emptyView = empty

                empty.text = getString(R.string.search_no_results, searchQuery)
                // Puts the search image in the top slot, above the text.
                empty.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_search, 0, 0)

                setProgressVisible(false)
            }
        }).execute(*sections)
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val searchResult = parent.getItemAtPosition(position) as SearchResult
        // Opens the hit's section with the query, and the clip-reveal animation grows from the
        // tapped row's own bounds.
        startActivity(SectionActivity.createIntent(this, eGuideSlug, searchResult.section.slug, searchQuery),
                ActivityOptionsCompat.makeClipRevealAnimation(view, 0, 0, view.width, view.height).toBundle())
    }
}
