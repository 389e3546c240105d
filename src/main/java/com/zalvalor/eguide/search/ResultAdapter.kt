/*
 * Renders each search result as a two-line list row, with the section path on the first line and
 * the snippet on the second.
 */
package com.zalvalor.eguide.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class ResultAdapter(context: Context) : ArrayAdapter<SearchResult>(context, android.R.layout.simple_list_item_2) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is reused when the list supplies one, and is otherwise inflated, so both
        // text views always exist.
        val v = convertView ?: LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_2, parent, false)
        val entry = getItem(position)

        v.findViewById<TextView>(android.R.id.text1).apply {
            text = entry.pathString
        }

        v.findViewById<TextView>(android.R.id.text2).apply {
            text = entry.snippet
        }

        return v
    }
}
