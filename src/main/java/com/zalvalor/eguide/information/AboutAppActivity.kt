/*
 * Shows the app's about screen with fixed build details and the push channel id, and reveals
 * credits on a long press of the name. When an eGuide slug is passed, it also styles the action
 * bar after that eGuide.
 */
package com.zalvalor.eguide.information

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.analytics.AnalyticsTracker
import com.zalvalor.eguide.analytics.trackEvent
import com.urbanairship.UAirship

class AboutAppActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context, eGuideSlug: String? = null): Intent =
                Intent(context, AboutAppActivity::class.java).putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        // Version and build values are literals, while the channel id is read from the push
        // manager each time the screen is created.
        findViewById<TextView>(R.id.tvAbout).text = getString(R.string.app_about,
                "5.10",
                "5.10",
                "14-01-2020",
                6162,
                UAirship.shared().pushManager.channelId)

        findViewById<View>(R.id.tvName).setOnLongClickListener {
            trackEvent(AnalyticsTracker.CATEGORY_UI_ACTION, "show-credits", (it as TextView).text)
            findViewById<View>(R.id.tvCredits).visibility = View.VISIBLE
            // Returning true consumes the long press.
            true
        }

        // With no slug nothing is loaded and the default action bar stays.
        intent.getStringExtra(EXTRA_EGUIDE_SLUG)?.run {
            megApplication.eGuideLoader.loadEGuideAsync(this, null) { eGuideContent, _ -> applyActionbarStyle(eGuideContent, null, false); supportActionBar?.title = getString(R.string.about_app) }
        }
    }

}
