package com.drabeza.faster.sdk.util

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Request signatures: an HMAC-SHA256, keyed by the application's secret, of the method, path,
 * query and body, each of the first three followed by a newline.
 */
object Authentication {
    private const val ALGORITHM = "HmacSHA256"
    private val SEPARATOR = "\n".toByteArray()

    fun generateSignature(
        method: ByteArray,
        path: ByteArray,
        query: ByteArray,
        body: ByteArray,
        secret: ByteArray
    ): ByteArray = Mac.getInstance(ALGORITHM).run {
        init(SecretKeySpec(secret, ALGORITHM))
        listOf(method, path, query).forEach {
            update(it)
            update(SEPARATOR)
        }
        doFinal(body)
    }
}
