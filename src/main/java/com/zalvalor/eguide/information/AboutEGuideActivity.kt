/*
 * Shows information about one eGuide in two steps: the eGuide content and meta are loaded first,
 * then a second request fetches the eGuide record for its institution. Either result of that
 * request ends in displayInformation, which fills in the name, an optional institution logo and
 * the about text.
 */
package com.zalvalor.eguide.information

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.android.volley.Request
import com.android.volley.Response
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.ApiConstants
import com.zalvalor.eguide.api.DRAWABLE_TOP
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.EGuideMeta
import com.zalvalor.eguide.api.models.Institution
import com.zalvalor.eguide.api.prependBaseUrl
import com.zalvalor.eguide.api.requests.GsonRequest
import com.zalvalor.eguide.api.setNetworkCompoundDrawable
import com.zalvalor.eguide.utils.ErrorHandler

class AboutEGuideActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context, eGuideSlug: String): Intent =
                Intent(context, AboutEGuideActivity::class.java).putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        loadInformation()
    }

    fun loadInformation() {
        // Both callbacks of the second request hide this progress again.
        setProgressVisible(true)
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, ErrorHandler(this)) { eGuideContent, meta ->
            // Without the full eGuide the information is shown without an institution
            val errorListener = Response.ErrorListener {
                displayInformation(eGuideContent, meta, null)
                setProgressVisible(false)
            }
            // The record URL is the list URL with the content id appended, so id 7 gives
            // EGUIDE_LIST_URL followed by 7.
            sendRequest(GsonRequest(Request.Method.GET, "${ApiConstants.EGUIDE_LIST_URL}${eGuideContent.id}", errorListener, { displayInformation(eGuideContent, meta, it.institution); setProgressVisible(false) }, EGuide::class, megApplication.accountManager))
        }
    }

    fun displayInformation(eGuideContent: EGuideContent, eGuideMeta: EGuideMeta, institution: Institution?) {
        applyActionbarStyle(eGuideContent, this, false)
        title = getString(R.string.about_eguide, eGuideContent)

        findViewById<TextView>(R.id.tvName).apply {
            // Clears any earlier drawable so that a logo from a previous display is not kept when
            // the institution or its logo is missing.
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

            institution?.logo?.run {
                // The logo path is made absolute, placed above the name and limited to the
                // logo_max_width dimension in pixels.
                setNetworkCompoundDrawable(megApplication.volley.imageLoader, this.prependBaseUrl(), DRAWABLE_TOP,
                        resources.getDimension(R.dimen.logo_max_width).toInt())
            }

            text = eGuideContent.name
        }

        findViewById<TextView>(R.id.tvAbout).apply {
            // Draft eGuides show the draft label instead of a version number, and a missing
            // institution becomes an empty string.
            text = getString(R.string.eguide_about, eGuideContent, eGuideSlug, institution ?: "",
                    if (eGuideMeta.isDraft()) getString(R.string.draft) else eGuideMeta.versionNumber, eGuideMeta.changelog)
        }

    }
}
