/*
 * Stores the chosen institution group in private shared preferences and reports whether a choice
 * exists and which slug applies. Build-time slugs act as defaults. Both getters reread preferences
 * on each access, so writes from the setters show up at once.
 */
package com.zalvalor.eguide.eguide

import android.content.Context
import android.content.SharedPreferences

import com.zalvalor.eguide.BuildConfig
import com.zalvalor.eguide.api.models.InstitutionGroup
import com.zalvalor.eguide.utils.addSimpleBreadcrumb
import com.zalvalor.eguide.utils.getOnlyItem

class InstitutionManager(context: Context) {
    val PREF_INSTITUTION_GROUP_SLUG = "institution-group-slug"
    val PREF_INSTITUTION_GROUP_SELECTED = "institution-group-selected"

    val sharedPreferences: SharedPreferences = context.getSharedPreferences("institution", Context.MODE_PRIVATE)


    val hardcodedInstitutionGroupSlugs = BuildConfig.INSTITUTION_GROUP_SLUGS?.toSet()

    val isInstitutionGroupSelected: Boolean
        get() = hardcodedInstitutionGroupSlugs?.size == 1 || sharedPreferences.getBoolean(PREF_INSTITUTION_GROUP_SELECTED, false)

    val institutionGroupSlug: String?
        get() = sharedPreferences.getString(PREF_INSTITUTION_GROUP_SLUG, hardcodedInstitutionGroupSlugs?.getOnlyItem())


    fun setInstitutionGroup(group: InstitutionGroup?) {
        sharedPreferences.edit()
            .putBoolean(PREF_INSTITUTION_GROUP_SELECTED, true)
            .putString(PREF_INSTITUTION_GROUP_SLUG, group?.slug)
            .apply()

        addSimpleBreadcrumb("Selected Institution Group $group (${group?.slug})")
    }


    fun clearInstitutionGroup() {
        sharedPreferences.edit()
            .remove(PREF_INSTITUTION_GROUP_SLUG)
            .remove(PREF_INSTITUTION_GROUP_SELECTED)
            .apply()

        addSimpleBreadcrumb("Cleared Institution Group selection")
    }


    /**
     * A null slug, whether stored or from the fallback, means no group filter applies.
     */
    fun showingAllEGuides(): Boolean = institutionGroupSlug == null
}
