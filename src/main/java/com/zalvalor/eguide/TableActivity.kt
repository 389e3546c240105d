/*
 * Shows one table's markup in a web view set up to zoom out. The slug, markup, heading and section
 * name all arrive as extras from createIntent. The progress indicator over the web view is shown
 * before loading and hidden by the callback passed to setUp.
 */
package com.zalvalor.eguide

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView

import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.utils.loadTableContent
import com.zalvalor.eguide.utils.setUp

/**
 * Shows one table of a section's text on its own, zoomed out to fit.
 */
class TableActivity : BaseActivity() {

    companion object {
        const val EXTRA_TABLE_NAME = "table-name"
        const val EXTRA_TABLE_HTML = "table-html"
        const val EXTRA_SECTION_NAME = "section-name"

        /**
         * tableHeading and section may be null, and the null extras read back as null in onCreate;
         * with both null, the title is null.
         */
        fun createIntent(context: Context, eGuideSlug: String, tableHtml: String, tableHeading: String?, section: Section?): Intent =
                Intent(context, TableActivity::class.java)
                        .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
                        .putExtra(EXTRA_TABLE_HTML, tableHtml)
                        .putExtra(EXTRA_TABLE_NAME, tableHeading)
                        .putExtra(EXTRA_SECTION_NAME, section?.name)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        // A table without a heading is titled after its section.
        title = intent.getStringExtra(EXTRA_TABLE_NAME) ?: intent.getStringExtra(EXTRA_SECTION_NAME)

        val webView = findViewById<WebView>(R.id.web)
        setProgressVisible(true, R.id.web)
        webView.setUp(eGuideSlug, zoomOut = true) { setProgressVisible(false, R.id.web) }
        webView.loadTableContent(intent.getStringExtra(EXTRA_TABLE_HTML))
    }
}
