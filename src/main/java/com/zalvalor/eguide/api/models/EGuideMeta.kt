/*
 * Holds one guide version's URL, version number, user level and changelog, read from JSON.
 */
package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName

data class EGuideMeta(
        val url: String,
        @SerializedName("version_number") val versionNumber: Int,
        @SerializedName("user_level") val userLevel: Int,
        val changelog: String
) {
    /**
     * Only versionNumber equal to Int.MAX_VALUE counts as a draft.
     */
    fun isDraft(): Boolean = versionNumber == Int.MAX_VALUE
}
