/*
 * Gives NTP-corrected time from one process-wide instance. When a server is configured, the
 * constructor starts a daemon thread that queries it until one measurement succeeds, stores the
 * offset and stops. now() adds that offset to the local clock. It returns null until the first
 * measurement succeeds, and always when no server is set.
 */
package com.drabeza.faster.sdk.services.ntp

import android.content.Context
import com.drabeza.faster.sdk.extensions.metadata
import com.drabeza.faster.sdk.extensions.systemCurrentTime
import com.drabeza.faster.sdk.util.Log
import java.net.InetAddress
import java.util.Date
import org.apache.commons.net.ntp.NTPUDPClient

/**
 * NTP time: the local clock corrected by the offset measured against the server that the
 * manifest's meta-data com.drabeza.faster.sdk.ntpServer names ("host:port"). Until a
 * measurement has worked, [now] is null; it is retried in the background.
 */
class TrueTimeNtpService private constructor(private val server: String?) : NtpService {

    /**
     * Volatile so that the value written by the sync thread is seen by threads that call now().
     */
    @Volatile private var offset: Long? = null

    init {
        Log.config("Service loaded: NTP")
        // A daemon thread does not keep the process alive, so an unreachable server never holds up
        // shutdown.
        server?.let { Thread(::sync, "faster_ntp").apply { isDaemon = true }.start() }
    }

    override fun now(): Date? = offset?.let { Date(systemCurrentTime() + it) }

    private fun sync() {
        // The host and port are split at the last colon; "host:123" gives host "host" and port
        // 123. server is non-null here because the thread starts only when it is set.
        val host = server!!.substringBeforeLast(':')
        val port = server.substringAfterLast(':').toInt()
        val client = NTPUDPClient().apply { defaultTimeout = TIMEOUT_MILLIS }
        // The loop ends once offset is set; a failed attempt sleeps one second before the next
        // try.
        while (offset == null) {
            try {
                val time = client.getTime(InetAddress.getByName(host), port)
                time.computeDetails()
                // offset is the server's time minus the local time in milliseconds, so now()
                // equals the local clock plus offset.
                offset = time.offset
                Log.info("NTP offset: $offset ms")
            } catch (e: Exception) {
                Log.debug("NTP request failed: ${e.message}")
                Thread.sleep(RETRY_MILLIS)
            }
        }
        client.close()
    }

    companion object {
        private const val TIMEOUT_MILLIS = 2000
        private const val RETRY_MILLIS = 1000L

        private var instance: TrueTimeNtpService? = null

        @Synchronized fun getInstance(context: Context): TrueTimeNtpService {
            instance = instance ?: TrueTimeNtpService(metadata(context, "ntpServer"))
            return instance!!
        }
    }
}
