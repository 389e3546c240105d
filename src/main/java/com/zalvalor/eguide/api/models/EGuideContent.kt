package com.zalvalor.eguide.api.models

import android.support.annotation.ColorInt
import android.util.ArrayMap

import com.google.gson.annotations.SerializedName
import com.zalvalor.eguide.login.AccountManager
import com.zalvalor.eguide.utils.parseColor

class EGuideContent(id: Int, order: Int,
                    loginRequired: Boolean,
                    name: String,
                    slug: String,
                    val introduction: String,
                    homeBannerImage: String?,
                    actionBarLogo: String?,
                    trackingId: String?,
                    actionBarColorString: String?,
                    appIcon: String?,
                    @SerializedName("column_count") val columnCount: Int?,
                    iconShape: String = ICON_SHAPE_CIRCLE,
                    @SerializedName("iconset") val iconSetName: String = SectionIcon.ICONSET_TINT,
                    val sections: Array<Section>,
                    @SerializedName("information") val informations: Array<Information>,
                    val disclaimers: Array<Disclaimer>,
                    @SerializedName("push_notification") val pushNotifications: PushConfig?
) : BaseEGuide(id, order, loginRequired, name, slug, homeBannerImage, actionBarLogo, actionBarColorString, appIcon, trackingId, iconShape) {

    /**
     * When Gson builds this through the no-argument constructor, keys absent from the JSON keep
     * these values: Circle icons, the white icon set and empty arrays.
     */
    constructor() : this(0, 0, false, "", "", "", null, null, null, null, null, null, ICON_SHAPE_CIRCLE, SectionIcon.ICONSET_TINT,
            emptyArray(), emptyArray(), emptyArray(), null)

    companion object {
        const val ICON_SHAPE_CIRCLE = "Circle"
        const val ICON_SHAPE_TILE = "Tile"
        const val ICON_SHAPE_SQUARE = "Square"
    }

    /**
     * Each top-level Section adds to one shared list through its own getAllSections, filtered by
     * userLevel.
     */
    fun getAllSections(userLevel: Int = AccountManager.USER_LEVEL_MIN): List<Section> = mutableListOf<Section>().also { result ->
        sections.forEach { it.getAllSections(userLevel, result) }
    }

    /**
     * Get a map of [Section.slug] to [Section] for all sections in this guide.
     */
    fun getSectionMap(userLevel: Int = AccountManager.USER_LEVEL_MIN): Map<String, Section> {
        val allSections = getAllSections(userLevel)
        // If two sections share a slug, the later one in getAllSections order replaces the
        // earlier.
        return ArrayMap<String, Section>(allSections.size).also { allSectionsMap ->
            allSections.forEach { allSectionsMap.put(it.slug, it) }
        }
    }

    /**
     * Get a list of all parents of the given [child] from top level to the child's direct parent.
     *
     * @param includeChild If `true`, the given [child] will be included as the last element of the list.
     * @return List with the potential `child` and all its parents ordered from top level to the `child`'s direct parent.
     */
    fun getSectionParents(child: Section, includeChild: Boolean = true): List<Section> {
        val result = ArrayList<Section>()

        // Depth-first search. Parents are appended while the recursion unwinds, so result runs
        // from the child up to the top level until it is reversed.
        fun visit(section: Section): Boolean {
            // Matches by id, because BaseModel equality compares only ids.
            if (section == child) {
                if (includeChild) result.add(section)
                return true
            }
            section.subSections.forEach { subSection ->
                if (visit(subSection)) {
                    result.add(section)
                    return true
                }
            }
            return false
        }
        // any stops at the first top-level branch that contains child. If none does, result stays
        // empty.
        sections.any { visit(it) }
        // asReversed returns a reversed view of result, not a copy.
        return result.asReversed()
    }

    /**
     * Get the [Section.color] of the given [section].
     * If the [Section] doesn't have a color, then its nearest parent color is returned.
     * If no parent has a color, null is returned.
     * @return The [ColorInt] or `null`, if no color set.
     */
    @ColorInt
    fun findSectionColor(section: Section): Int? = section.color?.parseColor() ?: getSectionParents(section, false)
            .lastOrNull { it.color?.parseColor() != null }?.color?.parseColor()

    /**
     * Get the [Section.icon] of the given [section].
     * If the [Section] doesn't have a icon, then its nearest parent icon is returned.
     * If no parent has an icon, null is returned.
     * @return The [SectionIcon] or `null`, if no icon set.
     */
    fun findSectionIcon(section: Section): SectionIcon? =
            section.icon ?: getSectionParents(section, false).lastOrNull { it.icon != null }?.icon

    /**
     * An android disclaimer is returned as soon as it is found. Otherwise the last all disclaimer
     * is kept, and null means neither exists.
     */
    fun getTermsAndConditions(): Disclaimer? {
        var termsAndConditions: Disclaimer? = null
        disclaimers.forEach {
            if (it.platform.slug == Platform.PLATFORM_ALL)
                termsAndConditions = it
            else if (it.platform.slug == Platform.PLATFORM_ANDROID)
                return it
        }
        return termsAndConditions
    }

    @Throws(NoSuchElementException::class)
    fun getInformation(slug: String): Information = informations.first { it.slug == slug }

    fun isPushEnabled(): Boolean = pushNotifications != null

}
