/*
 * Speaks a length-framed request/reply protocol over one TLS socket. connect opens TCP, wraps it
 * in TLS 1.2, checks the certificate against the host name and runs handshake before handing the
 * client out. Every outgoing message goes through send, which frames and flushes it, and every
 * incoming one through receive, which reads a four-byte length prefix and then the body. request
 * waits for the reply carrying its own id, while exchange waits for a data frame on a given
 * connection id. Both share one input stream and one id counter with no synchronization, and each
 * reads the stream only until its own answer arrives.
 */
package app.jalmetra.service.ubisoft

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

import timber.log.Timber

/**
 * One authenticated TLS session to the Ubisoft Connect demultiplexer.
 *
 * One message per data frame, replies matched by request id. Opened by
 * [connect], which authenticates and fails if the account is banned or the
 * ticket was rejected.
 */
class UbisoftDemuxClient(
    input: InputStream,
    private val output: OutputStream,
    private val closer: Closeable,
) : UbisoftDemuxConnection {
    private val input = DataInputStream(input)
    /**
     * Starts at 1 and grows by one per request, so no two requests in a session share an id.
     */
    private var nextRequestId = 1L

    /** Authenticates [ticket]. The client must speak a version the service knows. */
    internal fun handshake(version: Long, clientId: String, ticket: String) {
        // The version message gets no reply of its own, so nothing waits for one here; a refusal
        // only shows up as an outdated down in a later read.
        send(UbisoftDemuxProto.clientVersion(version))
        val authenticate = UbisoftDemuxProto.authenticateResult(
            request({ UbisoftDemuxProto.authenticate(it, ticket, clientId) }, "authenticate"),
        )
        // Checked in order: no answer, then banned (403), expired (401), then any other failure
        // (401); only a present, successful answer falls through.
        when {
            !authenticate.present -> throw UbisoftCloudException("demux authenticate: no answer")
            authenticate.banned ->
                throw UbisoftCloudException("demux authenticate: account refused", 403)
            authenticate.expired ->
                throw UbisoftCloudException("demux authenticate: session expired", 401)
            !authenticate.success ->
                throw UbisoftCloudException("demux authenticate: rejected", 401)
        }
        Timber.i("Ubisoft demux authenticated")
    }

    /**
     * Opens [service] and returns the connection id it is reached on.
     */
    override fun openService(service: String): Long {
        val response = request(
            { UbisoftDemuxProto.openConnection(it, service) },
            "open $service",
        )
        return UbisoftDemuxProto.openConnectionResult(response)
            ?: throw UbisoftCloudException("demux: $service could not be opened")
    }

    /**
     * Sends one message on [connection] and returns the service's reply.
     *
     * @throws UbisoftCloudException on a closed connection, a protocol mismatch, or no reply.
     */
    override fun exchange(connection: Long, message: ByteArray): ByteArray {
        send(UbisoftDemuxProto.data(connection, message))
        // Reads at most 256 frames. Frames for other connections, and downs with no data, are
        // dropped rather than kept, so anything else arriving meanwhile is lost.
        repeat(256) {
            val down = UbisoftDemuxProto.parseDown(receive())
            if (down.outdated) throw UbisoftCloudException("demux: client version refused")
            if (down.dataConnection == connection) {
                return down.data ?: throw UbisoftCloudException("demux: malformed service message")
            }
            if (down.closedConnection == connection) {
                throw UbisoftCloudException("demux: service connection closed")
            }
        }
        throw UbisoftCloudException("demux: no answer from the service")
    }

    /** Sends a request and reads the downs until the one carrying its id. */
    private fun request(build: (Long) -> ByteArray, operation: String): UbisoftDemuxProto.Message {
        val requestId = nextRequestId++
        send(build(requestId))
        // Same scan as exchange, keyed on the request id; responses with another id are discarded.
        repeat(MAX_MESSAGES) {
            val down = UbisoftDemuxProto.parseDown(receive())
            if (down.outdated) throw UbisoftCloudException("demux: client version refused")
            val response = down.response
            if (response != null && down.requestId == requestId) return response
        }
        throw UbisoftCloudException("demux: no answer to $operation")
    }

    private fun send(message: ByteArray) {
        output.write(UbisoftDemuxProto.frame(message))
        output.flush()
    }

    private fun receive(): ByteArray {
        val size = ByteArray(4)
        // Blocks until all four bytes arrive or the 15 s socket timeout fires; a stream ending
        // early throws EOFException.
        input.readFully(size)
        val length = UbisoftDemuxProto.frameLength(size)
        // Checked before allocating, so a prefix declaring 67,108,865 bytes throws instead of
        // reserving that much memory.
        if (length > MAX_MESSAGE_BYTES) throw UbisoftCloudException("demux: message exceeds size limit")
        return ByteArray(length.toInt()).also(input::readFully)
    }

    override fun close() {
        // Errors while closing are swallowed, so close can run on error paths without hiding the
        // original exception.
        runCatching { closer.close() }
    }

    companion object {
        /** Upper bound on downs read for one logical answer. */
        private const val MAX_MESSAGES = 256

        /** Largest frame accepted from the service (64 MiB). */
        private const val MAX_MESSAGE_BYTES = 67_108_864L

        private const val TIMEOUT_MS = 15_000

        fun connect(
            host: String,
            port: Int,
            version: Long,
            clientId: String,
            ticket: String,
        ): UbisoftDemuxClient {
            val tcp = Socket()
            try {
                tcp.connect(InetSocketAddress(host, port), TIMEOUT_MS)
                // Set on the plain socket here and again on the TLS socket below.
                tcp.soTimeout = TIMEOUT_MS
                val socket = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                    .createSocket(tcp, host, port, true) as SSLSocket
                socket.enabledProtocols = arrayOf("TLSv1.2")
                socket.soTimeout = TIMEOUT_MS
                socket.startHandshake()
                // A raw SSLSocket does not check the host name during startHandshake, so the
                // default HTTPS verifier compares it against the peer certificate here.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.session)) {
                    throw SSLPeerUnverifiedException("demux certificate does not match the host")
                }
                val client = UbisoftDemuxClient(
                    socket.inputStream.buffered(),
                    socket.outputStream.buffered(),
                    socket,
                )
                // On failed authentication the TLS socket is closed before rethrowing; it was
                // created with autoClose true, so this also closes tcp.
                try {
                    client.handshake(version, clientId, ticket)
                } catch (failure: Exception) {
                    client.close()
                    throw failure
                }
                return client
            } catch (cloud: UbisoftCloudException) {
                runCatching { tcp.close() }
                throw cloud
            } catch (io: IOException) {
                runCatching { tcp.close() }
                throw UbisoftCloudException(
                    "demux connection failed: ${io.javaClass.simpleName}",
                    cause = io,
                )
            } catch (other: RuntimeException) {
                runCatching { tcp.close() }
                throw other
            }
        }
    }
}
