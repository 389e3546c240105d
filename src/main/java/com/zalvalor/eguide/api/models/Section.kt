/*
 * Section of an eguide that forms a tree through subSections, with an icon, images and a required
 * user level. getAllSections walks the tree depth first and returns it as one flat list, keeping
 * only sections the given level may see.
 */
package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName
import com.zalvalor.eguide.login.AccountManager

class Section (
        id: Int,
        order: Int,

        @SerializedName("required_level") val requiredLevel: Int,

        val color: String?,
        val text: String,
        val name: String,
        val slug: String,
        @SerializedName("sub_sections") val subSections: Array<Section>,

        val icon: SectionIcon?,
        val images: Array<SectionImage>
) : BaseModel(id, order) {
    /**
     * Uses the lowest required level, so the section passes any level check at or above
     * USER_LEVEL_MIN.
     */
    constructor() : this(id = 0, order = 0,
            requiredLevel = AccountManager.USER_LEVEL_MIN,
            color = null, text = "",
            name = "", slug = "",
            subSections = arrayOf(),
            icon = null,
            images = arrayOf())

    override fun toString(): String = name

    fun getIconUrl(): String? = icon?.icon

    fun getAllSections(userLevel: Int = AccountManager.USER_LEVEL_MIN,
                       toList: MutableList<Section>? = null): List<Section> {
        // Recursive calls pass this same list, so all sections collect in one list.
        val list = toList ?: ArrayList()
        // A hidden section also hides its whole subtree: for level 1, a parent that requires 2
        // with a child that requires 0 adds neither.
        if(userLevel >= requiredLevel) {
            list.add(this)
            for(section in subSections) {
                section.getAllSections(userLevel, list)
            }
        }

        return list
    }
}
