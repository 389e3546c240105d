/*
 * Shows one information entry's text in a WebView, taking it either from a SimpleInformation
 * carried in the intent or by looking up a slug in the asynchronously loaded guide. The two
 * createIntent factories build these two intent shapes, and onCreate picks its path by checking
 * which extra is present. With the object, the text appears at once and the guide is loaded only
 * for action bar styling. With a slug, a progress indicator shows until the guide loads, and an
 * unknown slug ends in a toast and finish().
 */
package com.zalvalor.eguide.information

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.Toast
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.utils.loadSectionContent
import java.util.NoSuchElementException

class InformationDetailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        // Intents from the slug-based createIntent lack this extra, so they take the else branch.
        if (intent.hasExtra(EXTRA_INFORMATION)) {
            val information = intent.getParcelableExtra(EXTRA_INFORMATION) as SimpleInformation
            title = information.name
            loadContent(information.text)
            megApplication.eGuideLoader.loadEGuideAsync(intent.getStringExtra(EXTRA_EGUIDE_SLUG), this) { eGuide, _ ->
                applyActionbarStyle(eGuide, this, false)
            }
        } else {
            setProgressVisible(true, R.id.web)
            val informationSlug = intent.getStringExtra(EXTRA_INFORMATION_SLUG)
            megApplication.eGuideLoader.loadEGuideAsync(intent.getStringExtra(EXTRA_EGUIDE_SLUG), this) { eGuide, _ ->
                try {
                    // A NoSuchElementException from this lookup is caught below, so an unknown
                    // slug closes the screen instead of leaving it empty.
                    val information = eGuide.getInformation(informationSlug)
                    title = information.name
                    loadContent(information.text)
                    // The progress indicator is hidden only after content is loaded; on failure
                    // the activity finishes instead.
                    setProgressVisible(false, R.id.web)
                    applyActionbarStyle(eGuide, this, false)
                } catch (e: NoSuchElementException) {
                    Toast.makeText(this, getString(R.string.information_not_found, informationSlug), Toast.LENGTH_LONG)
                            .show()
                    finish()
                }
            }
        }
    }

    /**
     * Both branches of onCreate route the text through here into the WebView with id web.
     */
    fun loadContent(content: String) {
        findViewById<WebView>(R.id.web).loadSectionContent(content)
    }

    companion object {

        const val EXTRA_INFORMATION = "information"

        const val EXTRA_INFORMATION_SLUG = "information-slug"

        /**
         * Passes the whole object as a Parcelable, so the detail screen needs no lookup to show
         * the text.
         */
        fun createIntent(context: Context, eGuideSlug: String, information: SimpleInformation): Intent {
            return Intent(context, InformationDetailActivity::class.java).putExtra(EXTRA_INFORMATION, information)
                    .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
        }

        /**
         * Passes only slugs, so the detail screen must load the guide and resolve the entry
         * itself.
         */
        fun createIntent(context: Context, eGuideSlug: String, informationSlug: String): Intent {
            return Intent(context, InformationDetailActivity::class.java).putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
                    .putExtra(EXTRA_INFORMATION_SLUG, informationSlug)
        }
    }
}
