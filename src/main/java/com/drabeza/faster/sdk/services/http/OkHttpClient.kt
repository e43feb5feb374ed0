/*
 * Sends SDK requests to the server as JSON over OkHttp and signs each request in an interceptor.
 * Before each call goes out, the interceptor builds a signature from the method, encoded path,
 * query and body using the credentials secret. It then adds JSON headers, the application key and
 * the Base64 signature. send serialises the body map with Moshi, appends the request path to the
 * configured base URL and runs the call synchronously. getInstance builds one shared instance
 * lazily, calling installMissingTlsIfNeeded first.
 */
package com.drabeza.faster.sdk.services.http

import android.content.Context

import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.analytics.service.AnalyticsService
import com.drabeza.faster.sdk.configuration.FasterCredentials
import com.drabeza.faster.sdk.configuration.HttpConfiguration
import com.drabeza.faster.sdk.extensions.installMissingTlsIfNeeded
import com.drabeza.faster.sdk.extensions.Tls12SocketFactory.Companion.enableTls12
import com.drabeza.faster.sdk.services.configuration.ConfigurationService
import com.drabeza.faster.sdk.util.Authentication
import com.drabeza.faster.sdk.util.Log
import com.squareup.moshi.Moshi

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.Request as OkRequest
import okhttp3.RequestBody

import okio.Buffer

import org.apache.commons.codec.binary.Base64

class OkHttpClient private constructor(credentials: FasterCredentials,
                                       private val configuration: HttpConfiguration, moshi: Moshi) : HttpClient {

    private val client: okhttp3.OkHttpClient = okhttp3.OkHttpClient()
            .newBuilder()
            .connectTimeout(configuration.connectTimeout, TimeUnit.SECONDS)
            .readTimeout(configuration.readTimeout, TimeUnit.SECONDS)
            .writeTimeout(configuration.writeTimeout, TimeUnit.SECONDS)
            .addInterceptor{ chain ->
                val signature = chain.request().sign(credentials.secret)

                // The signature is computed from the request before these headers are set, so
                // headers never affect it; header() replaces any existing value.
                chain.proceed(chain.request()
                        .newBuilder()
                        .header("Accept", "application/json")
                        .header("Content-Type", "application/json")
                        .header("X-fstr-application-key", credentials.applicationKey)
                        .header("X-fstr-signature", signature)
                        .build())
            }.let { enableTls12(it) }.build()

    /**
     * Untyped Map adapter, used to turn request bodies into JSON text.
     */
    private val mapJsonAdapter = moshi.adapter(Map::class.java)

    companion object {
        private var instance: OkHttpClient? = null

        fun getInstance(context: Context): OkHttpClient {
            // Only the first call builds the client; later calls return it and ignore their
            // context.
            instance = instance ?: run {
                installMissingTlsIfNeeded(context)
                OkHttpClient(
                        FasterCredentials.getInstance(context),
                        ConfigurationService.getInstance(context).http(),
                        AnalyticsService.moshi
                )
            }

            return instance!!
        }
    }

    init {
        Log.config("Service loaded: HTTP Client")
    }

    override fun health(): Any {
        // Runs through send, so it is signed like any request; the HttpResponse is returned typed
        // as Any.
        return send(Request(FasterServerAPI.HEALTH_METHOD, "health"))
    }

    override fun send(request: Request): HttpResponse {
        // A request without a body passes a null RequestBody, as health() does.
        val body = request.body?.let {
            Log.debug(mapJsonAdapter.toJson(it))

            val mediaTypeJson = MediaType.parse("application/json")
            val jsonBody = mapJsonAdapter.toJson(it)

            RequestBody.create(mediaTypeJson, jsonBody)
        }
        // The URL is plain string concatenation, so the base URL must supply the separating '/'
        // for paths like "health". execute() blocks the calling thread and throws IOException on
        // network failure, while HTTP error codes come back in the response.
        val response = client.newCall(OkRequest.Builder().url(configuration.baseUrl + request.path)
                .method(request.method.name, body)
                .build())
                .execute()
        // string() reads the whole body into memory.
        return HttpResponse(response.code(), response.body()?.string())
    }

    private fun OkRequest.sign(secret: String): String {
        val method =  method().toUpperCase().toByteArray()
        val path = url().encodedPath().toByteArray()
        // A missing query or body becomes an empty array, so generateSignature always receives
        // five non-null arrays.
        val query = url().query()?.toByteArray() ?: "".toByteArray()
        val body = bodyToString(this.body())?.toByteArray() ?: "".toByteArray()
        val secretByte = secret.toByteArray()

        // The raw signature bytes are Base64-encoded and turned into ASCII text for the header.
        return Base64.encodeBase64(Authentication.generateSignature(
                method, path, query, body, secretByte)).toString(Charsets.UTF_8)
    }

    /**
     * Writes the body into an okio Buffer and reads it back as UTF-8. It returns null when there
     * is no body or writing fails, and the finally block closes the buffer even on the early
     * return.
     */
    private fun bodyToString(request: RequestBody?): String? {
        val buffer = Buffer()
        return try {
            if (request != null) request.writeTo(buffer)
            else return null
            buffer.readUtf8()
        } catch (e: IOException) {
            null
        } finally {
            buffer.close()
        }
    }
}
