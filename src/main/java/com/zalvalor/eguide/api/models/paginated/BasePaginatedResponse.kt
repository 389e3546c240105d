/*
 * Holds one page of a list response as Gson reads it; toString prints only the objects array, not
 * the paging fields.
 */
package com.zalvalor.eguide.api.models.paginated

import com.google.gson.annotations.SerializedName
import java.util.Arrays

abstract class BasePaginatedResponse<T>(
        val limit: Int,
        val offset: Int,
        val next: String?,
        val previous: String?,
        @SerializedName("total_count") val totalCount: Int,
        val objects: Array<T>
) {
        override fun toString(): String {
                return Arrays.toString(objects)
        }
}
