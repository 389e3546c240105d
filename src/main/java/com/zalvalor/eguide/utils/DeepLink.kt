package com.zalvalor.eguide.utils

import android.content.Context
import android.content.Intent
import com.zalvalor.eguide.information.InformationDetailActivity
import com.zalvalor.eguide.section.SectionActivity

/**
 * Decomposes a deep link into their respective parts and allows recreation of the correct intent.
 * */
data class DeepLink(val eGuideSlug: String? = null,
                    val sectionSlug: String? = null,
                    val informationSlug: String? = null) {

    /** Creates an [Intent] to the entity that this object points to */
    fun createIntent(context: Context): Intent? {
        // A section slug wins over an information slug. Without an eGuide slug, or without either
        // target slug, this returns null.
        return when {
            eGuideSlug != null && sectionSlug != null ->
                SectionActivity.createIntent(context, eGuideSlug, sectionSlug)
            eGuideSlug != null && informationSlug != null ->
                InformationDetailActivity.createIntent(context, eGuideSlug, informationSlug)
            else -> null
        }
    }
}
