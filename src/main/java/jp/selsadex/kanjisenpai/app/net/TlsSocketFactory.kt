/*
 * Wraps an existing SSLSocketFactory and sends every socket it creates through one check: when the
 * socket is an SSLSocket that supports TLSv1.2 or TLSv1.1, its enabled protocols are replaced by
 * those two. Cipher suite queries and all five createSocket overloads delegate to the wrapped
 * factory, so only the protocol list changes.
 */
package jp.selsadex.kanjisenpai.app.net

import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class TlsSocketFactory(private val internalSSLSocketFactory: SSLSocketFactory) : SSLSocketFactory() {
    /**
     * The whole array is set on matching sockets, so any other protocol the wrapped factory
     * enabled is turned off.
     */
    private val tlsProtocols = arrayOf("TLSv1.2", "TLSv1.1")

    private fun enableTlsProtocols(socket: Socket?): Socket? {
        // Plain sockets, null, and SSL sockets that support neither version are returned
        // unchanged.
        if (socket is SSLSocket && isTlsSupported(socket)) {
            socket.enabledProtocols = tlsProtocols
        }
        return socket
    }

    private fun isTlsSupported(sslSocket: SSLSocket) = sslSocket.supportedProtocols.any { tlsProtocols.contains(it) }

    override fun getDefaultCipherSuites(): Array<out String> {
        return internalSSLSocketFactory.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<out String> {
        return internalSSLSocketFactory.supportedCipherSuites
    }

    /**
     * Layers TLS over the already connected socket s, and passes autoClose through unchanged.
     */
    @Throws(IOException::class)
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket? {
        return enableTlsProtocols(internalSSLSocketFactory.createSocket(s, host, port, autoClose))
    }

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int): Socket? {
        return enableTlsProtocols(internalSSLSocketFactory.createSocket(host, port))
    }

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket? {
        return enableTlsProtocols(internalSSLSocketFactory.createSocket(host, port, localHost, localPort))
    }

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress, port: Int): Socket? {
        return enableTlsProtocols(internalSSLSocketFactory.createSocket(host, port))
    }

    @Throws(IOException::class)
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket? {
        return enableTlsProtocols(internalSSLSocketFactory.createSocket(address, port, localAddress, localPort))
    }
}
