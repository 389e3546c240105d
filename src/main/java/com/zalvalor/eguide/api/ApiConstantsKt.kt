@file:JvmName("ApiConstantsKt")

package com.zalvalor.eguide.api

/**
 * BASE_URL has no trailing slash, so paths should start with "/", e.g. "/x" becomes BASE_URL +
 * "/x".
 */
fun String.prependBaseUrl(): String = "${ApiConstants.BASE_URL}$this"
