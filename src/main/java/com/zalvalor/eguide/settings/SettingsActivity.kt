/*
 * Hosts SettingsFragment for one eGuide and passes the intent extras, including the slug, through
 * as fragment arguments.
 */
package com.zalvalor.eguide.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.zalvalor.eguide.BaseActivity

class SettingsActivity : BaseActivity() {

    companion object {
        fun createIntent(context: Context, eGuideSlug: String): Intent {
            return Intent(context, SettingsActivity::class.java)
                    .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fragment setup below does not wait for this callback, so the action bar is styled
        // whenever loading finishes.
        megApplication.eGuideLoader.loadEGuideAsync(eGuideSlug, null) { eGuideContent, eGuideMeta ->
            applyActionbarStyle(eGuideContent, showHomeAsUp = true)
        }

        val fragment = SettingsFragment().apply { arguments = intent.extras }
        supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit()
    }
}
