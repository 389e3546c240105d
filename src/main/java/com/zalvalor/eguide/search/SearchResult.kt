/*
 * Holds one search hit, and pathString joins the path sections' toString with " > " once, at
 * construction.
 */
package com.zalvalor.eguide.search

import com.zalvalor.eguide.api.models.Section

data class SearchResult(val section: Section, val snippet: CharSequence, val path: List<Section>) {
    val pathString = path.joinToString(" > ")
}
