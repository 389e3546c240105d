/*
 * Push settings read with Gson from the JSON keys app_key and app_client_secret.
 */
package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName

data class PushConfig(@SerializedName("app_key") val appKey: String, @SerializedName("app_client_secret") val appSecret: String)
