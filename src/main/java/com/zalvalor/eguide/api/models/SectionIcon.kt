/*
 * Section icon read from JSON, where the constructor defaults iconset to the white set, which
 * isTintable treats as tintable.
 */
package com.zalvalor.eguide.api.models

import com.google.gson.annotations.SerializedName

class SectionIcon(
        id: Int,
        order: Int,
        val name: String,
        @SerializedName("iconset") val iconSetName: String = ICONSET_TINT,
        val icon: String
) : BaseModel(id, order) {
    constructor() : this(
            id = 0,
            order = 0,
            name = "",
            icon = "")

    override fun toString(): String = name

    fun isTintable(): Boolean {
        // Only the exact value "white" counts, so "fullcolour" or any other set is not tintable.
        return iconSetName == ICONSET_TINT
    }

    companion object {
        const val ICONSET_TINT = "white"
        const val ICONSET_FULL_COLOR = "fullcolour"
    }
}
