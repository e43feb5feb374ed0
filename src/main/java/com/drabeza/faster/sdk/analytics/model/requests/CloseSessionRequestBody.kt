/*
 * Body of the request that closes a session, keyed by the session id.
 */
package com.drabeza.faster.sdk.analytics.model.requests

import java.util.Date
import java.util.UUID

/**
 * @property localTimestamp when the session was last active
 */
class CloseSessionRequestBody(
    val sessionId: UUID,
    val localTimestamp: Date,
    val ntpLocalTimestamp: Date?
) : RequestBody {

    /**
     * The id goes out as its string form; both dates stay Date objects, and a null NTP time keeps
     * its key with a null value.
     */
    override fun toMap(): Map<String, Any?> =
        mapOf(
            "sessionId" to sessionId.toString(),
            "localTimestamp" to localTimestamp,
            "ntpLocalTimestamp" to ntpLocalTimestamp
        )
}
