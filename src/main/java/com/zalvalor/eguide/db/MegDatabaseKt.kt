@file:JvmName("MegDatabaseKt")

package com.zalvalor.eguide.db

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.room.migration.Migration

val MIGRATION_1_2: Migration = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // This SQL must match Room's expected schema for DownloadedContent exactly, or validation
        // fails after migrating.
        database.execSQL("CREATE TABLE IF NOT EXISTS `DownloadedContent` (`eGuideSlug` TEXT NOT NULL, `path` TEXT NOT NULL, `url` TEXT NOT NULL, `size` INTEGER NOT NULL, PRIMARY KEY(`eGuideSlug`, `path`))")
        // The index name must match the one Room expects, or schema validation fails.
        database.execSQL("CREATE  INDEX `index_DownloadedContent_eGuideSlug` ON `DownloadedContent` (`eGuideSlug`)")
    }
}
