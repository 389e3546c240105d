/*
 * Fixes the page element type to EGuide so Gson can build a concrete, typed objects array from
 * JSON.
 */
package com.zalvalor.eguide.api.models.paginated

import com.zalvalor.eguide.api.models.EGuide

class EGuideListResponse(limit: Int, offset: Int, next: String?, previous: String?, totalCount: Int, objects: Array<EGuide>)
    : BasePaginatedResponse<EGuide>(limit, offset, next, previous, totalCount, objects) {
}
