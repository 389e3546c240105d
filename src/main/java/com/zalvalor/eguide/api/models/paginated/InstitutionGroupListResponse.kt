/*
 * Pins the paged element type to InstitutionGroup; the concrete class lets Gson resolve the
 * objects array type when parsing.
 */
package com.zalvalor.eguide.api.models.paginated

import com.zalvalor.eguide.api.models.InstitutionGroup

class InstitutionGroupListResponse(limit: Int, offset: Int, next: String?, previous: String?, totalCount: Int, objects: Array<InstitutionGroup>)
    : BasePaginatedResponse<InstitutionGroup>(limit, offset, next, previous, totalCount, objects) {
}
