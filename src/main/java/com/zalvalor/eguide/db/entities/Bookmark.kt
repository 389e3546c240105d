/*
 * Room entity for a bookmarked eGuide section, keyed by guide slug plus section slug so each
 * section can be bookmarked once per guide.
 */
package com.zalvalor.eguide.db.entities

import android.arch.persistence.room.Entity

import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.api.models.Section

@Entity(primaryKeys = ["eGuideSlug", "sectionSlug"])
data class Bookmark(
        var eGuideSlug: String,
        var sectionSlug: String,
        var sectionName: String) {

    constructor(eGuide: BaseEGuide, section: Section): this(
            eGuide.slug,
            section.slug,
            section.name)

    constructor(): this("", "", "")

    /**
     * Text rendering shows only the section name, for display in lists.
     */
    override fun toString(): String {
        return sectionName
    }

}
