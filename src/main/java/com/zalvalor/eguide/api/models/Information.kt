/*
 * Model for a named information entry with its text, displayed by its name.
 */
package com.zalvalor.eguide.api.models

class Information(
        id: Int,
        order: Int,
        val text: String,
        val name: String,
        val slug: String
) : BaseModel(id, order) {

    override fun toString(): String = name
}
