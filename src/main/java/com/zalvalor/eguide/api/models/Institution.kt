/*
 * Holds an institution and its groups, displayed by name; the no-argument constructor gives zero
 * id and order, empty strings and an empty groups array.
 */
package com.zalvalor.eguide.api.models

class Institution(
        id: Int,
        order: Int,
        val logo: String?,
        val description: String,
        val name: String,
        val slug: String,
        val groups: Array<InstitutionGroup>
) : BaseModel(id, order) {
    constructor() : this(0, 0, "", "", "", "", arrayOf())

    override fun toString(): String = name

}
