/*
 * Login reply read with Gson, where the JSON keys api_key and eguide_slugs fill token and
 * eguideSlugs.
 */
package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName

data class LoginResponse(
        val username: String,
        @SerializedName("api_key")
        val token: String,
        @SerializedName("eguide_slugs") val eguideSlugs: Set<String>
)
