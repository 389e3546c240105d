package com.zalvalor.eguide.api

object ApiConstants {
    /**
     * The backend every URL below is on. The system property eguide.base_url points the app at
     * another one, such as a stand-in on this machine.
     */
    val BASE_URL: String = System.getProperty("eguide.base_url") ?: "https://portal.sample-host.example"
    val SECTION_IMAGES = "$BASE_URL/media/sectionicons/"
    val API_V2_URL = "$BASE_URL/api-v2"

    val LOGIN_URL = "$API_V2_URL/login/"
    val PUSH_MESSAGE_LIST_URL = "$API_V2_URL/push-message/"
    val INSTITUTION_GROUP_LIST_URL = "$API_V2_URL/institution-group/"
    val EGUIDE_LIST_URL = "$API_V2_URL/eguide/"
    /**
     * The %s is a placeholder to fill with String.format. The trailing slash stays part of the
     * URL.
     */
    val EGUIDE_CURRENT_VERSION_URL = "$BASE_URL/get_eguide_current_version_json/%s/"
    val EGUIDE_DRAFT_VERSION_URL = "$BASE_URL/eguide/draft/%s/"

    /**
     * In SimpleDateFormat, HH is the hour of the day from 0 to 23, so midnight formats as 00.
     */
    const val DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"
    const val CHARSET = "utf-8"
    const val CONTENT_ENCODING = "gzip"

    const val MIME_TYPE_HTML = "text/html"

}

/**
 * BASE_URL has no trailing slash, so paths should start with "/", e.g. "/x" becomes BASE_URL +
 * "/x".
 */
fun String.prependBaseUrl(): String = "${ApiConstants.BASE_URL}$this"
