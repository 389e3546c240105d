/*
 * Shows one section of an eGuide as a list: a title header with the section's colour and icon, an
 * optional web view with the section's text, and rows for its sub-sections, each of which opens
 * another instance of this screen. onCreate starts an asynchronous eGuide load, finds the section
 * by the slug in the launch intent for the user's level, and then onSectionLoaded builds the
 * headers and the adapter. Bookmark state is looked up separately into `bookmark`, and every
 * change to it calls invalidateOptionsMenu so that onPrepareOptionsMenu can switch between the add
 * and remove items. Up navigation goes to the nearest parent section, and a submitted search opens
 * SearchActivity limited to this section.
 */
package com.zalvalor.eguide.section

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.app.NavUtils
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.AnalyticsTracker
import com.zalvalor.eguide.analytics.trackEvent
import com.zalvalor.eguide.api.DRAWABLE_LEFT
import com.zalvalor.eguide.api.prependBaseUrl
import com.zalvalor.eguide.api.setNetworkCompoundDrawable
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.db.entities.Bookmark
import com.zalvalor.eguide.search.SearchActivity
import com.zalvalor.eguide.utils.ErrorHandler
import com.zalvalor.eguide.utils.addSimpleBreadcrumb
import com.zalvalor.eguide.utils.loadSectionContent
import com.zalvalor.eguide.utils.setUp

