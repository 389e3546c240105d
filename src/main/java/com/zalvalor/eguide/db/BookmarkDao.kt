/*
 * Room queries for bookmarks, looked up by e-guide slug and section slug. Inserting a row whose
 * key conflicts replaces the old row instead of failing.
 */
package com.zalvalor.eguide.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

import com.zalvalor.eguide.db.entities.Bookmark

@Dao
interface BookmarkDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addBookmark(bookmark: Bookmark)


    @Delete
    fun removeBookmark(bookmark: Bookmark)


    /**
     * LIMIT 1 yields at most one row, and the result is null when nothing matches.
     */
    @Query("SELECT * FROM Bookmark WHERE eGuideSlug = :eGuideSlug AND sectionSlug = :sectionSlug LIMIT 1")
    fun getBookmark(eGuideSlug: String, sectionSlug: String): Bookmark?


    @Query("SELECT * FROM Bookmark where eGuideSlug = :slug")
    fun getBookmarks(slug: String): Array<Bookmark>
}
