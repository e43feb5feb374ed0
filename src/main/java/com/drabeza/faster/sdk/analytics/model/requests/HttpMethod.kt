/*
 * The HTTP verbs that queued requests use.
 */
package com.drabeza.faster.sdk.analytics.model.requests

enum class HttpMethod {
    GET,
    POST,
    PUT
}
