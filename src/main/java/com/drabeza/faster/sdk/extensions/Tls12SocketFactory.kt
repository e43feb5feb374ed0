/*
 * Adds TLS 1.2 to OkHttp connections on devices below API 22. enableTls12 builds a TLS 1.2
 * SSLContext that trusts the system default certificates and wraps its socket factory in
 * Tls12SocketFactory. That class passes every socket creation and cipher suite query on to the
 * wrapped factory, then adds TLS 1.2 to each socket's enabled protocols. Setup failures are
 * logged, and the builder is returned without that change.
 */
package com.drabeza.faster.sdk.extensions

import android.os.Build

import com.drabeza.faster.sdk.util.Log

import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient
import okhttp3.TlsVersion

/**
 * Enables TLS 1.2 on the sockets created by the delegate factory.
 * [enableTls12] installs it on API levels below 22.
 */
class Tls12SocketFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {

    private fun patchForTls12(socket: Socket): Socket {
        return (socket as? SSLSocket)?.apply {
            // Appends to the protocols already enabled instead of replacing them, so earlier
            // versions stay usable; a socket that is not an SSLSocket is returned as is.
            enabledProtocols += TlsVersion.TLS_1_2.javaName()
        } ?: socket
    }

    override fun getDefaultCipherSuites(): Array<String> =
        delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> =
        delegate.supportedCipherSuites

    /**
     * Layers TLS over the already connected socket s; autoClose decides whether closing the TLS
     * socket also closes s.
     */
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket? {
        val socket = delegate.createSocket(s, host, port, autoClose)
        return patchForTls12(socket)
    }

    override fun createSocket(host: String, port: Int): Socket? {
        val socket = delegate.createSocket(host, port)
        return patchForTls12(socket)
    }

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket? {
        val socket = delegate.createSocket(host, port, localHost, localPort)
        return patchForTls12(socket)
    }

    override fun createSocket(host: InetAddress, port: Int): Socket? {
        val socket = delegate.createSocket(host, port)
        return patchForTls12(socket)
    }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket? {
        val socket = delegate.createSocket(address, port, localAddress, localPort)
        return patchForTls12(socket)
    }

    companion object {
        @JvmStatic
        fun enableTls12(builder: OkHttpClient.Builder) = builder.apply {
            // Uses the same API 22 threshold as installMissingTlsIfNeeded.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                try {
                    val sc = SSLContext.getInstance(TlsVersion.TLS_1_2.javaName())
                    // Null key managers and a null random source select the defaults, and only the
                    // system trust manager is installed.
                    sc.init(null, arrayOf<TrustManager>(trustManager), null)
                    val sslSocketFactory = sc.socketFactory
                    // OkHttp takes the trust manager alongside the factory for certificate checks,
                    // so both must come from the same object.
                    sslSocketFactory(Tls12SocketFactory(sslSocketFactory), trustManager)
                } catch (e: Exception) {
                    Log.error("Error while setting TLS 1.2 compatibility", e)
                }
            }
        }

        /**
         * The system default X509 trust manager.
         */
        private val trustManager: X509TrustManager by lazy {
            // Initialising with a null KeyStore makes the factory use the system CA store; first
            // throws if no X509TrustManager is returned.
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
                init(null as KeyStore?)
            }.trustManagers.first { it is X509TrustManager } as X509TrustManager
        }
    }
}
