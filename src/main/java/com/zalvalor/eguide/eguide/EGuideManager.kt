/*
 * Keeps per-eGuide user state in one SharedPreferences store: the selected eGuide slug, agreement
 * to disclaimers, a set of draft slugs and per-slug configured flags. Every write uses
 * edit().apply(), so new values are readable at once while the disk write happens in the
 * background. getSelectedEGuideSlug throws NoSelectedEGuide when no slug is stored, so callers can
 * check isEGuideSelected first.
 */
package com.zalvalor.eguide.eguide

import android.content.Context
import android.content.SharedPreferences

import com.zalvalor.eguide.api.models.Disclaimer
import com.zalvalor.eguide.api.models.EGuide
import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.utils.addSimpleBreadcrumb

class EGuideManager(val sharedPreferences: SharedPreferences) {
    constructor(context: Context) : this(context.getSharedPreferences("eGuides", Context.MODE_PRIVATE))

    val PREF_EGUIDE_SLUG = "eguide-slug"
    val PREF_DRAFT_EGUIDES = "draft-eguides"

    class NoSelectedEGuide : Exception("No eGuide is selected")

    fun setSelectedEguide(eGuide: EGuide) {
        setSelectedEguide(eGuide.slug)
    }

    fun setSelectedEguide(slug: String) {
        addSimpleBreadcrumb("Selected eGuide", mapOf(
                "eGuideSlug" to slug
        ))
        sharedPreferences.edit()
                .putString(PREF_EGUIDE_SLUG, slug)
                .apply()
    }

    fun clearSelectedEGuide() {
        sharedPreferences.edit()
                .remove(PREF_EGUIDE_SLUG)
                .apply()
    }

    fun getSelectedEGuideSlug(): String {
        // With nothing selected this throws, and callers fall back to the eGuide list.
        return sharedPreferences.getString(PREF_EGUIDE_SLUG, null) ?: throw NoSelectedEGuide()
    }

    fun isEGuideSelected() = sharedPreferences.contains(PREF_EGUIDE_SLUG)

    /**
     * The key holds the disclaimer id and the value is a hash of its text, so an edited text no
     * longer matches and needs agreeing again; id 7 gives key "disclaimer:7".
     */
    private fun getDisclaimerKeyHashPair(disclaimer: Disclaimer): Pair<String, Int> {
        return "disclaimer:${disclaimer.id}" to disclaimer.text.hashCode()
    }

    /**
     * Checks if the user has agreed to the terms and conditions specified by this eGuide
     *
     * @return True if the user agrees with all of the terms and conditions, or if there are none. False otherwise.
     */
    fun isTermsAndConditionsAgreed(eGuide: EGuideContent): Boolean {
        eGuide.getTermsAndConditions()?.let { termsAndConditions ->
            val (key, hash) = getDisclaimerKeyHashPair(termsAndConditions)

            // The contains check stops a text whose hash is 0 from matching the default 0 when
            // nothing was stored.
            if (!sharedPreferences.contains(key) || sharedPreferences.getInt(key, 0) != hash) {
                return false
            }
        }
        // Reached when there are no terms, or when the stored hash matches.
        return true
    }

    fun setDisclaimerAgreed(disclaimer: Disclaimer) {
        val (key, hash) = getDisclaimerKeyHashPair(disclaimer)
        sharedPreferences.edit().putInt(key, hash).apply()
    }

    fun isDraftEGuide(slug: String): Boolean {
        return slug in sharedPreferences.getStringSet(PREF_DRAFT_EGUIDES, emptySet())
    }

    fun setEGuideDraft(slug: String, draft: Boolean) {
        val storedDrafts = sharedPreferences.getStringSet(PREF_DRAFT_EGUIDES, emptySet())
        // The set from getStringSet must not be modified, so a copy is edited and written back.
        val newDrafts: MutableSet<String> = storedDrafts.toMutableSet()

        if (draft) {
            newDrafts.add(slug)
        } else {
            newDrafts.remove(slug)
        }

        sharedPreferences.edit()
                .putStringSet(PREF_DRAFT_EGUIDES, newDrafts)
                .apply()
    }

    /**
     * Removing the whole set makes isDraftEGuide return false for every slug.
     */
    fun disableDraftMode() {
        sharedPreferences.edit()
                .remove(PREF_DRAFT_EGUIDES)
                .apply()
    }

    fun isEGuideConfigured(eGuideSlug: String): Boolean {
        // A slug that was never set reads as false; slug "abc" uses key "is-configured:abc".
        return sharedPreferences.getBoolean("is-configured:" + eGuideSlug, false)
    }

    fun setEGuideConfigured(eGuideSlug: String) {
        sharedPreferences.edit()
                .putBoolean("is-configured:" + eGuideSlug, true)
                .apply()
    }
}
