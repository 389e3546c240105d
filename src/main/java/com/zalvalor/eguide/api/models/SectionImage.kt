/*
 * Holds one section image reference; the no-argument constructor uses zeros and empty text.
 */
package com.zalvalor.eguide.api.models

class SectionImage(id: Int, order: Int, val image: String) : BaseModel(id, order) {
    constructor() : this(0, 0, "")
}
