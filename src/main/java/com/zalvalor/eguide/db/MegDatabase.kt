/*
 * Room database at schema version 2 with the downloaded-content and bookmark tables, one DAO
 * getter for each, and the step that upgrades a version 1 database.
 */
package com.zalvalor.eguide.db

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.migration.Migration

import com.zalvalor.eguide.db.entities.Bookmark
import com.zalvalor.eguide.db.entities.DownloadedContent

@Database(entities = [(DownloadedContent::class), (Bookmark::class)], version = 2)
abstract class MegDatabase : RoomDatabase() {
    abstract fun getDownloadedContentDao(): DownloadedContentDao
    abstract fun getBookmarkDao(): BookmarkDao
}

val MIGRATION_1_2: Migration = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Room checks the migrated schema against the entities, so these columns, NOT NULL flags,
        // the composite key and the index name must match DownloadedContent.
        database.execSQL("CREATE TABLE IF NOT EXISTS `DownloadedContent` (`eGuideSlug` TEXT NOT NULL, `path` TEXT NOT NULL, `url` TEXT NOT NULL, `size` INTEGER NOT NULL, PRIMARY KEY(`eGuideSlug`, `path`))")
        database.execSQL("CREATE  INDEX `index_DownloadedContent_eGuideSlug` ON `DownloadedContent` (`eGuideSlug`)")
    }
}
