/*
 * Screen that shows an eGuide disclaimer and returns the user's choice to the caller. createIntent
 * packs the guide slug and the parcelable Disclaimer. onCreate reads the Disclaimer back, renders
 * its HTML text and title, and wires the agree and decline buttons. Agreeing records it through
 * the eGuide manager and returns RESULT_OK. Declining returns RESULT_CANCELED and records nothing.
 */
package com.zalvalor.eguide.eguide

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.zalvalor.eguide.BaseActivity
import com.zalvalor.eguide.R
import com.zalvalor.eguide.api.models.Disclaimer
import com.zalvalor.eguide.utils.parseHtml

class DisclaimerActivity : BaseActivity() {

    companion object {
        const val EXTRA_DISCLAIMER = "disclaimer"

        fun createIntent(context: Context, eGuideSlug: String, disclaimer: Disclaimer): Intent {
            return Intent(context, DisclaimerActivity::class.java)
                    .putExtra(EXTRA_EGUIDE_SLUG, eGuideSlug)
                    .putExtra(EXTRA_DISCLAIMER, disclaimer)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disclaimer)

        // Read without a null check, so the Intent must be built by createIntent.
        val disclaimer = intent.getParcelableExtra<Disclaimer>(EXTRA_DISCLAIMER)
        val textView = findViewById<TextView>(R.id.tvText)
        textView.text = disclaimer.text.parseHtml()
        title = disclaimer.name

        val agreeButton = findViewById<View>(R.id.btnAgree)
        agreeButton.isEnabled = true
        agreeButton.setOnClickListener {
            val eGuideManager = megApplication.eGuideManager
            // Agreement is saved before finishing, so a RESULT_OK caller can rely on it being
            // recorded.
            eGuideManager.setDisclaimerAgreed(disclaimer)
            setResult(Activity.RESULT_OK)
            finish()
        }

        val declineButton = findViewById<View>(R.id.btnDecline)
        declineButton.isEnabled = true
        declineButton.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

}
