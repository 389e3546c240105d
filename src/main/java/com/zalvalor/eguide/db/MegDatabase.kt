package com.zalvalor.eguide.db

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase

import com.zalvalor.eguide.db.entities.Bookmark
import com.zalvalor.eguide.db.entities.DownloadedContent

/**
 * Version 2 pairs with MIGRATION_1_2. Raising it requires another migration, or Room fails on
 * open.
 */
@Database(entities = [(DownloadedContent::class), (Bookmark::class)], version = 2)
abstract class MegDatabase : RoomDatabase() {
    abstract fun getDownloadedContentDao(): DownloadedContentDao
    abstract fun getBookmarkDao(): BookmarkDao
}
