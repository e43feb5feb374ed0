/*
 * Contract for sending SDK requests and checking server health.
 */
package com.drabeza.faster.sdk.services.http

import com.drabeza.faster.sdk.analytics.model.requests.Request

interface HttpClient {
    fun health(): Any
    fun send(request: Request): HttpResponse
}
