/*
 * Holds one institution group, the element type of an institution's groups array, displayed by
 * name.
 */
package com.zalvalor.eguide.api.models

class InstitutionGroup(
        id: Int,
        order: Int,
        val logo: String?,
        val description: String,
        val name: String,
        val slug: String
) : BaseModel(id, order) {

    override fun toString(): String = name
}
