/*
 * Runs the DAO's bookmark query for one e-guide slug in the background, then passes the array to
 * the listener on the main thread.
 */
package com.zalvalor.eguide.bookmarks

import android.os.AsyncTask

import com.zalvalor.eguide.db.BookmarkDao
import com.zalvalor.eguide.db.entities.Bookmark

class BookmarkLoader(val dao: BookmarkDao, val listener: (result: Array<Bookmark>) -> Unit) : AsyncTask<String, Unit, Array<Bookmark>>() {
    override fun doInBackground(vararg params: String): Array<Bookmark> {
        return dao.getBookmarks(params.first())
    }

    override fun onPostExecute(result: Array<Bookmark>) {
        listener(result)
    }
}
