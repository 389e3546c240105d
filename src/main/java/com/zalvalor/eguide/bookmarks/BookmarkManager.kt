/*
 * Keeps bookmark database work off the calling thread. Writes run on a new plain thread and give
 * no signal when they finish. Reads run in AsyncTasks, which deliver their result to the listener
 * on the main thread.
 */
package com.zalvalor.eguide.bookmarks

import android.annotation.SuppressLint
import android.os.AsyncTask

import com.zalvalor.eguide.api.models.BaseEGuide
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.db.BookmarkDao
import com.zalvalor.eguide.db.entities.Bookmark

class BookmarkManager(val dao: BookmarkDao) {
    fun addBookmark(eGuide: BaseEGuide, section: Section): Bookmark {
        val bookmark = Bookmark(eGuide, section)
        // The bookmark is returned before the insert has run, so a read made right after this call
        // may not find it yet.
        Thread(Runnable { dao.addBookmark(bookmark) }).start()
        return bookmark
    }

    fun removeBookmark(bookmark: Bookmark) {
        Thread(Runnable { dao.removeBookmark(bookmark) }).start()
    }


    @SuppressLint("StaticFieldLeak")
    fun getBookmark(eGuideSlug: String, sectionSlug: String, listener: (result: Bookmark?) -> Unit) {
        val task = (object : AsyncTask<String, Unit, Bookmark?>() {
            override fun doInBackground(vararg params: String): Bookmark? {
                return dao.getBookmark(params[0], params[1])
            }

            override fun onPostExecute(result: Bookmark?) {
                listener(result)
            }
        })
        task.execute(eGuideSlug, sectionSlug)
    }


    fun getBookmarks(eGuideSlug: String, listener: (result: Array<Bookmark>) -> Unit): AsyncTask<String, Unit, Array<Bookmark>> {
        // Returns the task after it has been started, so the caller can cancel it.
        return BookmarkLoader(dao, listener).execute(eGuideSlug)
    }
}
