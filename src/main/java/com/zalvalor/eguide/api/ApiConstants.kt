package com.zalvalor.eguide.api

object ApiConstants {
    const val BASE_URL = "https://portal.sample-host.example"
    const val SECTION_IMAGES = "$BASE_URL/media/sectionicons/"
    const val API_V2_URL = "$BASE_URL/api-v2"

    const val LOGIN_URL = "$API_V2_URL/login/"
    const val PUSH_MESSAGE_LIST_URL = "$API_V2_URL/push-message/"
    const val INSTITUTION_GROUP_LIST_URL = "$API_V2_URL/institution-group/"
    const val EGUIDE_LIST_URL = "$API_V2_URL/eguide/"
    /**
     * The %s is a placeholder to fill with String.format. The trailing slash stays part of the
     * URL.
     */
    const val EGUIDE_CURRENT_VERSION_URL = "$BASE_URL/get_eguide_current_version_json/%s/"
    const val EGUIDE_DRAFT_VERSION_URL = "$BASE_URL/eguide/draft/%s/"

    /**
     * In SimpleDateFormat, kk is the hour of the day from 1 to 24, so midnight formats as 24, not
     * 00.
     */
    const val DATETIME_FORMAT = "yyyy-MM-dd'T'kk:mm:ss"
    const val CHARSET = "utf-8"
    const val CONTENT_ENCODING = "gzip"

    const val MIME_TYPE_HTML = "text/html"

}
