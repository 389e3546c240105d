/*
 * Push message read with Gson, which may point to a section, an information entry or a web link.
 * getLinkType picks one target by priority, and hasLink reports whether any target is set.
 */
package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName
import java.util.Date

class PushMessage(
        id: Int,
        order: Int,

        val created: Date,

        @SerializedName("information_slug") val informationSlug: String?,
        @SerializedName("section_slug") val sectionSlug: String?,

        @SerializedName("information_name") val informationName: String?,
        @SerializedName("section_name") val sectionName: String?,

        @SerializedName("eguide_slug") val eGuideSlug: String,
        val message: String,
        @SerializedName("web_link") val webLink: String?
) : BaseModel(id, order) {

    /**
     * Empty default constructor
     */
    constructor() : this(
            0, 0, Date(), null, null, null, null, "", "", null
    )

    /**
     * 1 = section, 2 = information, 3 = web link, 0 = no link
     */
    fun getLinkType() : Int {
        // Checks run in order, so a message with both a section slug and an information slug
        // counts as a section link (1). With no slugs, a null or blank web link gives 0.
        return when {
            sectionSlug != null -> 1
            informationSlug != null -> 2
            !webLink.isNullOrBlank() -> 3
            else -> 0
        }
    }

    fun hasLink() : Boolean {
        // True for link types 1, 2 and 3.
        return getLinkType() != 0
    }

    override fun toString(): String = message
}
