/*
 * Holds one walkthrough page's heading, body text and image; toString returns only the heading.
 */
package com.zalvalor.eguide.walkthrough

import android.graphics.drawable.Drawable

data class Page(val heading: CharSequence,
                val text: CharSequence,
                val image: Drawable) {

    override fun toString(): String {
        return heading.toString()
    }
}
