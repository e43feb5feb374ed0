/*
 * Models one analytics event: id, optional external id, type, revision and dimensions.
 */
package com.drabeza.faster.sdk.analytics.model

import java.util.UUID

data class Event(
    val id: UUID,
    val externalId: String?,
    val type: String,
    val revision: Int,
    val dimensions: Map<String, Any?>
)
