/*
 * Room entity for one downloaded file of an eGuide, with its source URL and size, unique per guide
 * slug and path and indexed by slug for per-guide queries.
 */
package com.zalvalor.eguide.db.entities

import android.arch.persistence.room.Entity
import android.arch.persistence.room.Index

import java.io.File

@Entity(primaryKeys = ["eGuideSlug", "path"],
        indices = [Index("eGuideSlug")])
data class DownloadedContent(
        var eGuideSlug: String,
        var path: String,
        var url: String,
        var size: Int){
    constructor() : this("", "", "", 0)
    /**
     * Stores the File's path string, so both constructors produce the same row.
     */
    constructor(eGuideSlug: String, path: File, url: String, size: Int) :
            this(eGuideSlug, path.path, url, size)

    override fun toString(): String {
        return "$path ($eGuideSlug)"
    }
}
