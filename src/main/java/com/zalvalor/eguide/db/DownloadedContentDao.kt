/*
 * Room access to the record of downloaded files, with one row per e-guide and path. It is used to
 * total an e-guide's download size and to find files no other e-guide uses.
 */
package com.zalvalor.eguide.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

import com.zalvalor.eguide.db.entities.DownloadedContent

@Dao
interface DownloadedContentDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addContent(content: DownloadedContent)

    @Delete
    fun removeContent(content: DownloadedContent)

    @Query("SELECT SUM(size) FROM DownloadedContent where eGuideSlug=:eGuideSlug")
    fun getDownloadedSize(eGuideSlug: String): Int

    @Query("SELECT DISTINCT eGuideSlug from DownloadedContent")
    fun getDownloadedEGuideSlugs(): Array<String?>

    /**
     * A path also recorded under another slug is left out. For example, if path a belongs to both
     * X and Y, querying X omits a, so deleting the result keeps files Y still needs.
     */
    @Query("SELECT * FROM DownloadedContent WHERE eGuideSlug = :eGuideSlug AND path NOT IN (SELECT path FROM DownloadedContent WHERE eGuideSlug != :eGuideSlug)")
    fun getEGuideUniqueContent(eGuideSlug:String): Array<DownloadedContent>
}
