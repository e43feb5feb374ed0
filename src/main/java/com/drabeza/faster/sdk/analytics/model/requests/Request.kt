package com.drabeza.faster.sdk.analytics.model.requests

import com.drabeza.faster.sdk.extensions.systemCurrentDate
import java.util.Date

/**
 * A call to the analytics server, as it waits in the queue
 *
 * @property path relative to the server's base URL
 * @property body JSON-able values only, or null for no body
 */
data class Request(
    val method: HttpMethod,
    val path: String,
    val body: Map<String, Any?>? = null,
    val priority: RequestPriority = RequestPriority.NORMAL,
    val createdAt: Date = systemCurrentDate()
)
