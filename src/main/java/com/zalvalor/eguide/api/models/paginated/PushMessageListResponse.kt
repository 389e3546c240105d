/*
 * Pins the paged element type to PushMessage so Gson can build a concrete, typed objects array.
 */
package com.zalvalor.eguide.api.models.paginated

import com.zalvalor.eguide.api.models.PushMessage

class PushMessageListResponse(limit: Int, offset: Int, next: String?, previous: String?, totalCount: Int, objects: Array<PushMessage>)
    : BasePaginatedResponse<PushMessage>(limit, offset, next, previous, totalCount, objects) {
}
