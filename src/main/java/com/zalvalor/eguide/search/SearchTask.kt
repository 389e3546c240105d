package com.zalvalor.eguide.search

import android.graphics.Color
import android.os.AsyncTask
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan

import com.zalvalor.eguide.api.models.EGuideContent
import com.zalvalor.eguide.api.models.Section
import com.zalvalor.eguide.utils.stripHtml

/**
 * Background task for iterating though all the sections in the E-Guide and returning matching results.
 */
class SearchTask(
  /** E-Guide whose text we are searching through */
  val eGuide: EGuideContent,

  /** User's access level */
  val userLevel: Int,

  /** User's search query. Case-insensitive */
  val searchQuery: String,

  /** Callback for whenever we find a matching section */
  val resultListener: (SearchResult) -> Unit,

  /** Callback for whenever we finish our search */
  val finishListener: () -> Unit
) : AsyncTask<Section, SearchResult, Unit>() {

  /**
   * One span instance is passed to setSpan on every new SpannableString this task creates.
   */
  private val highlightSpan = BackgroundColorSpan(Color.YELLOW)

  /**
   * AsyncTask runs this on the main thread, so resultListener receives each result there, in
   * publish order.
   */
  override fun onProgressUpdate(vararg sections: SearchResult) {
    super.onProgressUpdate(*sections)

    for (result in sections) {
      resultListener(result)
    }
  }

  /**
   * Runs on the main thread after doInBackground returns.
   */
  override fun onPostExecute(result: Unit?) {
    super.onPostExecute(result)
    finishListener()
  }

  /**
   * Takes a text snippet and adds a yellow background span to the first place the searchQuery appears.
   */
  fun highlightSnippet(snippet: CharSequence): CharSequence {
    // Ignores case, matching the contains(..., true) checks that decide whether a section matches.
    val index = snippet.indexOf(searchQuery, 0, true)

    if (index == -1) {
      return snippet
    }

    // The end index is exclusive: a query of length 3 found at index 5 highlights characters 5 to
    // 7.
    val queryEndIndex = index + searchQuery.length

    val spannedSnippet = SpannableString(snippet)
    spannedSnippet.setSpan(highlightSpan, index, queryEndIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

    return spannedSnippet
  }

  /**
   * If we actually found some matching content, then return a span of text centered on our query
   */
  fun makeSnippet(text: String, maxLength: Int = 120): String {
    // Short text is returned whole, with no ellipsis, even if the query is absent.
    if (text.length <= maxLength) {
      return text
    }

    // Callers must ensure the query occurs in text; otherwise indexOf returns -1 and the window is
    // built around that.
    val queryIndex = text.indexOf(searchQuery, 0, true)

    // Stick the query in the middle
    val excessLength = (maxLength - searchQuery.length) / 2
    // With maxLength 120 and a 10-character query, up to 55 characters are kept on each side,
    // clamped to the text bounds.
    val snippetStartIndex = Math.max(queryIndex - excessLength, 0)
    val snippetEndIndex = Math.min(queryIndex + searchQuery.length + excessLength, text.length)

    // Two extra slots leave room for the leading and trailing ellipsis.
    val snippetStringBuilder = StringBuilder(maxLength + 2)

    if (snippetStartIndex > 0) {
      snippetStringBuilder.append("…")
    }

    snippetStringBuilder.append(text.substring(snippetStartIndex, snippetEndIndex).trim())

    if (snippetEndIndex < text.length) {
      snippetStringBuilder.append("…")
    }

    return snippetStringBuilder.toString()
  }

  override fun doInBackground(vararg sections: Section) {
    fun checkSectionForMatch(section: Section) {
      val sectionText = section.text.stripHtml()

      // A body match takes priority over a name match, so each section yields at most one result.
      if (sectionText.contains(searchQuery, true)) {
        val snippet = makeSnippet(sectionText)
        val highlightedSnippet = highlightSnippet(snippet)

        val searchResult = SearchResult(section, highlightedSnippet, eGuide.getSectionParents(section))
        // Hands the result to onProgressUpdate on the main thread.
        publishProgress(searchResult)
      } else if (section.name.contains(searchQuery, true)) {
        val highlightedSectionName = highlightSnippet(section.name)

        val searchResult = SearchResult(section, highlightedSectionName, eGuide.getSectionParents(section))
        publishProgress(searchResult)
      }
    }

    for (section in sections) {
      // Every root section is expanded with getAllSections, using the user's access level.
      for (subsection in section.getAllSections(userLevel)) {
        checkSectionForMatch(subsection)
      }
    }
  }
}
