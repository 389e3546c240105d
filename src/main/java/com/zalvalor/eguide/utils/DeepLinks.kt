/*
 * Deep-link names and a path pattern whose groups 2 and 4 capture the eGuide and section slugs.
 */
package com.zalvalor.eguide.utils

const val DEEP_LINK_SCHEME_EGUIDE = "eguide"
const val DEEP_LINK_SECTION = "section"
const val DEEP_LINK_INFORMATION = "information"

val UNIVERSAL_LINK_PATTERN = Regex("/link(/eguide/([\\w-]+)(/section/([\\w-]+)/)?)?")
