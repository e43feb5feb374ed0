/*
 * HTTP status code plus body text, null when absent.
 */
package com.drabeza.faster.sdk.services.http

data class HttpResponse(val code: Int, val body: String?)