class SectionActivity : BaseActivity(),
        AdapterView.OnItemClickListener {

    /**
     * Assigned only inside the load callback, so reading it earlier throws; the home handler
     * checks isInitialized and the bookmark-add handler catches the exception for this reason.
     */
    lateinit var eGuide: EGuideContent
    lateinit var section: Section

    /**
     * Read once, on first access, from the extra that createIntent stores; later reads reuse that
     * value.
     */
    val sectionSlug: String
            by lazy { intent.getStringExtra(EXTRA_SECTION_SLUG) }

    /**
     * Null means no bookmark has been found or made for this section; the options menu shows the
     * add or the remove item based on this.
     */
    var bookmark: Bookmark? = null

    override fun onItemClick(parent: AdapterView<*>,
                             view: View,
                             position: Int,
                             id: Long) {
        // Positions include the header views, so the item is looked up through the list; the title
        // and web view headers are added without data, so they are not Sections and clicks on them
        // do nothing.
        val adapterItem = parent.getItemAtPosition(position)

        // Only navigate to another section if clicked on sub-section item
        if (adapterItem is Section) {
            // The forward slide is the mirror of the transition used in onBackPressed and for up
            // navigation.
            startActivity(
                createIntent(this, eGuideSlug, adapterItem.slug),
                ActivityOptionsCompat
                        .makeCustomAnimation(this,
                                             R.anim.slide_in_right,
                                             R.anim.slide_out_left)
                        .toBundle()
            )
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // Called after super so that the reversed slide replaces the default finishing animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_list_bottom_nav)

        addSimpleBreadcrumb("Section activity open",
                            mapOf("eGuideSlug"  to eGuideSlug,
                                  "sectionSlug" to sectionSlug))

        val list = findViewById<ListView>(R.id.list)
        list.onItemClickListener = this

        // The progress indicator stays visible until the web view reports that it is done, or
        // until onSectionLoaded finds that the section has no text.
        setProgressVisible(true)
        val eGuideLoader = megApplication.eGuideLoader
        val errorHandler = ErrorHandler(this@SectionActivity)

        eGuideLoader.loadEGuideAsync(eGuideSlug,
                                     errorHandler) { eGuide, meta ->
            this.eGuide = eGuide

            applyActionbarStyle(this.eGuide)

            // The map depends on the user's level, so a slug that exists only at another level is
            // treated as not found.
            val sectionMap = eGuide.getSectionMap(meta.userLevel)
            val section = sectionMap[this.sectionSlug]

            if (section == null) {
                // The dialog's OK button finishes the activity, and no list content is ever set up
                // for a missing section.
                AlertDialog.Builder(this@SectionActivity)
                    .setTitle(R.string.error)
                    .setMessage(getString(R.string.section_not_found, this.sectionSlug))
                    .setPositiveButton(android.R.string.ok, { _, _ -> finish() })
                    .show()
            } else {
                this.section = section
                onSectionLoaded(eGuide, section)
            }
        }

        // The bookmark lookup needs only the slugs, so it runs alongside the eGuide load and does
        // not wait for it.
        updateBookmarkButton()
    }

    @SuppressLint("StaticFieldLeak")
    fun updateBookmarkButton() {
        // The callback receives the stored bookmark or null; invalidating the menu makes
        // onPrepareOptionsMenu run again with the new value.
        megApplication.bookmarks.getBookmark(eGuideSlug, sectionSlug) {
            bookmark = it
            invalidateOptionsMenu()
        }
    }

    fun onSectionLoaded(eGuide: EGuideContent, section: Section) {
        val listView = findViewById<ListView>(R.id.list)
        val inflater = LayoutInflater.from(this)

        // Setup header with title
        run {
            // Inflated against the ListView without attaching it, so it gets list layout params;
            // addHeaderView adds it to the list later.
            val header = inflater.inflate(R.layout.header_section, listView, false)!!
            val title = header.findViewById<TextView>(R.id.text)
            title.text = section.name

            // With no section colour, the title keeps the background from its layout. The same
            // colour is also passed to the web content and used as the adapter's tint.
            val color = eGuide.findSectionColor(section)
            if (color != null) {
                title.background = ColorDrawable(color)
            }

            val sectionIcon = eGuide.findSectionIcon(section)
            if (sectionIcon != null) {
                // A section icon without an icon path gets no drawable; otherwise the path is
                // turned into a full URL first.
                val iconUrl = sectionIcon.icon?.prependBaseUrl()
                if (iconUrl != null) {
                    // Fetched through the shared Volley image loader and drawn to the left of the
                    // title at the small section-icon size.
                    title.setNetworkCompoundDrawable(
                        megApplication.volley.imageLoader,
                        iconUrl,
                        DRAWABLE_LEFT,
                        title.resources.getDimensionPixelSize(R.dimen.section_icon_size_small)
                    )
                }
            }

            // Both headers are added before the adapter is set at the end of this method, and
            // older ListView versions require that order.
            listView.addHeaderView(header)
        }

        // Setup web view with section text
        if (section.text.isNotBlank()) {
            val webContainer = inflater.inflate(R.layout.web_view, listView, false)!!
            val webView = webContainer.findViewById<WebView>(R.id.web)

            // setupWebView reads the `section` field, so it depends on that field being assigned
            // before onSectionLoaded is called.
            setupWebView(webView)

            webView.loadSectionContent(section.text, eGuide.findSectionColor(section))

            // In case this activity was launched from search. Auto-highlights any matches
            intent.getStringExtra(EXTRA_SEARCH_QUERY)?.let { webView.findAllAsync(it) }

            // Added after the title header, so the section text appears below the title and above
            // the sub-section rows.
            listView.addHeaderView(webContainer)
        } else {
            // handled normally in setupWebView otherwise
            setProgressVisible(false)
        }

        // Setup sub-section list
        listView.adapter = SubSectionAdapter(
                context         = this,
                sections        = section.subSections,
                tintColor       = eGuide.findSectionColor(section)
        )
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(webView: WebView) {
        // The completion callback is the only point where the progress indicator is hidden for
        // sections that have text.
        webView.setUp(eGuideSlug, section) {
            setProgressVisible(false)
        }
    }

    // region Action bar -----------------------------------------------------------------------------------------------

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        menuInflater.inflate(R.menu.section, menu)

        // Setup search bar
        val menuSearch = menu.findItem(R.id.menu_search)
        // The cast depends on the menu resource giving this item a SearchView as its action view.
        val searchView = menuSearch.actionView as SearchView
        searchView.queryHint = getString(R.string.hint_search_section)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                trackEvent(AnalyticsTracker.CATEGORY_UI_ACTION, AnalyticsTracker.ACTION_SEARCH, query)

                // Passing sectionSlug limits the search to this section; returning true tells the
                // SearchView that the submit has been handled.
                val intent = SearchActivity.createIntent(this@SectionActivity, eGuideSlug, query, sectionSlug)
                startActivity(intent)

                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Returning false leaves typing to the SearchView's default handling, so nothing
                // is searched until the query is submitted.
                return false
            }
        })

        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val isBookmarked = bookmark != null

        val menuBookmarkAdd = menu.findItem(R.id.menu_bookmark_add)
        // Adding is always enabled; the add and remove items are never visible at the same time.
        menuBookmarkAdd.isEnabled = true
        menuBookmarkAdd.isVisible = !isBookmarked

        val menuBookmarkRemove = menu.findItem(R.id.menu_bookmark_remove)
        menuBookmarkRemove.isVisible = isBookmarked

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        item.title?.let { trackEvent(AnalyticsTracker.CATEGORY_UI_ACTION, AnalyticsTracker.ACTION_MENUITEM_CLICK, it) }

        return when (item.itemId) {
            android.R.id.home -> {
                // Get the closest parent section in the list of parents, once the section has loaded
                val prevSectionSlug = if (this::section.isInitialized) eGuide.getSectionParents(section, false).lastOrNull() else null

                // If there is a parent section, navigate to it
                if (prevSectionSlug != null) {
                    // The search query is passed on so the parent section also highlights matches,
                    // and the parent is the last entry from getSectionParents.
                    val upIntent = createIntent(
                        context     = this,
                        eGuideSlug  = eGuideSlug,
                        sectionSlug  = prevSectionSlug.slug,
                        searchQuery = intent.getStringExtra(EXTRA_SEARCH_QUERY)
                    )

                    // Finishes this activity and returns to the parent section's screen, opening a
                    // new one if needed.
                    NavUtils.navigateUpTo(this, upIntent)

                    // Then override default "up" animation and use the animation for "back" instead
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                    return true
                }

                // With no parent section, or none loaded, the default home handling applies.
                super.onOptionsItemSelected(item)
            }

            R.id.menu_bookmark_add -> {
                // addBookmark returns the new bookmark directly, so the menu can switch to the
                // remove item straight away.
                try {
                    // If section is not bookmarked, add it
                    // lateinit var will throw an exception if eGuide is uninitialized
                    bookmark = megApplication
                                .bookmarks
                                .addBookmark(eGuide, section)
                    invalidateOptionsMenu()
                } catch (exception: UninitializedPropertyAccessException) {
                    // If the section has not loaded yet, nothing is added and the menu stays as it
                    // was.
                    exception.printStackTrace()
                }
                true
            }

            R.id.menu_bookmark_remove -> {
                // If section is bookmarked, remove it
                val bkmk = bookmark
                // Removal only happens when a bookmark is known; the menu is refreshed in either
                // case.
                if (bkmk != null) {
                    megApplication
                            .bookmarks
                            .removeBookmark(bkmk)
                    bookmark = null
                }

                invalidateOptionsMenu()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    // endregion

    // region Static Members -------------------------------------------------------------------------------------------

    companion object {
        /**
         * Extra keys that createIntent writes and this activity reads back: the section slug and
         * the optional search query to highlight.
         */
        const val EXTRA_SECTION_SLUG    = "section-slug"
        const val EXTRA_SEARCH_QUERY    = "search-query"

        /**
         * When searchQuery is null the extra holds null, so the section opens with no
         * highlighting.
         */
        fun createIntent(context: Context, eGuideSlug: String, sectionSlug: String, searchQuery: String? = null): Intent {
            return Intent(context, SectionActivity::class.java)
                    .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
                    .putExtra(EXTRA_SECTION_SLUG, sectionSlug)
                    .putExtra(EXTRA_SEARCH_QUERY, searchQuery)
        }
    }

    // endregion

}
