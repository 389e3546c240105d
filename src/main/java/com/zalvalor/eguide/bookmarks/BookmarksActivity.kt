/*
 * Shows one e-guide's bookmarks as a plain list and reloads them on every resume. Tapping a row
 * opens that bookmark's section with a clip-reveal animation. onCreate sets up the list and its
 * empty placeholder. The resume hook starts the query, and the callback fills the adapter.
 * createIntent is how callers pass the e-guide slug in.
 */
package com.zalvalor.eguide.bookmarks

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.db.entities.Bookmark
import com.zalvalor.eguide.section.SectionActivity

class BookmarksActivity : BaseActivity(), AdapterView.OnItemClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_list_bottom_nav)

        val listView = findViewById<ListView>(R.id.list)
        listView.onItemClickListener = this
        val emptyView = findViewById<TextView>(R.id.empty)
        emptyView.text = getString(R.string.no_bookmarks)
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.img_bookmarks, 0, 0)
        // ListView shows this text and image by itself whenever the adapter is empty or not set
        // yet.
        listView.emptyView = emptyView



        // The loaded content is used only to style the action bar.
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, null) { eGuideContent, _ ->
            applyActionbarStyle(eGuideContent, null, false)
        }

    }

    override fun onPostResume() {
        super.onPostResume()
        val listView = findViewById<ListView>(R.id.list)
        // Reloading here, and not only in onCreate, makes bookmarks added or removed on another
        // screen appear when the user comes back.
        loadBookmarks(eGuideSlug, listView)
    }

    fun loadBookmarks(eGuideSlug: String, listView: ListView) {
        setProgressVisible(true)
        megApplication.bookmarks.getBookmarks(eGuideSlug) { result ->
            if (!isFinishing) {
                // ArrayAdapter uses each Bookmark's toString() as the row text.
                listView.adapter = ArrayAdapter<Bookmark>(this,
                        android.R.layout.simple_list_item_1,
                        result)
                setProgressVisible(false)
            }
        }
    }


    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val bookmark = parent.getItemAtPosition(position) as Bookmark

        val intent = SectionActivity.createIntent(this,
                bookmark.eGuideSlug,
                bookmark.sectionSlug)

        // The reveal starts at the list's top-left corner and has the tapped row's width and
        // height.
        startActivity(intent,
                ActivityOptionsCompat.makeClipRevealAnimation(parent, 0, 0, view.width, view.height)
                        .toBundle())
    }

    companion object {
        fun createIntent(context: Context, eGuideSlug: String): Intent {
            return Intent(context, BookmarksActivity::class.java).putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
        }
    }
}
